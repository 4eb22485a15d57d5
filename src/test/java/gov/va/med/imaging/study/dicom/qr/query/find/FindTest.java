/*
 * Sends C-FIND requests through TestServer.find as the configured calling AEs MODALITY1, BLOCKER
 * and CTONLY, then checks the returned study, series and image UIDs and attributes. Patient-level
 * queries carry empty return keys for the study UID, modalities and instance count, so the
 * responses fill them in. One patient find is sent before any test runs. The tests also cover
 * unknown keys, per-device filters, study date ranges and a site that answers late.
 */
package gov.va.med.imaging.study.dicom.qr.query.find;

import static gov.va.med.imaging.study.dicom.TestServer.CERNER_CT;
import static gov.va.med.imaging.study.dicom.TestServer.CHEST_660;
import static gov.va.med.imaging.study.dicom.TestServer.CHEST_661;
import static gov.va.med.imaging.study.dicom.TestServer.CT_HEAD;
import static gov.va.med.imaging.study.dicom.TestServer.DOD_CT;
import static gov.va.med.imaging.study.dicom.TestServer.ICN;
import static gov.va.med.imaging.study.dicom.TestServer.MR_P34;
import static gov.va.med.imaging.study.dicom.TestServer.find;
import static gov.va.med.imaging.study.dicom.TestServer.query;
import static gov.va.med.imaging.study.dicom.TestServer.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DimseMessage;

