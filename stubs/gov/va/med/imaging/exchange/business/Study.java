// Stand-in for the host server's study business object.
package gov.va.med.imaging.exchange.business;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One study of a patient at a site, read from the router's studies/&lt;site&gt;/&lt;icn&gt;.xml:
 * <pre>
 * &lt;study studyUid="1.2.3.4" studyUrn="urn:vastudy:660-1001-1008675309V123456" contextId="RPT^CPRS^1^RA^1"
 *        patientName="DOE^JOHN" procedureDate="20240115103000" description="CHEST 2 VIEWS"
 *        procedure="RAD CR" accessionNumber="011524-1" alternateExamNumber="660-011524-1"
 *        groupIen="1001" cptCode="71046" specialty="RAD"&gt;
 *   &lt;modality&gt;CR&lt;/modality&gt;
 *   &lt;report&gt;Report text&lt;/report&gt;
 *   &lt;series .../&gt;
 * &lt;/study&gt;
 * </pre>
 * procedureDate is "yyyyMMddHHmmss" in the local time zone. Site number and abbreviation are
 * not in the XML: the router sets them from the site folder and sites.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Study
{
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	@XmlAttribute
	private String studyUid;
	@XmlAttribute
	private String studyUrn;
	@XmlAttribute
	private String contextId;
	@XmlTransient
	private String siteNumber;
	@XmlTransient
	private String siteAbbr;
	@XmlAttribute
	private String patientName;
	@XmlAttribute
	private String procedureDate;
	@XmlAttribute
	private String description;
	@XmlAttribute
	private String procedure;
	@XmlAttribute
	private String accessionNumber;
	@XmlAttribute
	private String alternateExamNumber;
	@XmlAttribute
	private String groupIen;
	@XmlAttribute
	private String cptCode;
	@XmlAttribute
	private String specialty;
	@XmlElement(name = "modality")
	private List<String> modalities = new ArrayList<>();
	@XmlElement
	private String report;
	@XmlElement(name = "series")
	private List<Series> series = new ArrayList<>();

	public String getStudyUid()
	{
		return studyUid;
	}

	public String getStudyUrn()
	{
		return studyUrn;
	}

	public String getContextId()
	{
		return contextId;
	}

	public String getSiteNumber()
	{
		return siteNumber;
	}

	/**
	 * Set by the router from the site folder the study was read from.
	 */
	public void setSiteNumber(String siteNumber)
	{
		this.siteNumber = siteNumber;
	}

	public String getSiteAbbr()
	{
		return siteAbbr;
	}

	/**
	 * Set by the router from sites.xml.
	 */
	public void setSiteAbbr(String siteAbbr)
	{
		this.siteAbbr = siteAbbr;
	}

	public String getPatientName()
	{
		return patientName;
	}

	/**
	 * The procedure date, null when the XML has none.
	 */
	public Date getProcedureDate()
	{
		if (procedureDate == null)
		{
			return null;
		}
		return Date.from(LocalDateTime.parse(procedureDate, DATE_FORMAT).atZone(ZoneId.systemDefault()).toInstant());
	}

	public String getDescription()
	{
		return description;
	}

	public String getProcedure()
	{
		return procedure;
	}

	public List<String> getModalities()
	{
		return modalities;
	}

	public String getAccessionNumber()
	{
		return accessionNumber;
	}

	public String getAlternateExamNumber()
	{
		return alternateExamNumber;
	}

	public String getGroupIen()
	{
		return groupIen;
	}

	public String getCptCode()
	{
		return cptCode;
	}

	public String getSpecialty()
	{
		return specialty;
	}

	/**
	 * The study's report text, null when it has none. Read by the router.
	 */
	public String getReport()
	{
		return report;
	}

	public List<Series> getSeries()
	{
		return series;
	}
}
