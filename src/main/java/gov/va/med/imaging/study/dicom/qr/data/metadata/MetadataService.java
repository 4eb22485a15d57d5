/*
 * A single shared instance fetches each site's studies for a patient through the web facade router
 * on its own threads. It does this either one site at a time, reusing a request until someone
 * reads it, or for many sites at once under a shared deadline. It also builds a study's report as
 * one DICOM file in the disk cache: it checks the cache, fetches the site's report text, fills the
 * patient and study fields, then renders the text as a structured report or an image. Failures of
 * a site or a report are logged and give no result rather than an exception.
 */
package gov.va.med.imaging.study.dicom.qr.data.metadata;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomFileOutput;
import com.lbs.DCS.DicomSessionSettings;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.cache.DiskCacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;
import gov.va.med.imaging.study.dicom.qr.lbs.CustomDicomDataDictionary;
import gov.va.med.logging.Logger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Study metadata of the patient's sites, and the study reports built from the sites' report text.
 */
public class MetadataService {
    private static final Logger logger = Logger.getLogger(MetadataService.class);
    private static final MetadataService instance = new MetadataService();

    /**
     * Daemon threads do not keep the JVM alive, so a site that never answers cannot block
     * shutdown; the pool grows with demand.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "metadata");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The latest request per site and patient. One whose result nobody has read yet, such as a
     * site that answered after a find's time limit, is handed to the next find.
     */
    private final Map<String, SiteStudies> requests = new HashMap<>();

    public static MetadataService getInstance() {
        return instance;
    }

    public void prepareTransactionContext(String transactionId) {
        QRService.prepareTransactionContext(transactionId);
    }

    public Future<StudyList> getPatientStudiesAsync(String siteId, String icn, String studyQueryFilter) {
        // Keyed by site and patient: site "660" gives "660_" followed by the ICN.
        String key = siteId + "_" + icn;
        // Every read and write of the map happens under this lock. HashMap is not thread-safe, and
        // two callers must not both start a fetch.
        synchronized (requests) {
            SiteStudies request = requests.get(key);
            // An unread request, running or done, is shared with this caller. Once any caller has
            // taken its result, the next call starts a new fetch that replaces it.
            if (request == null || request.read) {
                request = new SiteStudies(siteId, icn);
                requests.put(key, request);
                executor.execute(request);
            }
            return request;
        }
    }

    /**
     * The studies of every site but the blacklisted ones, fetched in parallel. A site that fails
     * or does not answer within the wait is left out.
     */
    public Map<String, StudyList> getPatientStudiesConcurrent(List<String> siteIds, String icn, List<String> siteBlacklist,
                                                              int maxWaitSeconds) {
        Map<String, Future<StudyList>> futures = new HashMap<>();
        for (String siteId : siteIds) {
            // Blacklisted sites are never asked. Each other site's fetch goes to the executor at
            // once, so they all run in parallel.
            if (!siteBlacklist.contains(siteId)) {
                futures.put(siteId, executor.submit(() -> getPatientStudies(siteId, icn)));
            }
        }
        // One deadline covers all sites. With 30 seconds and a first site that takes 20, the next
        // get waits about 10 more at most; past the deadline Math.max gives 0, so only results
        // already done are taken. The long multiply keeps large waits from overflowing int.
        long deadline = System.currentTimeMillis() + maxWaitSeconds * 1000L;
        Map<String, StudyList> studiesBySite = new HashMap<>();
        for (Map.Entry<String, Future<StudyList>> entry : futures.entrySet()) {
            try {
                studiesBySite.put(entry.getKey(), entry.getValue().get(Math.max(0, deadline - System.currentTimeMillis()),
                        TimeUnit.MILLISECONDS));
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // The site is left out of the map. Its task is not cancelled and may go on running
                // on the pool.
                logger.warn("Studies of site {} for {} not retrieved msg {}", entry.getKey(), icn, e.getMessage());
            }
        }
        return studiesBySite;
    }

    /**
     * @return a fresh study object each call, null when the site has no study with that UID
     */
    public DicomStudy getStudy(String siteId, String icn, String contextId, String studyUid) {
        return StudyUtil.consolidateStudy(new QRGetStudiesByContextIdCommand(siteId, icn, contextId).execute(), studyUid);
    }

