/*
 * Holds the identifiers and demographics that a patient lookup produced, as strings, along with
 * the list of site codes.
 */
package gov.va.med.imaging.study.dicom.qr.data.patient;

import java.util.List;

/**
 * The patient a query resolves to: ICN, DSSN, birth date, sex and the treating facility site codes.
 */
public class PatientInfo {
    private final String icn;
    private final String dssn;
    private final String dob;
    private final String sex;
    /**
     * The list is kept as passed in, with no copy and no null check.
     */
    private final List<String> mtfList;

    public PatientInfo(String icn, String dssn, String dob, String sex, List<String> mtfList) {
        this.icn = icn;
        this.dssn = dssn;
        this.dob = dob;
        this.sex = sex;
        this.mtfList = mtfList;
    }

    public String getIcn() {
        return icn;
    }

    public String getDssn() {
        return dssn;
    }

    public String getDob() {
        return dob;
    }

    public String getSex() {
        return sex;
    }

    public List<String> getMtfList() {
        return mtfList;
    }

    @Override
    public String toString() {
        // Only the ICN and the site list are printed; the DSSN, birth date and sex are left out of
        // the string.
        return "PatientInfo{icn='" + icn + "', sites=" + mtfList + '}';
    }
}
