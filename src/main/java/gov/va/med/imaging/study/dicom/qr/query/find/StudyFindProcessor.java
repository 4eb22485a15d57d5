/*
 * Answers a C-FIND for one study. The constructor takes the site from the study URN and the study
 * UID from the query or a cache mapping, loads the study metadata, and may attach a VistA or
 * Cerner report. It then answers at study, series or image level. Series and image levels fall
 * back to a single study-level response when no item was attempted. Any failure during
 * construction is logged, recorded, and rethrown as a DDSException.
 */
package gov.va.med.imaging.study.dicom.qr.query.find;

import com.lbs.DDS.DDSException;

import gov.va.med.imaging.study.dicom.qr.data.cache.CacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;
import gov.va.med.imaging.study.dicom.qr.lbs.FindWrapper;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.imaging.study.dicom.qr.query.QueryProcessor;
import gov.va.med.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class StudyFindProcessor extends FindProcessor {
    private static final Logger logger = Logger.getLogger(StudyFindProcessor.class);

    /**
     * Assigned once in the constructor and read by subclasses, which rely on it being loaded
     * before their own field initializers run.
     */
    final DicomStudy study;

    public StudyFindProcessor(DicomQuery dicomQuery, FindWrapper wrapper, PatientInfo patientInfo, String studyUrn, String contextId)
            throws DDSException {
        super(dicomQuery, wrapper, patientInfo);
        try {
            String siteCode = parseSiteFromStudyUrnString(studyUrn);
            // The UID comes from the query when it is non-empty. Otherwise it is the UID mapped in
            // the cache under the query key.
            String studyUid = StringUtils.isEmpty(dicomQuery.getQueriedStudyUid()) ?
                    CacheProxy.getUidMapping(dicomQuery.getQueryKey()).getUid() :
                    dicomQuery.getQueriedStudyUid();
            study = MetadataService.getInstance().getStudy(siteCode, patientInfo.getIcn(), contextId, studyUid);

            // A VistA report is attached only for IMAGE or SERIES queries on VistA studies whose
            // URN lacks "vap34". Only when that test fails is the Cerner report considered, for
            // site numbers containing "200CRNR".
            if ((dicomQuery.getQueryLevel().equals(DicomQuery.HierarchyLevel.IMAGE) ||
                    dicomQuery.getQueryLevel().equals(DicomQuery.HierarchyLevel.SERIES)) && study.isVistA() && !studyUrn.contains(
                    "vap34")) {
                study.addVistaReport(getVistaReport(study, patientInfo.getIcn()));
            }
            else if (study.getSiteNumber().contains("200CRNR")) {
                ReportDTO reportDTO = getCernerReport(study, patientInfo.getIcn());
                // A missing Cerner report leaves the study without one instead of failing the
                // find.
                if (reportDTO != null) {
                    study.addCernerReport(reportDTO);
                }
            }

            // Runs after any report is attached, so the processed study includes it.
            QueryProcessor.processStudy(study, patientInfo.getIcn());
        } catch (Exception e) {
            logger.error("Failed to process Study FIND {} msg {}", e, dicomQuery, e.getMessage());
            errorsEncountered.add(e.getMessage());
            // Logs the failed find with its recorded error before the exception leaves the
            // constructor.
            logFind();
            throw new DDSException("Failed to process Study FIND", e);
        }
    }

    @Override void sendImageFindResponse() throws DDSException {
        int imageResponseCount = 0;
        for (DicomImage image : study.getImages()) {
            // Images with an empty UID are skipped and do not count as responses.
            if (!StringUtils.isEmpty(image.getImageUid())) {
                lbsCFindResultCode = VDicomDataService.sendImageCFindResponse(image, getDicomQuery().getCalledTitle(), getFindWrapper(),
                        study,patientInfo);

                if (lbsCFindResultCode == -1) {
                    logger.warn("Failed to send IMAGE metadata for {} did the caller hang up? ", image.getImageUid());
                    errorsEncountered.add("Image meta send failed " + image.getImageUid());
                } else if (getLbsCFindResultCode() == 0) {
                    itemSentCount++;
                }
                // Counts every attempted send, including those that returned -1. The fallback
                // therefore runs only when no image had a UID. Example: three images, all without
                // UIDs, give 0 and a study-level response.
                imageResponseCount++;
            }
        }
        //if no images were sent back, fall back to a study level response
        if (imageResponseCount == 0) {
            logger.warn("Failed to send IMAGE level response for {}", getDicomQuery().getQueryKey());
             sendStudyFindResponse(study, patientInfo, getDicomQuery());
        }
    }

    @Override
    protected void logErrorInternal(Throwable t) {
        logger.error("Study C-FIND failed {}", t, this);
    }

    @Override
    public String getRequestTypeString() {
        return "Study C-FIND: " + getDicomQuery().getCallingTitle() + " <- " + study.getSiteNumber();
    }

    @Override public String getStudyUrn() {
        return study.getStudyURN();
    }

    @Override void sendStudyFindResponse()
            throws DDSException {
        sendStudyFindResponse(study, patientInfo, getDicomQuery());
    }

    @Override void sendSeriesFindResponse()
            throws DDSException {
        int seriesResponseCount = 0;
        // lbsCFindResultCode is overwritten on each send, so after the loop it holds the last
        // series' result.
        for (DicomSeries series : filterSeries(study)) {
            logger.info("SERIES C-FIND Response Sent for {}_{}  imgCnt {} patientInfo {} to device {}_{}", series.getSeriesUid(),
                    study.getStudyURN(), series.getImages().size(), patientInfo.getIcn(), getDicomQuery().getCallingTitle(),
                    getDicomQuery().getCallingIp());
            lbsCFindResultCode = VDicomDataService
                    .sendSeriesCFindResponse(series, getDicomQuery().getCalledTitle(), getFindWrapper(), study,patientInfo);
            if (lbsCFindResultCode == -1) {
                logger.warn("Failed to send SERIES metadata for {} did the caller hang up? ", series.getSeriesUid());
                errorsEncountered.add("Series meta send failed " + series.getSeriesUid());
            } else if (getLbsCFindResultCode() == 0) {
                itemSentCount++;
            }
            // Counts each series from filterSeries whatever its result code, so the fallback runs
            // only when filterSeries returned none.
            seriesResponseCount++;
        }

        //if no series were sent back, fall back to a study level response
        if (seriesResponseCount == 0) {
            logger.warn("Failed to send SERIES level response for {}", getDicomQuery().getQueryKey());
            sendStudyFindResponse(study, patientInfo, getDicomQuery());
        }
    }
}
