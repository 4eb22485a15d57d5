/*
 * Tests the query/retrieve server's C-MOVE handling end to end. Each test sends a move to STORE2
 * through TestServer, then reads and deletes the files STORE2 received, keyed by SOP instance UID,
 * and checks the response status and sub-operation counts. Several tests also check the
 * tab-separated transaction log, and read VDicomDataService's activeMoves map by reflection to see
 * whether a move's key is still held. Some tests rename share files under DATA or delete cache
 * files to force refetches or failures, and the renames are undone in finally blocks.
 */
package gov.va.med.imaging.study.dicom.qr.query.move;

import static com.lbs.DCS.DCM.E_SERIES_INSTANCE_UID;
import static com.lbs.DCS.DCM.E_SOPINSTANCE_UID;
import static com.lbs.DCS.DCM.E_STUDY_INSTANCE_UID;
import static gov.va.med.imaging.study.dicom.TestServer.*;
import static org.junit.Assert.*;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DimseMessage;

import gov.va.med.imaging.study.dicom.TestServer;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.lbs.CustomDicomDataDictionary;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoveTest {
    private static final String M1 = "MODALITY1";
    private static final String DEST = "STORE2";
    private static final String REPORT = "1.2.840.113754.1.660.22924.061025101";
    /**
     * Cache folder of the CT_HEAD study's images. Tests delete files here so that a move must
     * fetch them again.
     */
    private static final File CT_HEAD_CACHE = new File(CACHE, "660/" + ICN + "/" + CT_HEAD);

    @BeforeClass
    public static void mapPatientStudiesAndClearDestination() throws Exception {
        // Runs a study-level find for the patient before any move, so that the moves below can
        // resolve their study UIDs.
        find(M1, query("STUDY", DCM.E_PATIENT_ID, ICN, E_STUDY_INSTANCE_UID, ""));
        // Clears STORE2 of files left by earlier runs, so that each test's received set starts
        // empty.
        received();
    }

    /** Moves to DEST, checks the answer, returns (and removes) what DEST received, by SOP UID. */
    private static Map<String, DicomDataSet> moved(String ae, int status, int completed, int failed, String level,
            String studyUid, Object... keys) throws Exception {
        // The study UID always comes first in the query. Callers add any other keys as tag/value
        // pairs, and an empty studyUid still sends the tag.
        List<Object> all = new ArrayList<>(Arrays.asList(E_STUDY_INSTANCE_UID, studyUid));
        all.addAll(Arrays.asList(keys));
        DimseMessage answer = TestServer.move(ae, query(level, all.toArray()), DEST);
        // Files are collected and deleted before the asserts, so a failed assertion does not leave
        // files that would spoil the next test's set.
        Map<String, DicomDataSet> got = received();
        assertEquals(status, answer.status());
        assertEquals(completed, answer.completedSubOperations());
        assertEquals(failed, answer.failedSubOperations());
        return got;
    }

    private static Map<String, DicomDataSet> received() throws Exception {
        Map<String, DicomDataSet> byUid = new HashMap<>();
        // listFiles gives null when the folder does not exist, which is treated here as nothing
        // received.
        for (File file : Optional.ofNullable(device(DEST).listFiles()).orElse(new File[0])) {
            // The key is the file name with ".dcm" removed, so "X.1.2.dcm" becomes "X.1.2".
            byUid.put(file.getName().replace(".dcm", ""), read(file));
            file.delete();
        }
        return byUid;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @SuppressWarnings("unchecked")
    private static boolean active(String key) throws Exception {
        Field field = VDicomDataService.class.getDeclaredField("activeMoves");
        field.setAccessible(true);
        // The map key is the move key followed directly by the destination title with no
        // separator, for example CT_HEAD + "STORE2".
        return ((Map<String, ?>) field.get(null)).containsKey(key + DEST);
    }

    @Test
    public void vistaStudyArrivesWithItsReportAndIsLogged() throws Exception {
        // The instance UIDs the find returns for the study are the expected set of moved
        // instances, report included.
        List<String> found = values(find(M1, query("IMAGE", E_STUDY_INSTANCE_UID, CT_HEAD)), E_SOPINSTANCE_UID);
        // Deleting the two cached images makes the move fetch them again. Their sizes are then
        // read further down for the byte total.
        new File(CT_HEAD_CACHE, "1011.dcm").delete();
        new File(CT_HEAD_CACHE, "1012.dcm").delete();
        // The log size before the move is the index where this move's single entry is expected.
        int line = transactionLog().size();
        Map<String, DicomDataSet> got = moved(M1, 0, 3, 0, "STUDY", CT_HEAD);
        assertEquals(new HashSet<>(found), got.keySet());
        DicomDataSet report = got.get(REPORT + ".1");
        assertEquals("SR", report.getElementStringValue(DCM.E_MODALITY));
        assertTrue(report.getSequenceItems(CustomDicomDataDictionary.E_CONTENT_SEQUENCE)[0]
                .getElementStringValue(CustomDicomDataDictionary.E_TEXT_VALUE).contains("No acute intracranial abnormality"));

        // The expected byte total is the sizes of the report file plus the two refetched images,
        // all read after the move.
        long bytes = new File(CACHE, "reports/" + ICN + "/" + CT_HEAD + "/SR.dcm").length()
                + new File(CT_HEAD_CACHE, "1011.dcm").length() + new File(CT_HEAD_CACHE, "1012.dcm").length();
        List<String> log = transactionLog();
        assertEquals(line + 1, log.size());
        // A limit of -1 keeps trailing empty fields, so the field indexes stay fixed.
        String[] entry = log.get(line).split("\t", -1);
        // Checks fields 3, 4, 6, 7 and 8 of the entry. Field 8 is "200" here and "400" in the
        // failing moves further down.
        assertEquals(Arrays.asList("C-MOVE", "C-STORE: STORE2 <- 660", "3", "" + bytes, "200"),
                Arrays.asList(entry[3], entry[4], entry[6], entry[7], entry[8]));
        assertFalse(active(CT_HEAD));
    }

    @Test
    public void dodStudyIsFetchedByUrn() throws Exception {
        assertEquals(set(DOD_CT + ".1.1"), moved(M1, 0, 1, 0, "STUDY", DOD_CT).keySet());
        // The DoD instance is cached under the 200 folder, named by its own SOP UID rather than a
        // share file name.
        assertTrue(new File(CACHE, "200/" + ICN + "/" + DOD_CT + "/" + DOD_CT + ".1.1.dcm").isFile());
    }

    @Test
    public void cernerPdfArrivesAsAnEncapsulatedPdfReport() throws Exception {
        String reportUid = "1.2.840.113754.1.200.22924.7001.1";
        Map<String, DicomDataSet> got = moved(M1, 0, 2, 0, "STUDY", CERNER_CT);
        // The PDF image's SOP class is blocked for MODALITY1: only its report instance comes.
        assertEquals(set(CERNER_CT + ".1.1", reportUid), got.keySet());
        // Encapsulated PDF Storage, the standard DICOM SOP class for a PDF document.
        assertEquals("1.2.840.10008.5.1.4.1.1.104.1", got.get(reportUid).getElementStringValue(DCM.E_SOPCLASS_UID));
        assertEquals("application/pdf", got.get(reportUid).getElementStringValue(DCM.E_MIME_TYPE_OF_ENCAPSULATED_DOCUMENT));
    }

    @Test
    public void seriesImageAndReportKeysMoveOnlyTheirInstances() throws Exception {
        assertEquals(set(CT_HEAD + ".1.1", CT_HEAD + ".1.2"),
                moved(M1, 0, 2, 0, "SERIES", CT_HEAD, E_SERIES_INSTANCE_UID, CT_HEAD + ".1").keySet());
        assertEquals(set(CT_HEAD + ".1.2"), moved(M1, 0, 1, 0, "IMAGE", CT_HEAD, E_SOPINSTANCE_UID, CT_HEAD + ".1.2").keySet());
        // The report's UIDs become known through a series find.
        find(M1, query("SERIES", E_STUDY_INSTANCE_UID, CT_HEAD, E_SERIES_INSTANCE_UID, ""));
        assertEquals(set(REPORT + ".1"), moved(M1, 0, 1, 0, "SERIES", CT_HEAD, E_SERIES_INSTANCE_UID, REPORT).keySet());
        // The report move maps the report's UIDs under the study's URN: no find is needed again.
        assertEquals(set(REPORT + ".1"), moved(M1, 0, 1, 0, "IMAGE", CT_HEAD, E_SERIES_INSTANCE_UID, REPORT,
                E_SOPINSTANCE_UID, REPORT + ".1").keySet());
    }

    @Test
    public void reportFollowsTheCallingAesBuildReport() throws Exception {
        // VIX_PREFETCH gets the report as a Secondary Capture image rather than as SR, but still 3
        // instances.
        assertEquals("1.2.840.10008.5.1.4.1.1.7", moved("VIX_PREFETCH", 0, 3, 0, "STUDY", CT_HEAD)
                .get(REPORT + ".1").getElementStringValue(DCM.E_SOPCLASS_UID));
        // BLOCKER gets only the two images: no report instance is built for it.
        assertEquals(set(CT_HEAD + ".1.1", CT_HEAD + ".1.2"), moved("BLOCKER", 0, 2, 0, "STUDY", CT_HEAD).keySet());
    }

    @Test
    public void blockedInstancesAreLeftOutAndAnEmptyMoveIsReleasedAtOnce() throws Exception {
        int line = transactionLog().size();
        // Every matched instance is blocked, so the move succeeds with zero completed and zero
        // failed sub-operations.
        assertTrue(moved(M1, 0, 0, 0, "IMAGE", CERNER_CT, E_SOPINSTANCE_UID, CERNER_CT + ".2.1").isEmpty());
        assertFalse(active(CERNER_CT + ".2.1"));
        // BLOCKER blocks CR for VistA studies, as its find does, and builds no report.
        assertTrue(moved("BLOCKER", 0, 0, 0, "STUDY", CHEST_660).isEmpty());
        assertFalse(active(CHEST_660));
        // Neither empty move writes a transaction log entry.
        assertEquals(line, transactionLog().size());
        // Modality block lists hold per data source and ignore case.
        var ae = QRService.getScpConfig().getConfigForAe(M1, "127.0.0.1");
        // A true result for lowercase "ot" under DOD shows that the match ignores case.
        assertTrue(MoveProcessor.filterOnModality("ot", ae, "DOD"));
        // The same modality gives false under VISTA, because each data source has its own list.
        assertFalse(MoveProcessor.filterOnModality("OT", ae, "VISTA"));
    }

    @Test
    public void cacheIsReadAgainAndFdtPreCachesVap34StudiesWithoutFailingTheMove() throws Exception {
        // The first move fills the cache.
        moved(M1, 0, 3, 0, "STUDY", CT_HEAD);
        File share = new File(DATA, "images/660/1011.dcm");
        File away = new File(DATA, "images/660/1011.away");
        // With the share file hidden, the second move can complete all 3 instances only by reading
        // the cached copy.
        assertTrue(share.renameTo(away));
        try {
            moved(M1, 0, 3, 0, "STUDY", CT_HEAD);
        } finally {
            away.renameTo(share);
        }

        File fdtCached = new File(CACHE, "vap34/" + MR_P34 + "/660-1031.dcm");
        fdtCached.delete();
        moved(M1, 0, 1, 0, "STUDY", MR_P34);
        assertTrue(fdtCached.isFile());
        // Without a study UID in the query, the pre-caching takes the study's own.
        List<String> fdtFailures = new ArrayList<>();
        Logger log = Logger.getLogger(MoveProcessor.class.getName());
        // Collects the FDT failure messages. All records still pass the filter, because List.add
        // returns true.
        log.setFilter(r -> r.getMessage().startsWith("FDT Pre Cache failed") ? fdtFailures.add(r.getMessage()) : true);
        try {
            fdtCached.delete();
            // An empty study UID leaves the study to be taken from the series.
            moved(M1, 0, 1, 0, "SERIES", "", E_SERIES_INSTANCE_UID, MR_P34 + ".1");
            assertTrue(fdtCached.isFile());
            // A small study outside vap34 is not pre-cached.
            moved(M1, 0, 2, 0, "SERIES", "", E_SERIES_INSTANCE_UID, CT_HEAD + ".1");
            // Neither series move logged an FDT failure.
            assertEquals(0, fdtFailures.size());
        } finally {
            // The logger is shared across the JVM, so the filter is removed even when an assert
            // fails.
            log.setFilter(null);
        }
    }

    @Test
    public void failuresFailTheMoveOrItsSubOperations() throws Exception {
        // An unknown study UID fails the whole move, with the error comment set.
        DimseMessage answer = TestServer.move(M1, query("STUDY", E_STUDY_INSTANCE_UID, "9.9.9.9"), DEST);
        assertEquals(Arrays.asList(0xC000, "Failed to create MoveProcessor"), Arrays.asList(answer.status(), answer.errorComment()));
        answer = TestServer.move(M1, query("STUDY", E_STUDY_INSTANCE_UID, CT_HEAD), "NOSUCHAE");
        // 0xA801 is the DICOM status for an unknown move destination. All 3 instances of the study
        // count as failed.
        assertEquals(Arrays.asList(0xA801, 3), Arrays.asList(answer.status(), answer.failedSubOperations()));

        // A DoD image whose fetch fails has a null file, as has a VistA one missing from its share and its site.
        movedWithoutImage("200/5011.dcm", new File(CACHE, "200/" + ICN + "/" + DOD_CT + "/" + DOD_CT + ".1.1.dcm"), "STUDY", DOD_CT);
        assertFalse(active(DOD_CT));
        movedWithoutImage("660/1011.dcm", new File(CT_HEAD_CACHE, "1011.dcm"), "IMAGE", CT_HEAD, E_SOPINSTANCE_UID, CT_HEAD + ".1.1");
    }

    private static void movedWithoutImage(String image, File cached, String level, String studyUid, Object... keys) throws Exception {
        File share = new File(DATA, "images/" + image);
        File away = new File(DATA, "images/" + image + ".away");
        // Deleting the cached copy and hiding the share file leaves the image nowhere to be read.
        cached.delete();
        assertTrue(share.renameTo(away));
        int line = transactionLog().size();
        try {
            // Expects 0xA702 with zero completed and one failed sub-operation.
            moved(M1, 0xA702, 0, 1, level, studyUid, keys);
        } finally {
            away.renameTo(share);
        }
        assertEquals(line + 1, transactionLog().size());
        String[] entry = transactionLog().get(line).split("\t", -1);
        assertEquals("400", entry[8]);
        // Field 11 is passed as the assertion message, so a failure shows the logged text.
        assertTrue(entry[11], entry[11].contains("Attempting to C-STORE a null file"));
    }

    @Test
    public void duplicateMoveDuringAnotherJoinsIt() throws Exception {
        // The second move of the same key and destination runs while the first stores its instances.
        DimseMessage[] second = new DimseMessage[1];
        // One-element arrays let the logging filter lambda record the result and the trigger
        // state.
        boolean[] started = {false};
        Logger log = Logger.getLogger(VDicomDataService.class.getName());
        // The first "C-STORE begins" record starts the second move from inside the logging call,
        // which runs on the first move's thread, so it overlaps the first move's stores.
        log.setFilter(r -> {
            if (!started[0] && r.getMessage().startsWith("###===C-STORE begins")) {
                started[0] = true;
                try {
                    second[0] = TestServer.move(M1, query("STUDY", E_STUDY_INSTANCE_UID, CT_HEAD), DEST);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return true;
        });
        // Sets INFO so that INFO records pass the level check and reach the filter, whatever level
        // the logger would inherit.
        log.setLevel(java.util.logging.Level.INFO);
        int line = transactionLog().size();
        try {
            moved(M1, 0, 3, 0, "STUDY", CT_HEAD);
        } finally {
            log.setFilter(null);
            // A null level makes the logger inherit its parent's level again.
            log.setLevel(null);
        }
        // The joined move also reports 3 completed sub-operations.
        assertEquals(Arrays.asList(0, 3, 0), Arrays.asList(second[0].status(), second[0].completedSubOperations(),
                second[0].failedSubOperations()));
        // Both moves are recorded in the one log entry, with a count of 6 in field 6.
        assertEquals("6", transactionLog().get(line).split("\t", -1)[6]);
        assertFalse(active(CT_HEAD));
    }
}
