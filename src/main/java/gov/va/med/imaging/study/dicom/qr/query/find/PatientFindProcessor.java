/*
 * Answers a patient-level C-FIND by asking the metadata service for the patient's studies at every
 * permitted site in parallel, then sending each qualifying study back to the caller as its site
 * finishes. The constructor computes the permitted site set once, from the patient's site list and
 * the calling AE's blacklist, and every later step reads that set. All three level-specific send
 * methods run the same patient-wide search. The search polls the site futures every 100 ms until
 * all are done or the configured site fetch time limit runs out. Each finished site's studies are
 * filtered by block list, queried modalities, date window and category before sending, and sites
 * still pending at the end are recorded in errorsEncountered.
 */
package gov.va.med.imaging.study.dicom.qr.query.find;

import com.lbs.DDS.DDSException;

import gov.va.med.imaging.exchange.configuration.DicomCategoryFilterConfiguration;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.StudyList;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.lbs.FindWrapper;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.imaging.study.dicom.qr.query.QueryProcessor;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;
import gov.va.med.logging.Logger;

import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class PatientFindProcessor extends FindProcessor {
    private static final Logger logger = Logger.getLogger(PatientFindProcessor.class);

    /**
     * Per-site count of studies sent successfully. processStudyResult seeds a site id with 0 when
     * its result is handled, and sendFindResponse adds one under the study's own site number.
     */
    private final Map<String, Integer> logSiteStudyMap = new HashMap<>();

    /**
     * Fixed in the constructor. It drives which sites are queried and how many results the wait
     * loop expects, and it appears in the transaction context and in the request-type string.
     */
    private final Set<String> allowedSiteIds;

    public PatientFindProcessor(DicomQuery dicomQuery, FindWrapper wrapper, PatientInfo patientInfo) {
        super(dicomQuery, wrapper, patientInfo);
        // Must run before the debug log and the transaction context calls, because toString and
        // the String.join calls read allowedSiteIds.
        allowedSiteIds = getFilteredMtfList();
        logger.debug("PatientFind processed {}", this);
        TransactionContextFactory.get().setRequestType("PATIENT C-FIND " + dicomQuery.getCallingTitle());
        TransactionContextFactory.get().setServicedSource(String.join(",", allowedSiteIds));
        TransactionContextFactory.get().setDataSourceResponseServer(String.join(",", allowedSiteIds));
    }

    @Override
    public void performFindInternal() throws DDSException {
        try {
            // Every query level searches by the patient's ICN, not by a study or series key.
            sendPatientStudies(getPatientInfo().getIcn());

        } catch (Exception e) {
            DicomQuery q = getDicomQuery();
            logger.error("Patient Query for {}, key type {}, query level {}, from device {}_{} failed", e, q.getLogQueryKey(),
                    q.getQueryKeyType(), q.getQueryLevel(), q.getCallingTitle(), q.getCallingIp());
            // The error is recorded and logFind runs before the rethrow, so a failed find is still
            // logged with its errors.
            errorsEncountered.add(e.getMessage());
            logFind();
            throw new DDSException("CFIND failed", e);
        }
    }

    /**
     * Study, series and image levels are all answered with the same patient-wide study list.
     */
    @Override
    void sendStudyFindResponse()
            throws DDSException {
        performFindInternal();
    }

    @Override
    void sendSeriesFindResponse()
            throws DDSException {
        performFindInternal();
    }

    @Override
    void sendImageFindResponse()
            throws DDSException {
        performFindInternal();
    }

    @Override
    protected void logErrorInternal(Throwable t) {
        logger.error("Patient C-FIND  {} failed", t, this);

    }

    //filter the patient's site list against the calling AE's site code blacklist
    private Set<String> getFilteredMtfList() {
        // Copying into a HashSet collapses duplicate site codes and lets the iterator remove
        // entries without touching the patient's own list.
        Set<String> filterCodeSet = new HashSet<>(getPatientInfo().getMtfList());

        //no AE configuration, nothing to filter against
        if (getDicomQuery().getAeConfig() == null) {
            // With no AE configuration the site list is returned unfiltered, and the site number
            // is not written to the transaction context.
            return filterCodeSet;
        }

        List<String> blackList = getDicomQuery().getAeConfig().getSiteCodeBlacklist();
        Iterator<String> it = filterCodeSet.iterator();
        boolean addDod = false;

        while (it.hasNext()) {
            String siteCode = it.next();

            // Any code starting with "200", other than the 200CRNR forms, marks the general "200"
            // site for adding, unless "200" itself is blacklisted. Example: {"200ABC","500"} with
            // an empty blacklist gives addDod true.
            if (siteCode.startsWith("200") && !blackList.contains("200") && !siteCode.startsWith("200CRNR")) {
                addDod = true;
            }
            // A code is dropped when it is blacklisted, shorter than three characters, or starts
            // with "200" without being exactly "200" or "200CRNR". Example: "200ABC" and "12" are
            // removed, "200CRNR" and "500" stay unless blacklisted, so {"200ABC","500"} ends as
            // {"500","200"}.
            if (blackList.contains(siteCode) || siteCode.length() < 3 || (siteCode.startsWith("200") && !(siteCode.equals("200")
                    || siteCode.equals("200CRNR")))) {
                it.remove();
            }
        }

        if (addDod) {
            //other 200 sites are replaced by the general 200 site
            filterCodeSet.add("200");
        }

        // Records the filtered site set, so the transaction context shows the sites actually
        // queried.
        TransactionContextFactory.get().setSiteNumber(String.join(",", filterCodeSet));
        return filterCodeSet;
    }

    //requests the studies from all allowed sites in parallel and waits until they are done or the site fetch time limit passes
    void sendPatientStudies(String icn)
            throws InterruptedException {
        // The start time is taken before dispatch, so the time spent creating the requests counts
        // against the site fetch limit.
        long startStudyFetchTime = System.currentTimeMillis();

        Map<String, Future<StudyList>> futureResultsBySiteId = asyncReqSiteStudies(icn);
        Map<String, StudyList> toReturn = waitForStudiesOrTimeout(icn, futureResultsBySiteId,
                startStudyFetchTime, allowedSiteIds, errorsEncountered);
        // The wait loop removes finished entries, so the future map's key set now holds only the
        // sites still pending.
        logDelayedSites(futureResultsBySiteId.keySet(), toReturn.keySet(), icn);
    }

    private void logDelayedSites(Set<String> requestedSites, Set<String> returnedSites, String icn) {

        // Empty when every site finished in time or no site was requested, so there is nothing to
        // report.
        if (requestedSites.isEmpty()) {
            return;
        }

        //finished futures are removed while waiting, remove any returned sites so that
        //only the sites that did not respond are left
        requestedSites.removeAll(returnedSites);
        if (!requestedSites.isEmpty()) {
            logger.warn("CFIND icn {} sites {} did not return before CFIND timeout. Results will be cached for subsequent FINDs",
                    icn, String.join(",", requestedSites));
            // Late sites are recorded as an error even though results from the other sites were
            // already sent.
            errorsEncountered.add("Delayed site responses from " + String.join(",", requestedSites));
        }
    }

    private Map<String, Future<StudyList>> asyncReqSiteStudies(String icn) {

        Map<String, Future<StudyList>> futureResultsBySiteId = new HashMap<>();

        // With no permitted sites no request is made. The empty map then makes the wait loop exit
        // at once, because the expected count is zero.
        if (allowedSiteIds != null && !allowedSiteIds.isEmpty()) {
            for (String siteId : allowedSiteIds) {
                // One future per site, keyed by site id. The AE's study query filter is passed
                // through to each request.
                futureResultsBySiteId.put(siteId, MetadataService.getInstance().getPatientStudiesAsync(siteId, icn,
                        getDicomQuery().getAeConfig().getStudyQueryFilter()));
            }
        } else {
            logger.warn("siteList empty for {} and callingAe {}", icn, getDicomQuery().getCallingTitle());
            errorsEncountered.add("Empty TFL for " + getDicomQuery().getCallingTitle() + "_" + getDicomQuery().getCallingIp() +
                    " icn " + icn);
        }

        return futureResultsBySiteId;
    }

    private Map<String, StudyList> waitForStudiesOrTimeout(String icn,
                                                                 Map<String, Future<StudyList>> futureResultsBySiteId,
                                                                 long startStudyFetchTime, Set<String> allowedSiteIds,
                                                                 Set<String> errorsEncountered)
            throws InterruptedException {
        Map<String, StudyList> toReturn = new HashMap<>();
        int doneCount = 0;

        //PatientFIND timeout logic
        long millisElapsed = System.currentTimeMillis() - startStudyFetchTime;
        // The limit is configured in seconds and converted to milliseconds, and the dispatch time
        // is deducted. Example: a 30 s limit with 200 ms spent dispatching gives 29800, and
        // because millisPassed is also measured from the start, polling stops once 29.8 s have
        // passed since the start.
        long timeOutMillis = QRService.getScpConfig().getSiteFetchTimeLimit().intValue() * 1000L - millisElapsed;
        long millisPassed = 0;

        // Stops when as many sites have finished as were permitted, or when the deadline passes.
        // millisPassed starts at 0, so at least one poll runs whenever the limit is positive.
        while (doneCount < allowedSiteIds.size() && millisPassed < timeOutMillis) {
            Iterator<Map.Entry<String, Future<StudyList>>> entryIterator = futureResultsBySiteId.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, Future<StudyList>> entry = entryIterator.next();
                String siteId = entry.getKey();
                Future<StudyList> futureResult = entry.getValue();

                // Only finished futures are handled, so get in processStudyResult does not block.
                // A failing site is logged and given an empty StudyList, and the other sites carry
                // on.
                if (futureResult.isDone()) {
                    try {
                        toReturn.put(siteId, processStudyResult(futureResult, siteId));
                    } catch (Exception e) {
                        logger.warn("Failed to get studies from site {} for icn {} msg {}", siteId, icn, e.getMessage());
                        logger.error("Patient {} site {} studies failure", e, icn, siteId);
                        errorsEncountered.add(e.getMessage());
                        toReturn.put(siteId, new StudyList());
                    }

                    // Removing the entry makes sure each site is processed exactly once and leaves
                    // only the pending sites in the map.
                    entryIterator.remove();
                    doneCount++;
                }
            }


            //wait for futureResult from next site to come in
            if (doneCount < allowedSiteIds.size()) {
                //sleep for very little time
                Thread.sleep(100);
            }

            //allowed time elapsed?
            millisPassed = System.currentTimeMillis() - startStudyFetchTime;
        }

        // Holds an entry for each site that finished, including failed sites mapped to an empty
        // list. Sites still pending at the deadline are absent.
        return toReturn;
    }

    private StudyList processStudyResult(Future<StudyList> futureResult, String siteId)
            throws ExecutionException, InterruptedException {

        // If the site's task threw, get throws ExecutionException, which the caller catches and
        // records.
        StudyList resultContainer = futureResult.get();

        // Seeds the site with 0 so that sites which return nothing still appear in the map.
        logSiteStudyMap.putIfAbsent(siteId, 0);

        // A null or empty result returns a new empty list. Otherwise the original container is
        // returned, including any studies that were filtered out.
        if (resultContainer == null || resultContainer.getStudyList() == null || resultContainer.getStudyList().isEmpty()) {
            logger.info("Site {} returned no studies for Patient {}", siteId, getPatientInfo().getIcn());
            return new StudyList();
        }

        //category filter check
        DicomCategoryFilterConfiguration cfc = DicomCategoryFilterConfiguration.getConfiguration();
        Set<String> allowedModalities = new HashSet<>();
        // With no category configuration the set stays empty. If the configuration has no entry
        // for this AE's filter, the map returns null. In both cases no category filtering is
        // applied.
        if (cfc != null) {
            //this puts in the allowed modalities
            allowedModalities = cfc.getCategories().get(getDicomQuery().getAeConfig().getStudyQueryFilter());
        }

        int numStudiesSent = 0;

        for (DicomStudy study : resultContainer.getStudyList()) {
            // Null studies and studies without a UID are skipped without being counted or sent.
            if (study == null || study.getStudyUid() == null) {
                logger.debug("Study has null uid. Skipping {}", study);
                continue;
            }
            QueryProcessor.processStudy(study, getPatientInfo().getIcn());
            //check for blocked modalities
            Set<String> modalities = this.getCleanModalities(study, getDicomQuery().getAeConfig().getBuildReport(),
                    getDicomQuery().getAeConfig().getModalityBlockList());
            String studyUrn = study.getStudyURN();
            // A URN containing ":vastudy:" is treated as VISTA and any other as DOD. This choice
            // selects which SCP block list isModalityValid reads.
            String dataSource = (studyUrn.contains(":vastudy:")) ? "VISTA" : "DOD";

            // Both the modality check and the date window must pass before the category filter is
            // consulted.
            if (isModalityValid(modalities, dataSource) && isStudyWithinQueryTimes(study)) {
                //check category filter
                if (allowedModalities != null && !allowedModalities.isEmpty()) {
                    //got modality but key is procedure and specialty here, so get both
                    Set<String> values = new HashSet<>();
                    // Configured categories may name procedures, specialties or modalities, so all
                    // three go in one set. A study is kept if any of them matches an allowed
                    // category.
                    values.add(study.getProcedure());
                    values.add(study.getSpecialty());
                    values.addAll(study.getModalities());

                    //Collections.disjoint returns true if the two sets have no elements in common
                    if (Collections.disjoint(allowedModalities, values)) {
                        logger.info("Calling Ae {} has category filter {}, not returning study with modalities/specialties {}",
                                getDicomQuery().getAeConfig(), getDicomQuery().getAeConfig().getStudyQueryFilter(), String.join(",",
                                        values));
                        // A filtered-out study is skipped without counting toward numStudiesSent.
                        continue;
                    }
                }

                try {
                    // A send failure is recorded for this study alone, and the loop goes on to the
                    // remaining studies.
                    sendFindResponse(study);
                    numStudiesSent++;
                } catch (Exception e) {
                    logger.error("Failed to send study to {}{} for {} at site {} study is {} msg {}",
                            e, getDicomQuery().getCallingTitle(),
                            getDicomQuery().getCallingIp(), patientInfo.getIcn(), siteId, studyUrn, e.getMessage());
                    errorsEncountered.add("Study meta send failed " + studyUrn);
                }
            } else {
                logger.info("Patient FIND study {} filtered. modalities= {} procedure date: {}",
                        studyUrn,String.join(",", modalities),study.getProcedureDate());
            }
        }

        logger.info("CFIND for {} result complete for {} numStudies {}", getPatientInfo().getIcn(), siteId, numStudiesSent);

        return resultContainer;
    }

    private boolean isStudyWithinQueryTimes(DicomStudy study) {
        // The window is widened by a day on both sides, and both comparisons are strict. Example:
        // a procedure 12 hours before fromDate passes, one 25 hours before it fails, and the same
        // holds after toDate.
        return study.getProcedureDate().toInstant().isAfter(
                (getDicomQuery().getFromDate().toInstant()).minus(1, ChronoUnit.DAYS)) &&
                study.getProcedureDate().toInstant().isBefore((getDicomQuery().getToDate().toInstant()).plus(1, ChronoUnit.DAYS));

    }

    private boolean isModalityValid(Set<String> studyModalities, String dataSource) {
        Set<String> queriedModalities = getDicomQuery().getQueriedModalities();
        String currAE = getDicomQuery().getCallingTitle();
        String callingIp = getDicomQuery().getCallingIp();

        // The block list is looked up per calling AE title, caller IP and data source.
        List<String> configmods = QRService.getScpConfig().getModalityBlockList(currAE, callingIp, dataSource);

        // With no study modalities or no configured block list, the study is accepted without
        // checking the queried modalities.
        if (studyModalities == null || configmods == null) {
            return true;
        }

        // A study is rejected only when every one of its modalities is blocked. Example: block
        // list [SR] rejects a study with {SR} but not one with {SR, CT}. An empty modality set is
        // always contained, so it is rejected whenever a block list exists.
        if (new HashSet<>(configmods).containsAll(studyModalities)) {
            return false;
        }

        //keep everything if no modalities were queried, otherwise keep studies with at least one queried modality
        return queriedModalities.isEmpty() || !Collections.disjoint(studyModalities, queriedModalities);
    }

    /**
     * A result code of -1 means the send failed and 0 means it succeeded. Only successes raise
     * itemSentCount and the per-site count.
     */
    void sendFindResponse(DicomStudy study) throws DDSException {
        lbsCFindResultCode = sendStudyFindResponse(study, patientInfo, getDicomQuery());

        if (getLbsCFindResultCode() == -1) {
            logger.warn("failed to send study metadata for {} did the caller hang up? ", study.getStudyUid());
            errorsEncountered.add("Study meta send failed " + study.getStudyURN());
        } else if (getLbsCFindResultCode() == 0) {
            itemSentCount++;
            // The null check starts a site not seen before at 1. Counts are keyed by the study's
            // site number, not the queried site id.
            logSiteStudyMap.compute(study.getSiteNumber(), (k, v) -> {
                if (v == null) {
                    v = 0;
                }
                v += 1;
                return v;
            });
        }
    }

    @Override
    public String getRequestTypeString() {
        return "Patient C-FIND: " + getDicomQuery().getCallingTitle() + " <- " + String.join(",", allowedSiteIds);
    }

    @Override
    public String getStudyUrn() {
        // A patient search covers many studies, so no single study URN is reported.
        return "";
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    @Override
    public String toString() {
        return "PatientFindProcessor{" +
                "lbsCFindResultCode=" + lbsCFindResultCode +
                ", itemSentCount=" + itemSentCount +
                ", allowedSiteIds=" + String.join(",", allowedSiteIds) +
                ", patientInfo=" + patientInfo +
                ", errorsEncountered=" + errorsEncountered +
                '}';
    }

}
