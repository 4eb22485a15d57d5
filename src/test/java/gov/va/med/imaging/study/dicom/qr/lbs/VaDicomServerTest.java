/*
 * Starts and stops the VA DICOM server through VaDicomServer and checks the toolkit state through
 * AssociationManager and AppControl. It also shows that a missing toolkit properties file still
 * lets start() report success but leaves nothing running.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lbs.APC.AppControl;
import com.lbs.DCS.AssociationManager;
import com.lbs.DCS.AssociationRequester;

import gov.va.med.imaging.study.dicom.TestServer;

import java.io.File;

import org.junit.Test;

public class VaDicomServerTest {

    private static void waitUntilStopped() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all. On timeout it returns quietly, so the
        // assertions that follow report the failure.
        for (int i = 0; i < 200 && AssociationManager.running() != null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startsAnswersEchoAndStops() throws Exception {
        AssociationRequester device = TestServer.connect("MODALITY1");
        assertEquals(0, device.cEcho());
        device.release();
        // A second start is refused with a message instead of starting again.
        assertEquals("VA Dicom Server is already started !!!", VaDicomServer.start());

        assertEquals("VA DICOM Server stopped", VaDicomServer.stop());
        waitUntilStopped();
        assertNull(AssociationManager.running());
        assertFalse(AppControl.isInitialized());
        // A second stop finds AppControl uninitialized and says so.
        assertEquals("AppControl is not initialized. Not started yet!", VaDicomServer.stop());
    }

    @Test
    public void missingToolkitConfigurationLeavesTheServerStopped() throws Exception {
        TestServer.start();
        VaDicomServer.stop();
        waitUntilStopped();
        File config = new File(TestServer.CONFIG, "DicomScpConfig.properties");
        File moved = new File(TestServer.CONFIG, "DicomScpConfig.moved");
        // Without the properties file, start() still answers "started", but after half a second no
        // association manager or AppControl is up.
        config.renameTo(moved);
        try {
            assertEquals("VA DICOM Server started", VaDicomServer.start());
            Thread.sleep(500);
            assertNull(AssociationManager.running());
            assertFalse(AppControl.isInitialized());
        } finally {
            // Restoring the file in finally keeps the later TestServer.start() and other tests
            // working.
            moved.renameTo(config);
        }
        TestServer.start();
        assertEquals(0, TestServer.connect("MODALITY1").cEcho());
    }
}
