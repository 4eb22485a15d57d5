/*
 * Drives MoveRetryProcessor, which sends a study or instance key from a site to a destination
 * device. Each test builds a processor and calls cacheFilesLocally and then storeFiles. It then
 * checks the device folder, the complete flag, the status and the transaction log. One test runs a
 * VaCStoreTask on its own thread with a processor as its listener, and another checks that the
 * constructor rejects a bad calling address or UID.
 */
package gov.va.med.imaging.study.dicom.qr.query.move;

import static gov.va.med.imaging.study.dicom.TestServer.CT_HEAD;
import static gov.va.med.imaging.study.dicom.TestServer.ICN;
import static gov.va.med.imaging.study.dicom.TestServer.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DDS.DicomInstanceInfo;
import com.lbs.DSS.StoreClient;
import com.lbs.DSS.StoreJobDescription;

import gov.va.med.imaging.exchange.business.dicom.exceptions.ImagingDicomException;
import gov.va.med.imaging.study.dicom.TestServer;
import gov.va.med.imaging.study.dicom.qr.lbs.Dpod;
import gov.va.med.imaging.study.dicom.qr.lbs.VaCStoreTask;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoveRetryProcessorTest {
    /**
     * Context ids handed to the processor along with the CT head study key.
     */
    private static final String CT_HEAD_CONTEXT = "RPT^CPRS^1001^RA^1";
    private static final String CT_HEAD_IMAGE = CT_HEAD + ".1.1";
    private static final String VISTA_REPORT = "1.2.840.113754.1.660.22924.061025101.1";
    private static final String CERNER_REPORT = "1.2.840.113754.1.200.22924.7001.1";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    private static MoveRetryProcessor retry(String destination, String uid, String contextId, String site)
            throws ImagingDicomException {
        return new MoveRetryProcessor(destination, uid, ICN, contextId, site, "VAQR", "MODALITY1", "127.0.0.1", true);
    }

    /** The device's file of this instance, deleted so that the test sees only what it sends. */
    private static File received(String device, String sopUid) {
        File file = new File(device(device), sopUid + ".dcm");
        // The file may not exist yet, so the result of delete is ignored; only a file written
        // afterwards counts.
        file.delete();
        return file;
    }

    private static void send(MoveRetryProcessor retry) throws ImagingDicomException {
        // Files are cached before they are stored; storeFiles sends what the cache step fetched.
        retry.cacheFilesLocally();
        retry.storeFiles();
    }

    @Test
    public void retryOfAVistaStudySendsItsImagesAndReportToTheDevice() throws Exception {
        File image1 = received("RETRY1", CT_HEAD_IMAGE);
        File image2 = received("RETRY1", CT_HEAD + ".1.2");
        File report = received("RETRY1", VISTA_REPORT);
        MoveRetryProcessor retry = retry("RETRY1", CT_HEAD, CT_HEAD_CONTEXT, "660");
        assertFalse(retry.isComplete());
        // Counting rows first lets the test read exactly the first row written by this send.
        int line = TestServer.transactionLog().size();
        send(retry);
        assertTrue(retry.isComplete());
        assertEquals("Success", retry.getStatus());
        // The last instance sent writes the move's row: two images and the report.
        String[] entry = TestServer.transactionLog().get(line).split("\t", -1);
        assertEquals(Arrays.asList("C-MOVE", "C-STORE: RETRY1 <- 660", "3", "200"),
                Arrays.asList(entry[3], entry[4], entry[6], entry[8]));
        assertEquals(CT_HEAD, TestServer.read(image1).getElementStringValue(DCM.E_STUDY_INSTANCE_UID));
        assertTrue(image2.isFile());
        assertEquals("SR", TestServer.read(report).getElementStringValue(DCM.E_MODALITY));

        // BLOCKER blocks CR for VistA studies: nothing of the chest study is left, and no report.
        MoveRetryProcessor empty = new MoveRetryProcessor("RETRY1", TestServer.CHEST_660, ICN, "RPT^CPRS^1002^RA^1", "660",
                "VAQR", "BLOCKER", "127.0.0.1", true);
        // Nothing is left to send, yet the status is still Success.
        send(empty);
        assertEquals("Success", empty.getStatus());
    }

    @Test
    public void cernerKeySendsThePdfReportAndAFailedStoreEndsInFailure() throws Exception {
        File image = received("STORE2", "2.16.840.1.113883.3.13.7001.1.1");
        File report = received("STORE2", CERNER_REPORT);
        MoveRetryProcessor cerner = retry("STORE2", TestServer.CERNER_CT, "CRNR7001", "200CRNR");
        send(cerner);
        assertEquals("Success", cerner.getStatus());
        assertTrue(image.isFile());
        assertEquals(TestServer.CERNER_CT, TestServer.read(report).getElementStringValue(DCM.E_STUDY_INSTANCE_UID));

        // An image key of the VistA study, sent to a device on a host that refuses the store.
        MoveRetryProcessor refused = retry("REMOTE", CT_HEAD_IMAGE, CT_HEAD_CONTEXT, "660");
        // Even when the store is refused, the processor still ends as complete, with a Failure
        // status.
        send(refused);
        assertTrue(refused.isComplete());
        assertEquals("Failure", refused.getStatus());
    }

    @Test
    public void vaCStoreTaskSubmitsTheJobOnAnotherThread() throws Exception {
        File received = received("STORE2", CT_HEAD_IMAGE);
        // loadObject finds the registered retry by the instance's key and destination.
        MoveRetryProcessor listener = retry("STORE2", CT_HEAD_IMAGE, CT_HEAD_CONTEXT, "660");
        // persistentId is overridden to point at a stored image file, so the store job reads its
        // pixels from the test data.
        Dpod instance = new Dpod(CT_HEAD, "STORE2", CT_HEAD + ".1", CT_HEAD_IMAGE, CT_HEAD_IMAGE) {
            @Override
            public String persistentId() {
                return new File(TestServer.DATA, "images/660/1011.dcm").getPath();
            }
        };
        StoreJobDescription job = new StoreJobDescription();
        job.sessionSettings(new DicomSessionSettings());
        job.calledAETitle("STORE2");
        job.callingAETitle("VAQR");
        job.addInstance(new DicomInstanceInfo(instance));

        Thread thread = new Thread(new VaCStoreTask(new StoreClient(), job, listener));
        thread.start();
        // Waits at most 10 s for the thread. If the store has not finished by then, the completion
        // check that follows fails.
        thread.join(10000);
        assertTrue(listener.isComplete());
        assertEquals("Success", listener.getStatus());
        assertEquals(CT_HEAD_IMAGE, TestServer.read(received).getElementStringValue(DCM.E_SOPINSTANCE_UID));
    }

    @Test
    public void unconfiguredCallingDeviceOrUnknownUidIsRejected() {
        assertThrows(ImagingDicomException.class, () -> new MoveRetryProcessor("RETRY1", CT_HEAD, ICN,
                CT_HEAD_CONTEXT, "660", "VAQR", "MODALITY1", "127.0.0.2", true));
        assertThrows(ImagingDicomException.class, () -> retry("RETRY1", "9.9.9.9", CT_HEAD_CONTEXT, "660"));
    }
}