import gov.va.med.imaging.study.dicom.TestServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class FindTest {
    private static final String CT_HEAD_SERIES = CT_HEAD + ".1";
    /**
     * The UID of the CT head study's report series, which also appears as the report instance UID
     * of the move tests.
     */
    private static final String CT_HEAD_REPORT_SERIES = "1.2.840.113754.1.660.22924.061025101";

    @BeforeClass
    public static void mapPatientStudies() throws Exception {
        patientFind("MODALITY1", ICN);
    }

    private static List<DimseMessage> patientFind(String callingAe, String patientId, Object... more) throws Exception {
        Object[] keys = Arrays.copyOf(new Object[]{DCM.E_PATIENT_ID, patientId, DCM.E_STUDY_INSTANCE_UID, "",
                DCM.E_MODALITIES_IN_STUDY, "", DCM.E_NUMBER_STUDY_REL_INSTANCES, ""}, 8 + more.length);
        System.arraycopy(more, 0, keys, 8, more.length);
        return find(callingAe, query("STUDY", keys));
    }

    private static Set<String> studyUids(List<DimseMessage> responses) {
        return new HashSet<>(values(responses, DCM.E_STUDY_INSTANCE_UID));
    }

    private static DicomDataSet response(List<DimseMessage> responses, String studyUid) {
        for (DimseMessage response : responses) {
            // 0xFF00 is the pending status that carries each match; the final response has status
            // 0 and is skipped.
            if (response.status() == 0xFF00 && studyUid.equals(response.data().getElementStringValue(DCM.E_STUDY_INSTANCE_UID))) {
                return response.data();
            }
        }
        throw new AssertionError("no response for " + studyUid);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void patientKeyFindsTheStudiesOfEveryTreatingFacility() throws Exception {
        List<DimseMessage> byIcn = patientFind("MODALITY1", ICN);
        assertEquals(set(CT_HEAD, CHEST_660, MR_P34, CHEST_661, DOD_CT, CERNER_CT), studyUids(byIcn));
        // The last response is the final success status, which carries no match.
        assertEquals(0, byIcn.get(byIcn.size() - 1).status());
        // Searching by the DSSN must find the same studies as searching by the ICN.
        assertEquals(studyUids(byIcn), studyUids(patientFind("MODALITY1", TestServer.DSSN)));

        DicomDataSet ctHead = response(byIcn, CT_HEAD);
        assertEquals("SLC- CT HEAD W/O CONTRAST", ctHead.getElementStringValue(DCM.E_STUDY_DESCRIPTION));
        assertEquals(set("CT", "SR"), set(ctHead.getElementStringValue(DCM.E_MODALITIES_IN_STUDY).split(" ")));
        // Three instances: the two CT images and the report, matching the IMAGE-level find below.
        assertEquals("3", ctHead.getElementStringValue(DCM.E_NUMBER_STUDY_REL_INSTANCES));
        // The response gives the DSSN as the patient ID, even though the query used the ICN.
        assertEquals(TestServer.DSSN, ctHead.getElementStringValue(DCM.E_PATIENT_ID));
        assertEquals("19500101", ctHead.getElementStringValue(DCM.E_PATIENTS_BIRTH_DATE));
        DicomDataSet dod = response(byIcn, DOD_CT);
        assertEquals("CT", dod.getElementStringValue(DCM.E_MODALITIES_IN_STUDY));
        assertEquals("1", dod.getElementStringValue(DCM.E_NUMBER_STUDY_REL_INSTANCES));
        // "CR, RAD DX": each value is trimmed before its "RAD " prefix is cut.
        assertEquals(set("CR", "DX", "SR"),
                set(response(byIcn, CHEST_661).getElementStringValue(DCM.E_MODALITIES_IN_STUDY).split(" ")));

        // The transaction log keeps a row for the patient find of MODALITY1 with a 200 field.
        assertTrue(TestServer.transactionLog().stream().anyMatch(
                line -> line.contains("Patient C-FIND: MODALITY1") && line.contains("\t200\t")));
    }

    @Test
    public void studyKeyAnswersAtStudySeriesAndImageLevel() throws Exception {
        assertEquals(set(CT_HEAD), studyUids(find("MODALITY1", query("STUDY", DCM.E_STUDY_INSTANCE_UID, CT_HEAD))));
        List<DimseMessage> series = find("MODALITY1", query("SERIES", DCM.E_STUDY_INSTANCE_UID, CT_HEAD,
                DCM.E_SERIES_INSTANCE_UID, ""));
        // The study has two series: the images and the report.
        assertEquals(set(CT_HEAD_SERIES, CT_HEAD_REPORT_SERIES), new HashSet<>(values(series, DCM.E_SERIES_INSTANCE_UID)));
        List<DimseMessage> images = find("MODALITY1", query("IMAGE", DCM.E_STUDY_INSTANCE_UID, CT_HEAD));
        assertEquals(set(CT_HEAD_SERIES + ".1", CT_HEAD_SERIES + ".2", CT_HEAD_REPORT_SERIES + ".1"),
                new HashSet<>(values(images, DCM.E_SOPINSTANCE_UID)));
        // No report for a device whose buildReport is NONE.
        assertEquals(Arrays.asList(CT_HEAD_SERIES), values(find("BLOCKER", query("SERIES", DCM.E_STUDY_INSTANCE_UID, CT_HEAD)),
                DCM.E_SERIES_INSTANCE_UID));
    }

    @Test
    public void seriesAndImageKeysAnswerTheirOwnSeriesAndImage() throws Exception {
        assertEquals(Arrays.asList(CT_HEAD_SERIES), values(find("MODALITY1", query("SERIES",
                DCM.E_SERIES_INSTANCE_UID, CT_HEAD_SERIES)), DCM.E_SERIES_INSTANCE_UID));
        assertEquals(2, values(find("MODALITY1", query("IMAGE", DCM.E_SERIES_INSTANCE_UID, CT_HEAD_SERIES)),
                DCM.E_SOPINSTANCE_UID).size());
        assertEquals(Arrays.asList(CT_HEAD_SERIES + ".2"), values(find("MODALITY1", query("IMAGE",
                DCM.E_SOPINSTANCE_UID, CT_HEAD_SERIES + ".2")), DCM.E_SOPINSTANCE_UID));
    }

    @Test
    public void unknownUidOrPatientFailsTheFind() throws Exception {
        for (DicomDataSet query : new DicomDataSet[]{query("STUDY", DCM.E_STUDY_INSTANCE_UID, "9.9.9.9"),
                query("STUDY", DCM.E_PATIENT_ID, "NO-SUCH-PATIENT")}) {
            List<DimseMessage> responses = find("MODALITY1", query);
            // Each unknown key yields a single error response and no matches.
            assertEquals(1, responses.size());
            assertTrue(responses.get(0).isError());
            assertTrue(responses.get(0).errorComment().contains("Could not understand DicomQuery"));
        }
    }

    @Test
    public void blacklistsBlockListsAndCategoryFilterNarrowTheStudies() throws Exception {
        // BLOCKER: site 661 blacklisted, CR blocked for VA studies, no report modality.
        List<DimseMessage> blocked = patientFind("BLOCKER", ICN);
        // For BLOCKER, both chest studies drop out, and CT_HEAD loses its SR modality.
        assertEquals(set(CT_HEAD, MR_P34, DOD_CT, CERNER_CT), studyUids(blocked));
        assertEquals("CT", response(blocked, CT_HEAD).getElementStringValue(DCM.E_MODALITIES_IN_STUDY));
        // CTONLY: category filter CTCAT allows CT only.
        assertEquals(set(CT_HEAD, DOD_CT, CERNER_CT), studyUids(patientFind("CTONLY", ICN)));
        // A modality key of MR leaves only the MR study.
        assertEquals(set(MR_P34), studyUids(find("MODALITY1", query("STUDY", DCM.E_PATIENT_ID, ICN,
                DCM.E_MODALITIES_IN_STUDY, "MR"))));
    }

    @Test
    public void studyDateRangeHasOneDayOfMargin() throws Exception {
        // The 661 chest study was taken 2023-01-15 08:00.
        assertTrue(studyUids(patientFind("MODALITY1", ICN, DCM.E_STUDY_DATE, "20230116-")).contains(CHEST_661));
        assertFalse(studyUids(patientFind("MODALITY1", ICN, DCM.E_STUDY_DATE, "20230117-")).contains(CHEST_661));
        // An upper bound of the 15th includes the study taken at 08:00 that day, while the 14th
        // leaves nothing.
        assertEquals(set(CHEST_661), studyUids(patientFind("MODALITY1", ICN, DCM.E_STUDY_DATE, "-20230115")));
        assertEquals(set(), studyUids(patientFind("MODALITY1", ICN, DCM.E_STUDY_DATE, "-20230114")));
    }

    @Test
    public void siteAnsweringAfterTheTimeLimitIsReadyForTheNextFind() throws Exception {
        // The first find returns nothing, and the log records a 400 row naming the delayed site
        // 663.
        assertTrue(studyUids(patientFind("MODALITY1", TestServer.SLOW_ICN)).isEmpty());
        assertTrue(TestServer.transactionLog().stream().anyMatch(
                line -> line.contains(TestServer.SLOW_ICN) && line.contains("\t400\t") && line.contains("Delayed site responses from 663")));
        // Waits for the late answer to arrive, so the next find returns that site's study.
        Thread.sleep(1500);
        assertEquals(set("1.2.840.113754.1.663.2001"), studyUids(patientFind("MODALITY1", TestServer.SLOW_ICN)));
    }
}
