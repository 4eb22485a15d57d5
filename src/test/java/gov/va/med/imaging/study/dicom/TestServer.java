/*
 * Prepares an isolated copy of the shipped configuration and sample data once, when the class
 * loads, and offers static helpers that start the server and act as a DICOM client against it. The
 * static initializer copies the folders into a new temporary directory, patches the copies with
 * string insertions and replacements, and builds a study file for the slow patient. Only then does
 * it point the server's three directory properties at the copies. start returns at once when the
 * server is already running; connect, find and move each open their own association and release
 * it.
 */
package gov.va.med.imaging.study.dicom;

import com.lbs.DCS.AssociationManager;
import com.lbs.DCS.AssociationRequester;
import com.lbs.DCS.AttributeTag;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomFileInput;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DCS.DimseMessage;

import gov.va.med.imaging.study.dicom.qr.lbs.VaDicomServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The server as the start runs it, on copies of the shipped configuration and sample data in a
 * temporary folder, with what the tests add: devices, calling AEs, a short site time limit, a
 * slow site 663 for a second patient and a prefetch site 664 whose device names an undefined group.
 */
public final class TestServer {
    /**
     * ICN, DSSN, and the study UIDs below are fixed values the tests query and check against.
     */
    public static final String ICN = "1008675309V123456";
    public static final String DSSN = "666123456";
    /**
     * This patient is added below only at site 663.
     */
    public static final String SLOW_ICN = "1012345678V654321";
    public static final String CT_HEAD = "1.2.840.113754.1.660.1001";
    public static final String CHEST_660 = "1.2.840.113754.1.660.1002";
    public static final String MR_P34 = "1.2.840.113754.1.660.1003";
    public static final String CHEST_661 = "1.2.840.113754.1.661.2001";
    public static final String DOD_CT = "2.16.840.1.113883.3.42.5001";
    public static final String CERNER_CT = "2.16.840.1.113883.3.13.7001";
    public static final File CONFIG;
    public static final File DATA;
    public static final File CACHE;

