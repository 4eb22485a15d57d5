/*
 * Builds DicomQuery objects directly from a C-FIND dataset, with no network traffic. The tests
 * check which filled UID becomes the query key and its level, and how a study date or date range
 * becomes from and to dates.
 */
package gov.va.med.imaging.study.dicom.qr.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.AssociationInfo;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DimseMessage;

import gov.va.med.imaging.study.dicom.TestServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class DicomQueryTest {

    private static DicomQuery query(String level, Object... tagsAndValues) throws Exception {
        // The association names MODALITY1 as the caller of VAQR on localhost; the dataset is
        // wrapped in a DimseMessage the way a received request would be.
        return new DicomQuery(new AssociationAcceptor(new AssociationInfo("MODALITY1", "VAQR", "127.0.0.1", "localhost")),
                new DimseMessage(0, TestServer.query(level, tagsAndValues)), 0);
    }

    @Test
    public void keyIsTheMostSpecificFilledUidAndWildcardsDoNotCount() throws Exception {
        DicomQuery image = query("IMAGE", DCM.E_PATIENT_ID, "P", DCM.E_STUDY_INSTANCE_UID, "1.1",
                DCM.E_SERIES_INSTANCE_UID, "1.1.1", DCM.E_SOPINSTANCE_UID, "1.1.1.1");
        assertEquals(DicomQuery.HierarchyLevel.IMAGE, image.getQueryKeyType());
        assertEquals("1.1.1.1", image.getQueryKey());
        DicomQuery series = query("IMAGE", DCM.E_STUDY_INSTANCE_UID, "1.1", DCM.E_SERIES_INSTANCE_UID, "1.1.1",
                DCM.E_SOPINSTANCE_UID, "*");
        assertEquals(DicomQuery.HierarchyLevel.SERIES, series.getQueryKeyType());
        assertEquals(DicomQuery.HierarchyLevel.IMAGE, series.getQueryLevel());
        // An empty study UID does not count, so the key falls back to the patient ID.
        DicomQuery patient = query("STUDY", DCM.E_PATIENT_ID, "P", DCM.E_STUDY_INSTANCE_UID, "");
        assertEquals(DicomQuery.HierarchyLevel.PATIENT, patient.getQueryKeyType());
        assertEquals("P", patient.getQueryKey());
        // A wildcard patient ID leaves no usable key at all, so the key type is null.
        assertNull(query("STUDY", DCM.E_PATIENT_ID, "DOE*").getQueryKeyType());
    }

    @Test
    public void studyDateRangeEndsAreDaysAndOpenEndsUnbounded() throws Exception {
        // Parsed in the default time zone, so "day" is midnight of 2024-03-01.
        Date day = new SimpleDateFormat("yyyyMMdd").parse("20240301");
        DicomQuery single = query("STUDY", DCM.E_STUDY_DATE, "20240301");
        assertEquals(day, single.getFromDate());
        assertEquals(day, single.getToDate());
        DicomQuery open = query("STUDY", DCM.E_STUDY_DATE, "20240301-");
        assertEquals(day, open.getFromDate());
        // An open upper end becomes Long.MAX_VALUE ms, and a query with no study date gets a from
        // date of Long.MIN_VALUE.
        assertEquals(Long.MAX_VALUE, open.getToDate().getTime());
        assertEquals(Long.MIN_VALUE, query("STUDY").getFromDate().getTime());
    }
}
