/*
 * Holds the metadata for one DICOM report image and builds its series and instance UIDs. The
 * metadata comes from one of three sources: a DicomStudy with its PatientInfo, a report file
 * already on disk, or another image's data set combined with a DicomStudy. Each constructor sets
 * the patient and study fields first. It then calls genSeriesUid, which reads accessionNumber,
 * siteCode and groupIen, so those fields must be set before it runs. Next it calls genSopUid,
 * which builds on seriesUid. The two setters let callers replace the generated UIDs later.
 */
package gov.va.med.imaging.study.dicom.qr.data.report;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomSessionSettings;

import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * A Simplified DTO for generating an SC image for a Diagnostic Report
 * Also contains Simplified accessors for retrieving metadata from radiology source study for matching against query.
 */
public class ReportDTO {

    private final String pid;
    private final String dob;
    private final String mod;
    private final String studyUid;
    private final String accessionNumber;
    private final String pName;
    private final String description;
    /**
     * Not final because genSopUid can rewrite seriesUid and both UIDs have setters.
     */
    private String sopUid;
    private String seriesUid;
    private final Date procedureDate;
    private final String sex;
    private final String studyUrn;
    private final String reportFileName;
    private final String modality;
    private final String siteCode;
    private final String groupIen;

    /**
     * Generate a ReportDTO from a DicomStudy and it's PatientInfo
     * A ReportDTO contains all the metadata for constructing a DICOM SeriesCapture image
     */
    public ReportDTO(DicomStudy study, PatientInfo patientInfo, String reportFileName, String modality) {
        // Format Name with caret separators if needed.
        this.pName = study.getPatientName().replaceAll(",", "^").replaceAll("\\s+", "^");
        // Prefer DSSN > ICN
        this.pid = ((patientInfo.getDssn() != null && !patientInfo.getDssn().isEmpty()) ? patientInfo.getDssn() : patientInfo.getIcn());
        // A missing birth date becomes an empty string rather than null, so callers can use the
        // value without a null check.
        this.dob = (patientInfo.getDob() == null) ? "" : patientInfo.getDob();
        // Remove the RAD and CON markers from the procedure
        this.mod = study.getProcedure().replace("RAD", "").replace("CON", "");
        this.studyUid = study.getStudyUid();
        // A null accession number falls back to the alternate exam number. genSeriesUid reads this
        // value, so it must be assigned before the UID is generated.
        this.accessionNumber = study.getAccessionNumber() == null ? study.getAlternateExamNumber() : study.getAccessionNumber();
        this.description = study.getDescription();
        // siteCode and groupIen feed genSeriesUid, so they must be assigned above the UID
        // generation.
        this.siteCode = study.getSiteNumber();
        this.groupIen = study.getGroupIen();
        // The series UID must come first because genSopUid appends to it.
        this.seriesUid = genSeriesUid();
        this.sopUid = genSopUid();
        this.procedureDate = study.getProcedureDate();
        this.sex = patientInfo.getSex();
        this.studyUrn = study.getStudyURN();
        this.reportFileName = reportFileName;
        this.modality = modality;
    }

    /**
     * Generate a ReportDTO from an existing SC rpt file on the local filesystem
     */
    public ReportDTO(String rptFilePath, String studyUrn, String modality, String siteCode, String groupIen) throws DCSException {
        // Any DCSException from reading the file reaches the caller, and no object is created.
        DicomDataSet ds = VDicomDataService.readDicomFile(rptFilePath, true, new DicomSessionSettings(), true);
        this.pName = ds.getElementStringValue(DCM.E_PATIENTS_NAME);
        this.pid = ds.getElementStringValue(DCM.E_PATIENT_ID);
        this.dob = ds.getElementStringValue(DCM.E_PATIENTS_BIRTH_DATE);
        this.mod = ds.getElementStringValue(DCM.E_MODALITY);
        this.studyUid = ds.getElementStringValue(DCM.E_STUDY_INSTANCE_UID);
        this.accessionNumber = ds.getElementStringValue(DCM.E_ACCESSION_NUMBER);
        this.description = ds.getElementStringValue(DCM.E_STUDY_DESCRIPTION);
        this.sex = ds.getElementStringValue(DCM.E_PATIENTS_SEX);
        this.siteCode = siteCode;
        this.groupIen = groupIen;
        this.seriesUid = genSeriesUid();
        this.sopUid = genSopUid();
        // The report file supplies no procedure date here, so it stays null for objects built this
        // way.
        this.procedureDate = null;
        this.studyUrn = studyUrn;
        // The file path itself becomes the report file name that ReportDpod later returns as the
        // persistent id.
        this.reportFileName = rptFilePath;
        this.modality = modality;
    }