    static {
        try {
            // A fresh temporary root means the copy targets do not exist yet, which Files.copy
            // requires.
            Path root = Files.createTempDirectory("dicom-qr-test");
            CONFIG = copy(Paths.get("config"), root.resolve("config"));
            DATA = copy(Paths.get("example", "data"), root.resolve("data"));
            CACHE = root.resolve("cache").toFile();
            // An empty closing tag makes append write at the end of the properties file.
            append(CONFIG, "DicomScpConfig.properties", "",
                    "ae.RETRY1=localhost\nae.STORE2=localhost\nae.REMOTE=pacs.far.away\n");
            // String.replace changes nothing when the exact attribute text is absent, so this edit
            // depends on the shipped file's wording.
            edit(CONFIG, "ScpConfiguration.xml", "siteFetchTimeLimit=\"10\"", "siteFetchTimeLimit=\"2\"");
            // BLOCKER carries a modality block list and a blocked site code. CTONLY points at the
            // CTCAT category, which the next insertion defines.
            append(CONFIG, "ScpConfiguration.xml", "</scpConfiguration>",
                    "<callingAe aeTitle=\"BLOCKER\" callingAeIp=\"127.0.0.1\" buildReport=\"NONE\" studyQueryFilter=\"\">"
                    + "<modalityBlockList dataSource=\"VISTA\"><modality>CR</modality></modalityBlockList>"
                    + "<blockedSiteCode>661</blockedSiteCode></callingAe>"
                    + "<callingAe aeTitle=\"CTONLY\" callingAeIp=\"127.0.0.1\" buildReport=\"SC\" studyQueryFilter=\"CTCAT\"/>");
            append(CONFIG, "DicomCategoryFilterConfiguration.xml", "</dicomCategoryFilterConfiguration>",
                    "<category name=\"CTCAT\"><value>CT</value></category>");
            append(CONFIG, "PrefetchSiteConfiguration.xml", "</prefetchSiteConfiguration>", "<site siteCode=\"664\" vixRouted=\"false\" "
                    + "vixCalledAe=\"VAQR\"><device destinationTitle=\"PREFETCH1\"><group>SPINE</group></device></site>");
            append(DATA, "sites.xml", "</sites>", "<site code=\"663\" abbr=\"SLO\" vixHost=\"localhost\" delayMillis=\"3000\"/>");
            append(DATA, "patients.xml", "</patients>", "<patient icn=\"" + SLOW_ICN + "\" dob=\"19600202\" sex=\"F\">"
                    + "<site>663</site></patient>");
            // Every "661" and every copy of ICN in the text is replaced, UIDs included. For
            // example, CHEST_661 becomes 1.2.840.113754.1.663.2001 in the slow patient's file.
            String slowStudy = new String(Files.readAllBytes(DATA.toPath().resolve("studies/661/" + ICN + ".xml")),
                    StandardCharsets.UTF_8).replace("661", "663").replace(ICN, SLOW_ICN);
            Files.createDirectories(DATA.toPath().resolve("studies/663"));
            Files.write(DATA.toPath().resolve("studies/663/" + SLOW_ICN + ".xml"), slowStudy.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions. An I/O failure therefore
            // surfaces as a class initialization error in the first test that touches this class.
            throw new UncheckedIOException(e);
        }
        // The properties are set only after every file is in place, and they must be set before
        // start so the server reads the copies.
        System.setProperty("DICOM_CONFIG_DIR", CONFIG.getPath());
        System.setProperty("DICOM_DATA_DIR", DATA.getPath());
        System.setProperty("DICOM_CACHE_DIR", CACHE.getPath());
    }

    private TestServer() {
    }

    private static File copy(Path from, Path to) throws IOException {
        // Files.walk yields each directory before its contents. Copying a directory makes an empty
        // one, so every file's parent folder already exists when the file is copied.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.collect(Collectors.toList())) {
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
        return to.toFile();
    }

    private static void edit(File folder, String file, String from, String to) throws IOException {
        Path path = folder.toPath().resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Replaces every occurrence of the text and rewrites the whole file as UTF-8.
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts the text before the closing tag (at the end when the tag is empty).
     */
    private static void append(File folder, String file, String closingTag, String text) throws IOException {
        if (closingTag.isEmpty()) {
            Files.write(folder.toPath().resolve(file), text.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        } else {
            edit(folder, file, closingTag, text + closingTag);
        }
    }

    /**
     * Starts the server unless it is serving, and waits until it serves.
     */
    public static synchronized void start() throws InterruptedException {
        // A non-null running manager is taken to mean the server is already serving, so repeated
        // calls do not start it twice.
        if (AssociationManager.running() != null) {
            return;
        }
        VaDicomServer.start();
        // Polls up to 200 times at 50 ms, about 10 seconds. After that it returns without error
        // even if the server never came up.
        for (int i = 0; i < 200 && AssociationManager.running() == null; i++) {
            Thread.sleep(50);
        }
    }

    public static AssociationRequester connect(String callingAe) throws Exception {
        start();
        // Every association targets "VAQR" on localhost, with the test's chosen calling AE title.
        AssociationRequester requester = new AssociationRequester("localhost", "VAQR", callingAe);
        requester.connect();
        return requester;
    }

    /**
     * A query data set: the level, then tag and value pairs.
     */
    public static DicomDataSet query(String level, Object... tagsAndValues) throws Exception {
        DicomDataSet query = new DicomDataSet();
        query.insert(DCM.E_QUERYRETRIEVE_LEVEL, level);
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException. A
        // tag that is not an AttributeTag, or a value that is not a String, throws
        // ClassCastException.
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            query.insert((AttributeTag) tagsAndValues[i], (String) tagsAndValues[i + 1]);
        }
        return query;
    }

    /**
     * The responses of one C-FIND: the pending ones, then the final one.
     */
    public static List<DimseMessage> find(String callingAe, DicomDataSet query) throws Exception {
        AssociationRequester requester = connect(callingAe);
        try {
            return requester.cFind(query);
        } finally {
            requester.release();
        }
    }

    /**
     * The pending responses' values of one tag.
     */
    public static List<String> values(List<DimseMessage> responses, AttributeTag tag) {
        List<String> values = new ArrayList<>();
        for (DimseMessage response : responses) {
            // Only responses with this status are collected; the final response, which has a
            // different status, is skipped.
            if (response.status() == 0xFF00) {
                values.add(response.data().getElementStringValue(tag));
            }
        }
        return values;
    }

    public static DimseMessage move(String callingAe, DicomDataSet query, String destination) throws Exception {
        AssociationRequester requester = connect(callingAe);
        try {
            return requester.cMove(query, destination);
        } finally {
            requester.release();
        }
    }

    public static File device(String aeTitle) {
        // The folder under the copied data where files sent to that destination AE are expected.
        return new File(DATA, "devices/" + aeTitle);
    }

    public static DicomDataSet read(File file) throws Exception {
        DicomFileInput input = new DicomFileInput(file.getPath(), new DicomSessionSettings());
        // Pixel data is read as well, so tests can compare image content and not only the header.
        input.setReadPixelData(true);
        input.open();
        DicomDataSet dataSet = input.readDataSet();
        input.close();
        return dataSet;
    }

    public static List<String> transactionLog() throws IOException {
        Path log = DATA.toPath().resolve("transaction.log");
        // A missing log file gives an empty list rather than an exception.
        return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<>();
    }
}
