/*
 * Keeps a shared cache that maps DICOM UIDs at study, series, image and report level to one
 * mapping object holding the patient ICN and a context ID per study URN, and reads it back when a
 * later query names only a UID. processStudy and processReport fill the cache from study metadata.
 * The static lookups turn a UID into its ICN, a study URN or a context ID, and throw DDSException
 * or return null when the UID was never mapped. Subclasses get the parsed query and the patient,
 * and collect failure messages in a set.
 */
package gov.va.med.imaging.study.dicom.qr.query;

import com.lbs.DDS.DDSException;

import gov.va.med.imaging.study.dicom.qr.data.cache.CacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.cache.DiskCacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;
import gov.va.med.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class QueryProcessor {
    private static final Logger logger = Logger.getLogger(QueryProcessor.class);

    /**
     * A set, so a message raised twice is reported once.
     */
    protected final Set<String> errorsEncountered = new HashSet<>();
    private final DicomQuery dicomQuery;
    protected final PatientInfo patientInfo;

    public QueryProcessor(DicomQuery dicomQuery, PatientInfo patientInfo) {
        this.dicomQuery = dicomQuery;
        this.patientInfo = patientInfo;
    }

    /**
     * Throws rather than returning null, so a query naming a UID that no earlier study listing
     * cached is rejected up front.
     */
    protected static String getContextIdByUrn(String uid, String urn) throws DDSException {
        DicomUidParentMapping key = CacheProxy.getUidMapping(uid);
        if (key == null) {
            throw new DDSException("CFIND contained Unknown UID " + uid);
        }
        return key.getContextId(urn);
    }

    protected static void processStudy(DicomStudy study, String icn) {
        if (study != null && study.getContextId() != null && study.getStudyURN() != null && study.getStudyUid() != null) {
            // Reuses the study's cached mapping when there is one, so a study reached under a
            // second URN adds a URN-to-context entry to the same object and keeps the first.
            DicomUidParentMapping key = CacheProxy.getUidMapping(study.getStudyUid());
            if (key == null) {
                key = new DicomUidParentMapping(icn, study.getStudyUid());
            }
            key.mapContextIdByUrn(study.getStudyURN(), study.getContextId());
            // The same mapping object is stored under the study, series and image UIDs, so a
            // lookup by any of them reaches the same ICN and URNs.
            CacheProxy.mapUidToQueryKey(study.getStudyUid(), key);
            for (DicomSeries series : study.getSeries()) {
                // A series without a UID is skipped, but its images are still walked and mapped
                // below.
                if (series.getSeriesUid() != null && !series.getSeriesUid().isEmpty()) {
                    CacheProxy.mapUidToQueryKey(series.getSeriesUid(), key);
                } else {
                    logger.debug("Study {} has a series with null Uid, not mapping series {}", study.getStudyURN(), series);
                }
                for (DicomImage image : series.getImages()) {
                    // Only a null image UID is skipped; an empty one is still cached.
                    if (image.getImageUid() == null) {
                        logger.warn("Study {} has an image with null Uid, not mapping image {}", study, image);
                        continue;
                    }
                    CacheProxy.mapUidToQueryKey(image.getImageUid(), key);
                }
            }
        } else {
            logger.warn("Unmappable Study {}", study);
        }
    }

    /**
     * "bhie" is checked before "200CRNR". Otherwise the third colon-separated part is cut at its
     * first hyphen: "urn:vastudy:660-42" splits into "urn", "vastudy" and "660-42", which gives
     * "660". A URN with fewer than three parts, or a third part with no hyphen, makes this throw
     * an index exception.
     */
    public static String parseSiteFromStudyUrnString(String studyUrn) {
        if (studyUrn.contains("bhie")) {
            return "200";
        }
        if (studyUrn.contains("200CRNR")) {
            return "200CRNR";
        }
        String[] parts = studyUrn.split(":");
        return parts[2].substring(0, parts[2].indexOf("-"));
    }

    /**
     * Returns null for an unmapped UID, and a mapping with no study URNs makes get(0) throw. Which
     * URN comes back follows the collection's iteration order.
     */
    public static String getAnyStudyUrn(String dicomUid) {
        DicomUidParentMapping key = CacheProxy.getUidMapping(dicomUid);
        if (key == null) {
            return null;
        }
        return new ArrayList<>(key.getStudyUrns()).get(0);
    }

    public static String getLegacyStudyUrn(String dicomUid) {
        DicomUidParentMapping key = CacheProxy.getUidMapping(dicomUid);
        if (key == null || key.getLegacyUrns().isEmpty()) {
            return null;
        }
        if (key.getLegacyUrns().size() > 1) {
            logger.warn("Study {} has more than one legacy study URN {}", dicomUid, String.join(",", key.getLegacyUrns()));
        }
        return new ArrayList<>(key.getLegacyUrns()).get(0);
    }

    protected static String getIcnByUid(String uid) throws DDSException {
        DicomUidParentMapping key = CacheProxy.getUidMapping(uid);
        if (key == null) {
            throw new DDSException("Query contained unknown UID " + uid);
        }
        return key.getIcn();
    }

    /**
     * The report service is given the processor's patient ICN, while the report UIDs are cached
     * under the icn argument, and only when a report comes back.
     */
    protected ReportDTO getVistaReport(DicomStudy study, String icn) {
        ReportDTO reportDTO = MetadataService.getInstance().getReport(null, study.getStudyURN(), this.patientInfo.getIcn(),
                this.getDicomQuery().getAeConfig().getBuildReport(), this.patientInfo, study.getStudyUid(), study.getSiteNumber(), study.getGroupIen(), study);
        if (reportDTO != null) {
            this.processReport(reportDTO, icn, study);
        }
        return reportDTO;
    }

    /**
     * Builds a new key holding the study's URN and context ID, so a later query or move by the
     * report's series or SOP UID resolves to the study.
     */
    private void processReport(ReportDTO reportDTO, String icn, DicomStudy study) {
        // Unlike processStudy, this never reuses a cached mapping, so the report UIDs map only to
        // this study's URN and context ID.
        DicomUidParentMapping key = new DicomUidParentMapping(icn, study.getStudyUid());
        key.mapContextIdByUrn(study.getStudyURN(), study.getContextId());
        CacheProxy.mapUidToQueryKey(reportDTO.getSeriesUid(), key);
        CacheProxy.mapUidToQueryKey(reportDTO.getSopUid(), key);
    }

    protected ReportDTO getCernerReport(DicomStudy study, String icn) {
        // The loop keeps the last PDF image in series order. That image only proves a report
        // exists; the report itself is built from the disk-cache file path with type "DOC".
        DicomImage reportImage = null;
        for (DicomSeries series : study.getSeries()) {
            for (DicomImage image : series.getImages()) {
                if (!image.getImageType().equals("PDF")) continue;
                reportImage = image;
            }
        }
        if (reportImage == null) {
            logger.warn("Did not find PDF Report for {}", study.getStudyURN());
            return null;
        }
        String filePath = DiskCacheProxy.getCernerReportFilePath(icn, study.getStudyUid());
        ReportDTO reportDTO = new ReportDTO(study, this.patientInfo, filePath, "DOC");
        this.processReport(reportDTO, icn, study);
        return reportDTO;
    }

    public DicomQuery getDicomQuery() {
        return this.dicomQuery;
    }

    protected abstract void logErrorInternal(Throwable toLog);
}
