/*
 * Runs prefetch tasks end to end against the shared TestServer and checks what they did. Each task
 * gets a fresh transaction id. The tests then filter the tab-separated transaction log by that id
 * and read the studies that landed in a device folder. The helpers must be called in this order:
 * task() first, then run(), then received() or states(). Some tests overwrite a patient's study
 * XML or point DICOM_CONFIG_DIR at a temporary category configuration before building a task, and
 * they restore the shipped setting afterwards.
 */
package gov.va.med.imaging.study.dicom.prefetch;

import static gov.va.med.imaging.study.dicom.TestServer.CERNER_CT;
import static gov.va.med.imaging.study.dicom.TestServer.ICN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lbs.DCS.DCM;

import gov.va.med.imaging.facade.configuration.prefetch.PrefetchCategoryConfiguration;
import gov.va.med.imaging.persistence.exceptions.ImagingDataInvalidArgumentsException;
import gov.va.med.imaging.study.dicom.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PrefetchTaskTest {
    private static final String[] FACILITIES = {"660", "661", "200", "200CRNR"};
    /**
     * Static because JUnit makes a new instance for each test method; a per-instance counter would
     * repeat "prefetch-test-1" and mix log rows of different tasks.
     */
    private static int tasks;
    /**
     * Holds the id of the task built last, so run() only finds the rows of that task when no other
     * task() call happened in between.
     */
    private String tid;

    private PrefetchTask task(String icn, String cpt, String site, Instant created, String... facilities) throws Exception {
        tid = "prefetch-test-" + (++tasks);
        // The facilities go in as a mutable ArrayList, because List.of on its own would give an
        // unmodifiable list.
        return new PrefetchTask(icn, cpt, site, created, new ArrayList<>(List.of(facilities)), tid);
    }

    // Runs the task to its end: the log lines of its transaction id, split in fields.
    private List<String[]> run(PrefetchTask task) throws Exception {
        TestServer.start();
        // get() blocks until the submitted task has finished, so the job counter checked next must
        // already be back to zero.
        PrefetchService.submit(task).get();
        assertEquals(0, PrefetchService.getActiveJobs().get());
        // The -1 limit keeps trailing empty fields, so fixed indexes such as 11 stay valid on
        // short rows; field 2 is the transaction id.
        return TestServer.transactionLog().stream().map(line -> line.split("\t", -1))
                .filter(f -> f[2].equals(tid)).toList();
    }

    // The task's states, without the site and CPT code that follow them.
    private static List<String> states(List<String[]> log) {
        // Field 3 is the row's category and field 4 its text, for example "MOVE
        // urn:vastudy:660-9002-AGE1 WebServicePREFETCH…". A PREFETCH row without that marker makes
        // indexOf return -1, and substring then throws.
        return log.stream().filter(f -> f[3].equals("PREFETCH"))
                .map(f -> f[4].substring(0, f[4].indexOf(" WebServicePREFETCH"))).toList();
    }

    // The studies that reached the device since the last call.
    private static Set<String> received(String ae) throws Exception {
        Set<String> studies = new HashSet<>();
        File[] files = TestServer.device(ae).listFiles();
        // A null from listFiles, such as when the folder is missing, counts as no studies.
        for (File file : files == null ? new File[0] : files) {
            studies.add(TestServer.read(file).getElementStringValue(DCM.E_STUDY_INSTANCE_UID));
            // Deleting each file makes the next call report only later arrivals, which is why
            // tests call received() once before running a task.
            assertTrue(file.delete());
        }
        return studies;
    }

    @Test
    public void prefetchSendsTheNewestHeadGroupStudiesToTheSiteDevice() throws Exception {
        received("PREFETCH1");
        PrefetchTask task = task(ICN, "70450", "660", Instant.now(), FACILITIES);
        long before = System.currentTimeMillis();
        List<String[]> log = run(task);
        long took = System.currentTimeMillis() - before;

        // HEAD keeps its 2 newest CT studies: CT_HEAD (2025-06) gives way.
        assertEquals(Set.of(CERNER_CT, TestServer.DOD_CT), received("PREFETCH1"));
        List<String> states = states(log);
        // Four states are expected: begin, two MOVE rows and complete, so index 3 is also the last
        // one.
        assertEquals(List.of("Begin processing", "Complete"), List.of(states.get(0), states.get(3)));
        assertEquals(Set.of("MOVE urn:vastudy:200CRNR-7001-" + ICN, "MOVE urn:bhiestudy:200-5001-" + ICN),
                new HashSet<>(states.subList(1, states.size() - 1)));
        // Field 1 of the task's last row is its elapsed time in ms. It must be above zero and at
        // most the wall time measured around run().
        long elapsed = Long.parseLong(log.get(log.size() - 1)[1]);
        assertTrue("elapsed " + elapsed + " of " + took, elapsed > 0 && elapsed <= took);
        assertEquals(2, task.getTotalStudiesPrefetched());
        // The status message pairs the device with its study count.
        assertEquals("PREFETCH1 2", task.getStatusMessage());
    }

    @Test
    public void groupsTakeStudiesByModalityOrDescriptionUpToTheirExamCount() throws Exception {
        // CHEST (CR/DX, "CHEST", 2 exams): CHEST_660 and, by description, CT CHEST; not the older CHEST_661.
        received("PREFETCH1");
        run(task(ICN, "71046", "660", Instant.now(), FACILITIES));
        assertEquals(Set.of(TestServer.CHEST_660, CERNER_CT), received("PREFETCH1"));

        // Site 661's KNEE override (MR, 1 exam) through its VIX; the shared groups stay as they are.
        int groups = PrefetchCategoryConfiguration.getConfiguration().getCategories().size();
        received("PREFETCH2");
        PrefetchTask task = task(ICN, "73721", "661", Instant.now(), FACILITIES);
        // Building a task for site 661 must leave the shared category list at its size, even
        // though that site has its own KNEE group.
        assertEquals(groups, PrefetchCategoryConfiguration.getConfiguration().getCategories().size());
        run(task);
        assertEquals(Set.of(TestServer.MR_P34), received("PREFETCH2"));
    }

    private static String study(String id, int monthsAgo, String cpt) {
        String date = LocalDate.now().minusMonths(monthsAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
        // The date is today minus monthsAgo, with noon appended. For example, 60 months before
        // today gives yyyyMMdd followed by "120000". The id appears in both the study UID and the
        // URN that the MOVE states name.
        return "<study studyUid=\"9.9.660." + id + "\" studyUrn=\"urn:vastudy:660-" + id + "-AGE1\" procedureDate=\""
                + date + "120000\" description=\"FILM\" cptCode=\"" + cpt + "\"><modality>OT</modality></study>";
    }

    private List<String> prefetchOf(String... studies) throws Exception {
        // Replaces site 660's study list for patient AGE1, so the next task can only pick from
        // these studies.
        Files.write(TestServer.DATA.toPath().resolve("studies/660/AGE1.xml"),
                ("<studies>" + String.join("", studies) + "</studies>").getBytes(StandardCharsets.UTF_8));
        // Only facility 660 is searched. Dropping the first and last states leaves just the MOVE
        // rows.
        List<String> states = states(run(task("AGE1", "71046", "660", Instant.now(), "660")));
        return states.subList(1, states.size() - 1);
    }

    @Test
    public void cptRulesOfTheMatchedGroupTakeStudiesWithinItsAgeAndExamCount() throws Exception {
        // Studies only a CPT rule can match: CHEST allows 60 months; HEAD's rule is not this task's.
        assertEquals(List.of("MOVE urn:vastudy:660-9002-AGE1"),
                prefetchOf(study("9001", 61, "71046"), study("9002", 60, "71045"), study("9003", 1, "70450")));
        // CHEST allows 2 exams: the oldest goes, even when it comes last.
        assertEquals(Set.of("MOVE urn:vastudy:660-9004-AGE1", "MOVE urn:vastudy:660-9005-AGE1"), new HashSet<>(
                prefetchOf(study("9004", 1, "71046"), study("9005", 2, "71046"), study("9006", 3, "71045"))));
        // A study without a procedure date fails the matching, and with it the task.
        assertEquals(List.of(), prefetchOf(study("9007", 1, "71046").replaceFirst(" procedureDate=\"\\d+\"", "")));
        // The whole log is read here, not the task's rows, so the failure has to be the very last
        // row written.
        List<String> log = TestServer.transactionLog();
        assertTrue(log.get(log.size() - 1).split("\t")[4].startsWith("Failure "));
    }

    @Test
    public void taskIsCanceledWithoutAServedGroupOrWhenTooOld() throws Exception {
        // KNEE is site 661's override only: no device of 660 serves a group with 73721.
        List<String[]> log = run(task(ICN, "73721", "660", Instant.now(), FACILITIES));
        assertEquals(List.of("Begin processing", "Canceled"), states(log));
        // The second row of the task holds the cancel reason in field 11.
        assertTrue(log.get(1)[11].contains("No devices matching given cpt code 73721"));
        // Site 664's device names only SPINE, which no configuration defines.
        assertEquals(List.of("Begin processing", "Canceled"), states(run(task(ICN, "70450", "664", Instant.now(), FACILITIES))));
        // HEAD's maxTaskAgeHours is 24.
        log = run(task(ICN, "70450", "660", Instant.now().minus(25, ChronoUnit.HOURS), FACILITIES));
        assertEquals(List.of("Begin processing", "Canceled"), states(log));
        assertTrue(log.get(1)[11].contains("Task is too old"));
    }

    @Test
    public void unknownSiteOrUnusableCategoriesRefuseTheTask() throws Exception {
        try {
            task(ICN, "70450", "999", Instant.now(), FACILITIES);
            fail("site 999");
        } catch (ImagingDataInvalidArgumentsException expected) {
            // not a prefetch site
        }
        // The shipped configuration directory; each temporary copy is created beside it.
        Path shipped = TestServer.CONFIG.toPath();
        // Disabled, and enabled without groups.
        for (String categories : new String[]{"enabled=\"false\"><group name=\"HEAD\"><rule cptCode=\"70450\"/></group>",
                "enabled=\"true\">"}) {
            // A fresh directory for each case keeps the shipped site configuration next to a
            // replaced category file.
            Path config = Files.createTempDirectory(shipped.getParent(), "config");
            Files.copy(shipped.resolve("PrefetchSiteConfiguration.xml"), config.resolve("PrefetchSiteConfiguration.xml"));
            Files.write(config.resolve("PrefetchCategoryConfiguration.xml"), ("<prefetchCategoryConfiguration " + categories
                    + "</prefetchCategoryConfiguration>").getBytes(StandardCharsets.UTF_8));
            // The task reads its configuration when it is built, so the property has to be set
            // before task() is called. The finally block restores it for later tests.
            System.setProperty("DICOM_CONFIG_DIR", config.toString());
            try {
                task(ICN, "70450", "660", Instant.now(), FACILITIES);
                fail(categories);
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("PrefetchCategoryConfiguration is invalid"));
            } finally {
                System.setProperty("DICOM_CONFIG_DIR", TestServer.CONFIG.getPath());
            }
        }
    }

    @Test
    public void unreachableVixHostFailsTheDeviceAndTheTaskEndsOnce() throws Exception {
        PrefetchTask task = task(ICN, "71045", "662", Instant.now(), FACILITIES);
        // Field 11 of the first failure row names the unreachable host and the device.
        String failure = run(task).stream().filter(f -> f[4].startsWith("Failure ")).findFirst().get()[11];
        assertTrue(failure, failure.contains("vix662.unreachable.invalid") && failure.contains("device PREFETCH2"));
        assertEquals(0, task.getTotalStudiesPrefetched());
    }

    @Test
    public void studyMissedByTheFirstFindIsMovedOnTheRetry() throws Exception {
        // Site 663 answers after the find's time limit: the first C-FIND misses its study.
        List<String[]> log = run(task(TestServer.SLOW_ICN, "71045", "660", Instant.now(), "663"));
        // Two patient C-FINDs toward site 663 show that the find was retried after the first one
        // came back without the study.
        assertEquals(2, log.stream().filter(f -> f[4].equals("Patient C-FIND: VIX_PREFETCH <- 663")).count());
        // One C-STORE means the study moved only once across both attempts.
        assertEquals(1, log.stream().filter(f -> f[4].equals("C-STORE: PREFETCH1 <- 663")).count());
    }
}