    private StudyList getPatientStudies(String siteId, String icn) {
        List<DicomStudy> studies = new ArrayList<>();
        // Keeps the router's order of studies, wrapping each as a DicomStudy.
        for (Study study : getRouter().getPatientStudies(siteId, icn)) {
            studies.add(new DicomStudy(study));
        }
        return new StudyList(studies);
    }

    /**
     * The study's report as one DICOM instance in the cache: "SC" a secondary capture image of the
     * report text, "SR" a basic text structured report. A report already in the cache is reused.
     * With a data set, the patient and study fields are copied from it.
     *
     * @return null when the study has no report, or no report is to be built
     */
    public ReportDTO getReport(DicomDataSet dataSet, String studyUrn, String icn, String rptFlag, PatientInfo patientInfo,
                               String studyUid, String site, String groupIen, DicomStudy study) {
        try {
            // Upper-casing also accepts "sc" and "sr". A null flag throws, and the catch below
            // turns that into null.
            String modality = rptFlag.toUpperCase();
            if (!modality.equals("SC") && !modality.equals("SR")) {
                return null;
            }
            String filePath = DiskCacheProxy.getReportFilePath(icn, studyUid, modality);
            // A cached report skips the router call. Its DTO is then built only from the path and
            // the passed values, not from the data set, study or patient info.
            if (new File(filePath).isFile()) {
                return new ReportDTO(filePath, studyUrn, modality, site, groupIen);
            }
            String text = getRouter().getStudyReport(site, icn, studyUrn);
            if (text == null) {
                logger.info("No report for study {}", studyUrn);
                return null;
            }
            // Without a data set, the patient fields come from patientInfo and the study;
            // otherwise they come from the querying data set.
            ReportDTO reportDTO = dataSet == null ? new ReportDTO(study, patientInfo, filePath, modality)
                    : new ReportDTO(dataSet, study, filePath, modality);
            // The file is written before the DTO is returned, so a later call finds it in the
            // cache.
            new DicomFileOutput(filePath, new DicomSessionSettings()).writeDataSet(buildReport(reportDTO, text));
            return reportDTO;
        } catch (Exception e) {
            // Any failure, whether in the router, the DTO or the file write, gives null, the same
            // as a study with no report.
            logger.error("Failed to build report for {} msg {}", e, studyUrn, e.getMessage());
            return null;
        }
    }

    private static DicomDataSet buildReport(ReportDTO dto, String text) throws DCSException {
        DicomDataSet ds = new DicomDataSet();
        ds.insert(DCM.E_STUDY_INSTANCE_UID, dto.getStudyUid());
        ds.insert(DCM.E_SERIES_INSTANCE_UID, dto.getSeriesUid());
        ds.insert(DCM.E_SOPINSTANCE_UID, dto.getSopUid());
        ds.insert(DCM.E_PATIENTS_NAME, dto.getpName());
        ds.insert(DCM.E_PATIENT_ID, dto.getPid());
        ds.insert(DCM.E_PATIENTS_BIRTH_DATE, dto.getDob());
        ds.insert(DCM.E_PATIENTS_SEX, dto.getSex());
        ds.insert(DCM.E_ACCESSION_NUMBER, dto.getAccessionNumber());
        ds.insert(DCM.E_STUDY_DESCRIPTION, dto.getDescription());
        // New formatters are made on each call because SimpleDateFormat is not thread-safe. Date
        // and time both come from the procedure date, in the JVM's default time zone.
        ds.insert(DCM.E_STUDY_DATE, new SimpleDateFormat("yyyyMMdd").format(dto.getProcedureDate()));
        ds.insert(DCM.E_STUDY_TIME, new SimpleDateFormat("HHmmss").format(dto.getProcedureDate()));
        ds.insert(DCM.E_MODALITY, dto.getModality());
        ds.insert(DCM.E_SERIES_DESCRIPTION, "Report");
        // Fixed series number 999 and instance number 1, since the report is the only instance in
        // its own series.
        ds.insert(DCM.E_SERIES_NUMBER, 999);
        ds.insert(DCM.E_INSTANCE_NUMBER, 1);
        // An exact match: only "SR" gives a structured report, and any other modality gives the
        // image.
        if (dto.getModality().equals("SR")) {
            insertTextReport(ds, text);
        } else {
            insertTextImage(ds, text);
        }
        return ds;
    }

