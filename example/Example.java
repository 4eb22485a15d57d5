/*
 * Runs one whole round trip in a single process. System properties point the server at its config,
 * sample data and cache folder, then the server starts and a requester plays the device. The
 * requester echoes, finds the patient's studies, moves the first study found to the destination AE
 * and lists the files that arrived, then releases. One prefetch task then runs and is waited for,
 * and only after every request is done is the server stopped and the image service shut down.
 */
import com.lbs.DCS.AssociationRequester;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DimseMessage;
import com.lbs.DSS.StorageDevice;

import gov.va.med.imaging.study.dicom.prefetch.PrefetchService;
import gov.va.med.imaging.study.dicom.prefetch.PrefetchTask;
import gov.va.med.imaging.study.dicom.qr.data.image.ImageService;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.vista.LocalVistaDataSource;
import gov.va.med.imaging.study.dicom.qr.lbs.VaDicomServer;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the host's part and a device's. Starts the server on the sample data, sends a
 * C-ECHO, a patient C-FIND and a C-MOVE of the first study found, runs one prefetch task, prints
 * what came back, then stops the server.
 * Arguments: [patient ID (ICN or DSSN)] [move destination AE].
 */
public class Example {

    /**
     * With no arguments the defaults are used; a first argument replaces the patient ID and a
     * second replaces the move destination.
     */
    public static void main(String[] args) throws Exception {
        String patientId = args.length > 0 ? args[0] : "1008675309V123456";
        String destination = args.length > 1 ? args[1] : "STORE1";
        // Each setting keeps a value given with -D and falls back to the default only when none
        // was given. They are set before the server starts, and later code reads them back, such
        // as the transaction log path below.
        System.setProperty("DICOM_CONFIG_DIR", System.getProperty("DICOM_CONFIG_DIR", "config"));
        System.setProperty("DICOM_DATA_DIR", System.getProperty("DICOM_DATA_DIR", "example/data"));
        System.setProperty("DICOM_CACHE_DIR", System.getProperty("DICOM_CACHE_DIR", "target/example-cache"));

        System.out.println(VaDicomServer.start());
        // Host, called AE and calling AE, the same order PrefetchQrScu uses.
        AssociationRequester device = new AssociationRequester("localhost", "VAQR", "MODALITY1");
        // Goes through the retry loop rather than straight to cEcho, because the server may still
        // be starting.
        connect(device);
        System.out.println("C-ECHO status: " + device.cEcho());

        DicomDataSet query = new DicomDataSet();
        query.insert(DCM.E_QUERYRETRIEVE_LEVEL, "STUDY");
        query.insert(DCM.E_PATIENT_ID, patientId);
        // The empty study UID asks the server to return each match's UID.
        query.insert(DCM.E_STUDY_INSTANCE_UID, "");
        List<DimseMessage> found = device.cFind(query);
        String studyUid = null;
        for (DimseMessage response : found) {
            DicomDataSet study = response.data();
            // Only pending responses carry a match; the last response ends the find, and its
            // status is just printed.
            if (study == null || response.status() != 0xFF00) {
                System.out.printf("C-FIND final status 0x%04X%n", response.status());
                continue;
            }
            // Keeps the first match's UID for the move; later matches are only printed.
            studyUid = studyUid == null ? study.getElementStringValue(DCM.E_STUDY_INSTANCE_UID) : studyUid;
            System.out.printf("Study %s %s [%s] %s instances %s%n", study.getElementStringValue(DCM.E_STUDY_INSTANCE_UID),
                    study.getElementStringValue(DCM.E_STUDY_DATE), study.getElementStringValue(DCM.E_STUDY_DESCRIPTION),
                    study.getElementStringValue(DCM.E_MODALITIES_IN_STUDY),
                    study.getElementStringValue(DCM.E_NUMBER_STUDY_REL_INSTANCES));
        }

        if (studyUid != null) {
            DicomDataSet move = new DicomDataSet();
            move.insert(DCM.E_QUERYRETRIEVE_LEVEL, "STUDY");
            move.insert(DCM.E_STUDY_INSTANCE_UID, studyUid);
            DimseMessage moved = device.cMove(move, destination);
            File folder = StorageDevice.folder(destination);
            System.out.printf("C-MOVE of %s to %s status 0x%04X completed %d failed %d%n", studyUid, destination,
                    moved.status(), moved.completedSubOperations(), moved.failedSubOperations());
            // If the folder does not exist, folder.list() gives null and this prints "null".
            System.out.println("Received files in " + folder.getAbsolutePath() + ": " + Arrays.toString(folder.list()));
        }
        device.release();

        PatientInfo patient = LocalVistaDataSource.getPatientInfo(patientId, true);
        PrefetchTask task = new PrefetchTask(patient.getIcn(), "70450", "660", Instant.now(),
                new ArrayList<>(patient.getMtfList()), "example-prefetch");
        // get() blocks until the task ends, so the counts printed next are final. A task that
        // throws makes get throw, which ends main before the server is stopped.
        PrefetchService.submit(task).get();
        System.out.println("Prefetch for CPT 70450 at site 660: " + task.getTotalStudiesPrefetched()
                + " studies sent [" + task.getStatusMessage() + "], files in "
                + StorageDevice.folder("PREFETCH1").getAbsolutePath());
        System.out.println("Transaction log: " + new File(System.getProperty("DICOM_DATA_DIR"), "transaction.log").getAbsolutePath());

        System.out.println(VaDicomServer.stop());
        ImageService.shutDown();
    }

    /**
     * The server thread sets up before it serves: try until it answers.
     */
    private static void connect(AssociationRequester device) throws Exception {
        // Attempts 0 through 100 each try to connect, with a 100 ms sleep between them: 101 tries
        // over about 10 seconds before the last failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                device.connect();
                return;
            } catch (DCSException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
