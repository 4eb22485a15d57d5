/*
 * Answers a C-FIND for one series. The StudyFindProcessor constructor loads the study, then the
 * series whose UID equals the query key is picked out of it. Series-level queries get that series'
 * metadata and image-level queries get its filtered images, while the study-level response is
 * inherited.
 */
package gov.va.med.imaging.study.dicom.qr.query.find;

import com.lbs.DDS.DDSException;

import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.lbs.FindWrapper;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.logging.Logger;

public class SeriesFindProcessor extends StudyFindProcessor {
    /**
     * Instance initializers run after the super constructor returns, so study is already loaded
     * here. A study with no matching series leaves this null, and the constructor then throws.
     */
    final DicomSeries series = getSeriesFromStudy(study);
    private static final Logger logger = Logger.getLogger(SeriesFindProcessor.class);

    public SeriesFindProcessor(DicomQuery dicomQuery, FindWrapper wrapper, PatientInfo patientInfo, String studyUrn,
                               String contextId) throws DDSException {
        super(dicomQuery, wrapper, patientInfo, studyUrn, contextId);
        if (series == null) {
            throw new DDSException("Could not find Series " + getDicomQuery().getQueryKey());
        }
        logger.info("Processing Series Find for patient {} study {} series {}", patientInfo.getIcn(), study.getStudyUid(),
                series.getSeriesUid());
    }

    private DicomSeries getSeriesFromStudy(DicomStudy study) {
        for (DicomSeries series : study.getSeries()) {
            // The series UID is compared with the raw query key, and the first match is returned.
            if (series.getSeriesUid().equals(getDicomQuery().getQueryKey())) {
                return series;
            }
        }
        return null;
    }

    @Override
    void sendSeriesFindResponse() throws DDSException {
        // A result of -1 is recorded as an error and 0 counts as a sent item, mirroring the
        // study-level paths.
        lbsCFindResultCode = VDicomDataService.sendSeriesCFindResponse(series, getDicomQuery().getCalledTitle(), getFindWrapper(), study, patientInfo);
        if (lbsCFindResultCode == -1) {
            errorsEncountered.add("Series meta send failed " + series.getSeriesUid());
        } else if (lbsCFindResultCode == 0) {
            itemSentCount++;
        }
    }

    @Override
    void sendImageFindResponse() throws DDSException {

        // Each image from filterImages for this one series is sent in turn, and an empty list
        // sends nothing.
        for (DicomImage image : filterImages(series)) {
            VDicomDataService.sendImageCFindResponse(image, getDicomQuery().getCalledTitle(),
                    getFindWrapper(), study, patientInfo);
        }
    }

    @Override
    public String getRequestTypeString() {
        return "Series C-FIND: " + getDicomQuery().getCallingTitle() + " <- " + study.getSiteNumber();
    }
}