    /**
     * @return The SOP UID associated to this ReportDTO
     */
    public String getSopUid() {
        return sopUid;
    }

    /**
     * @return The series UID associated to this ReportDTO
     */
    public String getSeriesUid() {
        return seriesUid;
    }

    /**
     * A ReportDTO has a single SC instance, so generate a LEAF sopUid from seriesUid
     */
    private String genSopUid() {
        // If seriesUid is empty, it is generated again and stored, so the instance UID never
        // starts with an empty series part.
        if (StringUtils.isEmpty(seriesUid)) {
            seriesUid = genSeriesUid();
        }
        // There is one instance per series, so the suffix is fixed. For example, series
        // "1.2.840.113754.1.660.22924.12345" gives instance "1.2.840.113754.1.660.22924.12345.1".
        return seriesUid + ".1";
    }

    /**
     * Build the series UID from the digits of the accession number, falling back to the group IEN.
     */
    private String genSeriesUid() {
        // Keeps only digits and dots. For example, "660-123-45" becomes "66012345", and "ABC"
        // becomes empty, which switches to groupIen.
        String an = getAccessionNumber().replaceAll("[^\\d.]", "");
        an = StringUtils.isEmpty(an) ? groupIen : an;
        // siteCode is stripped the same way. With site "660" and accession "12345", the result is
        // "1.2.840.113754.1.660.22924.12345".
        return "1.2.840.113754.1." + siteCode.replaceAll("[^\\d.]", "") + ".22924." + an;
    }

    public String getPid() {
        return pid;
    }

    public String getDob() {
        return dob;
    }

    public String getMod() {
        return mod;
    }

    public String getStudyUid() {
        return studyUid;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public String getpName() {
        return pName;
    }

    public String getDescription() {
        return description;
    }

    public Date getProcedureDate() {
        return procedureDate;
    }

    public String getSex() {
        return sex;
    }

    /**
     * Returns the same field as getDob.
     */
    public String getDateOfBirth() {
        return dob;
    }

    public String getStudyUrn() {
        return studyUrn;
    }

    public String getFileName() {
        return reportFileName;
    }

    /**
     * Does not update sopUid, so change both UIDs together to keep the instance UID tied to its
     * series.
     */
    public void setSeriesUid(String s) {
        this.seriesUid = s;
    }

    public void setSopUid(String s) {
        this.sopUid = s;
    }

    /**
     * Patient and study identity come from another image's data set, while site, group IEN,
     * procedure date and study URN come from the DicomStudy. Any DCSException raised while reading
     * elements reaches the caller.
     */
    public ReportDTO(DicomDataSet otherImageDataSet, DicomStudy study, String reportFileName, String modality) throws DCSException {
        this.pName = otherImageDataSet.getElementStringValue(DCM.E_PATIENTS_NAME);
        this.pid = otherImageDataSet.getElementStringValue(DCM.E_PATIENT_ID);
        this.dob = otherImageDataSet.getElementStringValue(DCM.E_PATIENTS_BIRTH_DATE);
        this.mod = otherImageDataSet.getElementStringValue(DCM.E_MODALITY);
        this.studyUid = otherImageDataSet.getElementStringValue(DCM.E_STUDY_INSTANCE_UID);
        this.accessionNumber = otherImageDataSet.getElementStringValue(DCM.E_ACCESSION_NUMBER);
        this.description = otherImageDataSet.getElementStringValue(DCM.E_STUDY_DESCRIPTION);
        this.sex = otherImageDataSet.getElementStringValue(DCM.E_PATIENTS_SEX);
        this.siteCode = study.getSiteNumber();
        this.groupIen = study.getGroupIen();
        this.seriesUid = genSeriesUid();
        this.sopUid = genSopUid();
        this.procedureDate = study.getProcedureDate();
        this.studyUrn = study.getStudyURN();
        this.reportFileName = reportFileName;
        this.modality = modality;
    }

    public String getModality() {
        return modality;
    }

    @Override
    public String toString() {
        // Prints only the UIDs, the study URN and the file name, and leaves out the patient
        // fields.
        return "ReportDTO{" +
                "sopUid='" + sopUid + '\'' +
                ", seriesUid='" + seriesUid + '\'' +
                ", studyUrn='" + studyUrn + '\'' +
                ", reportFileName='" + reportFileName + '\'' +
                '}';
    }


}
