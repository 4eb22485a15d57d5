// Stand-in for the host server's configuration of one calling device.
package gov.va.med.imaging.facade.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One calling device (AE title and IP address), part of ScpConfiguration.xml:
 * <pre>
 * &lt;callingAe aeTitle="PACS1" callingAeIp="127.0.0.1" buildReport="SR" studyQueryFilter="RAD"
 *            remotePatientResolution="false"&gt;
 *   &lt;modalityBlockList dataSource="DoD"&gt;&lt;modality&gt;OT&lt;/modality&gt;&lt;/modalityBlockList&gt;
 *   &lt;blockedSiteCode&gt;999&lt;/blockedSiteCode&gt;
 *   &lt;blockedSopClass&gt;1.2.840.10008.5.1.4.1.1.7&lt;/blockedSopClass&gt;
 * &lt;/callingAe&gt;
 * </pre>
 * The lists are empty when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ScpCallingAE
{
	@XmlAttribute
	private String aeTitle;
	@XmlAttribute
	private String callingAeIp;
	@XmlAttribute
	private String buildReport;
	@XmlAttribute
	private String studyQueryFilter;
	@XmlAttribute
	private boolean remotePatientResolution;
	@XmlElement(name = "modalityBlockList")
	private List<ScpModalityList> modalityBlockList = new ArrayList<>();
	@XmlElement(name = "blockedSiteCode")
	private List<String> siteCodeBlacklist = new ArrayList<>();
	@XmlElement(name = "blockedSopClass")
	private List<String> sopClassBlackList = new ArrayList<>();

	public String getAeTitle()
	{
		return aeTitle;
	}

	public String getCallingAeIp()
	{
		return callingAeIp;
	}

	/**
	 * "SC", "SR" or "NONE".
	 */
	public String getBuildReport()
	{
		return buildReport;
	}

	public List<ScpModalityList> getModalityBlockList()
	{
		return modalityBlockList;
	}

	public List<String> getSiteCodeBlacklist()
	{
		return siteCodeBlacklist;
	}

	public List<String> getSopClassBlackList()
	{
		return sopClassBlackList;
	}

	/**
	 * The key of this device's category filter in DicomCategoryFilterConfiguration.
	 */
	public String getStudyQueryFilter()
	{
		return studyQueryFilter;
	}

	public boolean isRemotePatientResolution()
	{
		return remotePatientResolution;
	}
}
