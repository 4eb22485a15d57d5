/*
 * Answers a DICOM C-FIND. createFind picks a subclass from the query key's hierarchy level and
 * resolves the patient and study from the UID cache. performFind then sends responses for the
 * query level, completes the find with the stored result code and posts one transaction log entry.
 * Shared helpers build the modality list sent with study responses and drop series and images
 * whose SOP class or modality is blocked. Failure messages go into the error set, which
 * getErrorMessage and getResponseCode expose to the transaction log.
 */
package gov.va.med.imaging.study.dicom.qr.query.find;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.DimseMessage;
import com.lbs.DDS.DDSException;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.facade.configuration.ScpModalityList;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.vista.LocalVistaDataSource;
import gov.va.med.imaging.study.dicom.qr.lbs.FindWrapper;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.imaging.study.dicom.qr.query.DicomTransaction;
import gov.va.med.imaging.study.dicom.qr.query.QueryProcessor;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;
import gov.va.med.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class FindProcessor extends QueryProcessor {
    private static final Logger logger = Logger.getLogger(FindProcessor.class);
    /**
     * Passed as the status to completeCFind. It stays 0 unless a subclass sets it.
     */
    int lbsCFindResultCode;
    /**
     * Only read through getItemSentCount here. It stays 0 unless a subclass counts the responses
     * it sends.
     */
    int itemSentCount;
    private final FindWrapper findWrapper;

    /**
     * Any exception during setup, including an unknown UID, is logged and replaced by a generic
     * DDSException, so callers never see the original cause type.
     */
    public static FindProcessor createFind(AssociationAcceptor association, DimseMessage dimseQuery, long startMillis, FindWrapper findWrapper) throws DDSException {
        try {
            DicomQuery dicomQuery = new DicomQuery(association, dimseQuery, startMillis);
            PatientInfo patientInfo = null;
            // At patient level the query key itself goes to the patient lookup. At every other
            // level it is a UID that must already be in the cache.
            if (dicomQuery.getQueryKeyType() == DicomQuery.HierarchyLevel.PATIENT) {
                patientInfo = LocalVistaDataSource.getPatientInfo(dicomQuery.getQueryKey(), dicomQuery.getAeConfig().isRemotePatientResolution());
                return new PatientFindProcessor(dicomQuery, findWrapper, patientInfo);
            }
            patientInfo = LocalVistaDataSource.getPatientInfo(QueryProcessor.getIcnByUid(dicomQuery.getQueryKey()), dicomQuery.getAeConfig().isRemotePatientResolution());
            // getIcnByUid has just found this UID's mapping, so a null here means no legacy URN
            // was recorded, and any study URN is used instead.
            String studyUrn = QueryProcessor.getLegacyStudyUrn(dicomQuery.getQueryKey());
            if (studyUrn == null) {
                studyUrn = FindProcessor.getAnyStudyUrn(dicomQuery.getQueryKey());
            }
            // The key type picks the subclass here, while performFindInternal picks the response
            // from the query level, and the two can differ.
            if (dicomQuery.getQueryKeyType() == DicomQuery.HierarchyLevel.STUDY) {
                return new StudyFindProcessor(dicomQuery, findWrapper, patientInfo, studyUrn, QueryProcessor.getContextIdByUrn(dicomQuery.getQueryKey(), studyUrn));
            }
            if (dicomQuery.getQueryKeyType() == DicomQuery.HierarchyLevel.SERIES) {
                return new SeriesFindProcessor(dicomQuery, findWrapper, patientInfo, studyUrn, QueryProcessor.getContextIdByUrn(dicomQuery.getQueryKey(), studyUrn));
            }
            if (dicomQuery.getQueryKeyType() == DicomQuery.HierarchyLevel.IMAGE) {
                return new ImageFindProcessor(dicomQuery, findWrapper, patientInfo, studyUrn, QueryProcessor.getContextIdByUrn(dicomQuery.getQueryKey(), studyUrn));
            }
        }
        catch (Exception e) {
            logger.error("Unable to create DicomQuery {}", e, e.getMessage());
            throw new DDSException("Could not understand DicomQuery");
        }
        // Reached only when the key type matched none of the four levels.
        throw new DDSException("Unsupported or unknown Query Key type");
    }

    FindProcessor(DicomQuery query, FindWrapper findWrapper, PatientInfo patientInfo) {
        super(query, patientInfo);
        this.findWrapper = findWrapper;
    }

    /**
     * Builds the modality list. A non-empty procedure string wins over the modality list. "RAD
     * CT,CON MR" and "CT, RAD MR" both give CT and MR: each value is trimmed before the prefix
     * test. The result is also written to the transaction context.
     */
    protected static Set<String> getCleanModalities(DicomStudy study, String buildReport, List<ScpModalityList> modalityBlacklist) {
        if (study.getProcedure() == null && (study.getModalities() == null || study.getModalities().isEmpty())) {
            return new HashSet<String>();
        }
        Set<String> modalities = new HashSet<String>();
        HashSet<String> cleanedModalities = new HashSet<String>();
        String mod = study.getProcedure();
        if (mod != null && (!mod.isEmpty() || study.getModalities() == null || study.getModalities().isEmpty())) {
            Collections.addAll(modalities, mod.split(","));
        } else {
            cleanedModalities.addAll(study.getModalities());
        }
        // Only values taken from the procedure string are trimmed and have the prefix stripped.
        // Values copied from the study's modality list in the else branch go in unchanged.
        for (String modality : modalities) {
            String cleanedModality = modality.trim();
            if (cleanedModality.startsWith("RAD ") || cleanedModality.startsWith("CON ")) {
                cleanedModality = cleanedModality.substring(4);
            }
            cleanedModalities.add(cleanedModality.trim());
        }
        // For example, buildReport "sr" becomes "SR" and, for a URN containing ":vastudy:" but not
        // "200CRNR", is added as a modality. The block lists below can still remove it.
        String reportString = buildReport.toUpperCase(Locale.ROOT);
        if (study.getStudyURN().contains(":vastudy:") && !study.getStudyURN().contains("200CRNR") && (reportString.equals("SC") || reportString.equals("SR"))) {
            cleanedModalities.add(reportString);
        }
        // DoD lists remove modalities only from non-VistA studies, and VISTA lists only from VistA
        // studies. Entries with any other data source are ignored.
        for (ScpModalityList blockList : modalityBlacklist) {
            if (blockList.dataSource.equalsIgnoreCase("DoD") && !study.isVistA()) {
                for (String m : blockList.getModalities()) {
                    cleanedModalities.remove(m);
                }
                continue;
            }
            if (!blockList.dataSource.equalsIgnoreCase("VISTA") || !study.isVistA()) continue;
            for (String m : blockList.getModalities()) {
                cleanedModalities.remove(m);
            }
        }
        // Joined in the set's iteration order, which is not sorted.
        TransactionContextFactory.get().setModality(String.join(",", cleanedModalities));
        return cleanedModalities;
    }

    /**
     * completeFind runs only when performFindInternal returns. On failure the catch there posts
     * the log entry instead, so each find is logged once either way.
     */
    public void performFind() throws DDSException {
        this.performFindInternal();
        this.completeFind();
    }

    public void performFindInternal() throws DDSException {
        try {
            if (this.getDicomQuery().getQueryLevel().equals(DicomQuery.HierarchyLevel.SERIES)) {
                logger.debug("Sending Series Responses for {}", this.getDicomQuery().getQueryKey());
                this.sendSeriesFindResponse();
            } else if (this.getDicomQuery().getQueryLevel().equals(DicomQuery.HierarchyLevel.IMAGE)) {
                logger.debug("Sending Image Responses for {}", this.getDicomQuery().getQueryKey());
                this.sendImageFindResponse();
            } else {
                this.sendStudyFindResponse();
            }
        }
        catch (Exception e) {
            // A null message is stored as null and joined as "null", so the error text is still
            // non-empty and getResponseCode reports "400".
            this.errorsEncountered.add(e.getMessage());
            this.logErrorInternal(e);
            this.logFind();
            // Rethrown so the caller sees the failure, and completeFind is skipped.
            throw e;
        }
    }

    int sendStudyFindResponse(DicomStudy study, PatientInfo patientInfo, DicomQuery dicomQuery) throws DDSException {
        try {
            // With abbr "ABC" and description "CT HEAD" this gives "ABC- CT HEAD". With an empty
            // abbr and site number "660" it gives "660- CT HEAD".
            String newDesc = StringUtils.isEmpty(study.getSiteAbbr()) ? study.getSiteNumber() + "- " + study.getDescription() : study.getSiteAbbr() + "- " + study.getDescription();
            int rptCnt = dicomQuery.getAeConfig().getBuildReport().equalsIgnoreCase("NONE") ? 0 : 1;
            // A report is added to the count only for URNs containing "vastudy:" and not
            // "200CRNR". For example, 12 images give 13 with buildReport "SR" and 12 with "none".
            // Other studies keep their own count.
            int imgCnt = study.getStudyURN().contains("vastudy:") && !study.getStudyURN().contains("200CRNR") ? study.getImageCount() + rptCnt : study.getImageCount();
            logger.info("STUDY C-FIND Response Sent for {}_{}  imgCnt {} patientInfo {} desc {} to device {}_{}", study.getStudyUid(), study.getStudyURN(), imgCnt, patientInfo.getIcn(), newDesc, dicomQuery.getCallingTitle(), dicomQuery.getCallingIp());
            return VDicomDataService.sendStudyCFindResponse(study, FindProcessor.getCleanModalities(study, dicomQuery.getAeConfig().getBuildReport(), dicomQuery.getAeConfig().getModalityBlockList()), newDesc, patientInfo, imgCnt, dicomQuery.getCalledTitle(), this.findWrapper);
        }
        catch (Exception e) {
            logger.error("Failed to send study details for C-FIND {} msg{}", e, dicomQuery, e.getMessage());
            // Any failure, unchecked ones included, is wrapped so the caller only sees
            // DDSException.
            throw new DDSException("Failed to send study details for C-FIND ", e);
        }
    }

    protected List<DicomSeries> filterSeries(DicomStudy study) {
        // Modalities from every block list are merged whatever their data source.
        // getCleanModalities, by contrast, applies DoD and VISTA lists only to matching studies.
        List<ScpModalityList> blockedModalities = this.getDicomQuery().getAeConfig().getModalityBlockList();
        ArrayList<String> badMods = new ArrayList<String>();
        for (ScpModalityList list : blockedModalities) {
            badMods.addAll(list.getModalities());
        }
        List<String> badSopClasses = this.getDicomQuery().getAeConfig().getSopClassBlackList();
        ArrayList<DicomSeries> retVal = new ArrayList<DicomSeries>();
        for (DicomSeries series : study.getSeries()) {
            // Blocked series are dropped silently before the UID check, so only unblocked series
            // without a UID are warned about.
            if (badSopClasses.contains(series.getSopClassUid()) || badMods.contains(series.getModality())) continue;
            if (gov.va.med.imaging.url.vista.StringUtils.isEmpty(series.getSeriesUid())) {
                logger.warn("Study {} contains a series with no Series UID", study.getStudyURN());
                continue;
            }
            retVal.add(series);
        }
        return retVal;
    }

    protected List<DicomImage> filterImages(DicomSeries series) {
        List<ScpModalityList> blockedModalities = this.getDicomQuery().getAeConfig().getModalityBlockList();
        ArrayList<String> badMods = new ArrayList<String>();
        for (ScpModalityList list : blockedModalities) {
            badMods.addAll(list.getModalities());
        }
        List<String> badSopClasses = this.getDicomQuery().getAeConfig().getSopClassBlackList();
        ArrayList<DicomImage> retVal = new ArrayList<DicomImage>();
        for (DicomImage image : series.getImages()) {
            // Same rules as filterSeries, but no UID check is made on images.
            if (badSopClasses.contains(image.getSopClassUid()) || badMods.contains(image.getModality())) continue;
            retVal.add(image);
        }
        return retVal;
    }

    abstract void sendStudyFindResponse() throws DDSException;

    abstract void sendSeriesFindResponse() throws DDSException;

    abstract void sendImageFindResponse() throws DDSException;

    public abstract String getRequestTypeString();

    public abstract String getStudyUrn();

    private void completeFind() {
        // Completes the C-FIND with the stored result code first, then logs. The elapsed time runs
        // from the start millis given to createFind.
        VDicomDataService.completeCFind(this.findWrapper, this.lbsCFindResultCode);
        long perfMillis = System.currentTimeMillis() - super.getDicomQuery().getStartMillis();
        this.logFind();
        logger.info("CFIND complete device {}_{} queriedId {} queryKeyType {} perfTime {}", super.getDicomQuery().getCallingTitle(), super.getDicomQuery().getCallingIp(), super.getDicomQuery().getLogQueryKey(), super.getDicomQuery().getQueryKeyType(), perfMillis);
    }

    protected void logFind() {
        // Failures here are caught and logged, so posting the transaction never changes the find's
        // outcome.
        try {
            BaseWebFacadeRouter logrouter = (BaseWebFacadeRouter)FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
            logrouter.postTransactionLogEntry(new DicomTransaction(TransactionContextFactory.get(), this.getDicomQuery(), this));
        }
        catch (Exception xAny) {
            logger.error("postTransactionLogEntry Failed: {}", xAny, xAny.getMessage());
        }
    }

    public int getLbsCFindResultCode() {
        return this.lbsCFindResultCode;
    }

    public int getItemSentCount() {
        return this.itemSentCount;
    }

    @Override
    public DicomQuery getDicomQuery() {
        return super.getDicomQuery();
    }

    public String getErrorMessage() {
        return String.join(",", this.errorsEncountered);
    }

    public String getResponseCode() {
        // "200" only when no error was recorded; any message, even "null", gives "400".
        return gov.va.med.imaging.url.vista.StringUtils.isEmpty(this.getErrorMessage()) ? "200" : "400";
    }

    public FindWrapper getFindWrapper() {
        return this.findWrapper;
    }
}
