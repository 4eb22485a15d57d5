// Stand-in for the host server's PDF wrapper tag values.
package gov.va.med.imaging.wrapper.data;

/**
 * The DICOM values Pdf2Dcm writes around a PDF.
 */
public class PdfTagValues
{
	/**
	 * Holds the fourteen text values that Pdf2Dcm.wrapPdf copies into DICOM elements, as plain
	 * fields with getters and setters that make no checks; a value never set stays null, and
	 * studyDate and studyTime each fill two elements there.
	 */
	private String patientId;
	private String patientSex;
	private String patientBirthDate;
	private String patientName;
	private String accessionNumber;
	private String studyUID;
	private String studyDescription;
	private String seriesUID;
	private String sopUID;
	private String seriesDescription;
	private String manufacturerModelName;
	private String institutionName;
	private String studyDate;
	private String studyTime;

	public String getPatientId()
	{
		return patientId;
	}

	public void setPatientId(String patientId)
	{
		this.patientId = patientId;
	}

	public String getPatientSex()
	{
		return patientSex;
	}

	public void setPatientSex(String patientSex)
	{
		this.patientSex = patientSex;
	}

	public String getPatientBirthDate()
	{
		return patientBirthDate;
	}

	public void setPatientBirthDate(String patientBirthDate)
	{
		this.patientBirthDate = patientBirthDate;
	}

	public String getPatientName()
	{
		return patientName;
	}

	public void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}

	public String getAccessionNumber()
	{
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber)
	{
		this.accessionNumber = accessionNumber;
	}

	public String getStudyUID()
	{
		return studyUID;
	}

	public void setStudyUID(String studyUID)
	{
		this.studyUID = studyUID;
	}

	public String getStudyDescription()
	{
		return studyDescription;
	}

	public void setStudyDescription(String studyDescription)
	{
		this.studyDescription = studyDescription;
	}

	public String getSeriesUID()
	{
		return seriesUID;
	}

	public void setSeriesUID(String seriesUID)
	{
		this.seriesUID = seriesUID;
	}

	public String getSopUID()
	{
		return sopUID;
	}

	public void setSopUID(String sopUID)
	{
		this.sopUID = sopUID;
	}

	public String getSeriesDescription()
	{
		return seriesDescription;
	}

	public void setSeriesDescription(String seriesDescription)
	{
		this.seriesDescription = seriesDescription;
	}

	public String getManufacturerModelName()
	{
		return manufacturerModelName;
	}

	public void setManufacturerModelName(String manufacturerModelName)
	{
		this.manufacturerModelName = manufacturerModelName;
	}

	public String getInstitutionName()
	{
		return institutionName;
	}

	public void setInstitutionName(String institutionName)
	{
		this.institutionName = institutionName;
	}

	public String getStudyDate()
	{
		return studyDate;
	}

	public void setStudyDate(String studyDate)
	{
		this.studyDate = studyDate;
	}

	public String getStudyTime()
	{
		return studyTime;
	}

	public void setStudyTime(String studyTime)
	{
		this.studyTime = studyTime;
	}
}