    private static void insertTextReport(DicomDataSet ds, String text) throws DCSException {
        // A CONTAINER root coded as the radiology report, holding one CONTAINS item of type TEXT
        // whose value is the whole text.
        ds.insert(DCM.E_SOPCLASS_UID, DicomStudy.SR_SOP_CLASS);
        ds.insert(CustomDicomDataDictionary.E_VALUE_TYPE, "CONTAINER");
        ds.insert(CustomDicomDataDictionary.E_CONCEPT_NAME_CODE_SEQUENCE,
                new DicomDataSet[]{code("11528-7", "LN", "Radiology Report")});
        ds.insert(CustomDicomDataDictionary.E_CONTINUITY_OF_CONTENT, "SEPARATE");
        ds.insert(CustomDicomDataDictionary.E_COMPLETION_FLAG, "COMPLETE");
        ds.insert(CustomDicomDataDictionary.E_VERIFICATION_FLAG, "UNVERIFIED");
        DicomDataSet item = new DicomDataSet();
        item.insert(CustomDicomDataDictionary.E_RELATIONSHIP_TYPE, "CONTAINS");
        item.insert(CustomDicomDataDictionary.E_VALUE_TYPE, "TEXT");
        item.insert(CustomDicomDataDictionary.E_CONCEPT_NAME_CODE_SEQUENCE,
                new DicomDataSet[]{code("121070", "DCM", "Findings")});
        item.insert(CustomDicomDataDictionary.E_TEXT_VALUE, text);
        ds.insert(CustomDicomDataDictionary.E_CONTENT_SEQUENCE, new DicomDataSet[]{item});
    }

    private static DicomDataSet code(String value, String scheme, String meaning) throws DCSException {
        DicomDataSet code = new DicomDataSet();
        code.insert(CustomDicomDataDictionary.E_CODE_VALUE, value);
        code.insert(CustomDicomDataDictionary.E_CODING_SCHEME_DESIGNATOR, scheme);
        code.insert(CustomDicomDataDictionary.E_CODE_MEANING, meaning);
        return code;
    }

    /**
     * Draws the report text, one line per text line, white on black.
     */
    private static void insertTextImage(DicomDataSet ds, String text) throws DCSException {
        // split drops trailing empty lines, and an empty text still gives one line.
        String[] lines = text.split("\\r?\\n");
        int columns = 800;
        // Example: three lines give 40 + 48 = 88 rows with baselines at 28, 44 and 60. Lines wider
        // than 800 pixels are cut off at the right edge.
        int rows = 40 + 16 * lines.length;
        // A new gray byte image starts all black and has one byte per pixel. That is why the pixel
        // data below is the raster's byte array, with 8 bits allocated and high bit 7.
        BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 10, 28 + 16 * i);
        }
        // Drawing is finished before the buffer is read as pixel data.
        g.dispose();
        ds.insert(DCM.E_SOPCLASS_UID, DicomStudy.SC_SOP_CLASS);
        ds.insert(DCM.E_CONVERSION_TYPE, "WSD");
        ds.insert(DCM.E_SAMPLES_PER_PIXEL, 1);
        ds.insert(DCM.E_PHOTOMETRIC_INTERPRETATION, "MONOCHROME2");
        ds.insert(DCM.E_ROWS, rows);
        ds.insert(DCM.E_COLUMNS, columns);
        ds.insert(DCM.E_BITS_ALLOCATED, 8);
        ds.insert(DCM.E_BITS_STORED, 8);
        ds.insert(DCM.E_HIGH_BIT, 7);
        ds.insert(DCM.E_PIXEL_REPRESENTATION, 0);
        ds.insert(DCM.E_PIXEL_DATA, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
    }

    private static BaseWebFacadeRouter getRouter() {
        return (BaseWebFacadeRouter) FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
    }

    /**
     * One site's studies for one patient, marked read once a caller has taken the result.
     */
    private class SiteStudies extends FutureTask<StudyList> {
        private volatile boolean read;

        SiteStudies(String siteId, String icn) {
            // An inner class, so the task can call the outer getPatientStudies.
            super(() -> getPatientStudies(siteId, icn));
        }

        @Override
        public StudyList get() throws InterruptedException, ExecutionException {
            // Marked before waiting, so a get that throws still marks the request read and the
            // next find starts a new fetch. Only this no-argument get marks it; the inherited
            // timed get does not.
            read = true;
            return super.get();
        }
    }
}
