// Stand-in for the host server's prefetch site.
package gov.va.med.imaging.facade.configuration.prefetch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A site's prefetch settings, part of PrefetchSiteConfiguration.xml:
 * <pre>
 * &lt;site siteCode="660" vixRouted="false" vixCalledAe="VAQR"&gt;
 *   &lt;blockedSiteCode&gt;999&lt;/blockedSiteCode&gt;
 *   &lt;device destinationTitle="PACS1"&gt;&lt;group&gt;CHEST&lt;/group&gt;&lt;/device&gt;
 *   &lt;override name="CHEST2" maxExamCount="1" maxAgeMonths="12" maxTaskAgeHours="24"&gt;&lt;rule cptCode="71045"/&gt;&lt;/override&gt;
 * &lt;/site&gt;
 * </pre>
 * The lists and the override set are empty when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PrefetchSite
{
	@XmlAttribute
	private String siteCode;
	@XmlAttribute
	private boolean vixRouted;
	@XmlAttribute
	private String vixCalledAe;
	@XmlElement(name = "blockedSiteCode")
	private List<String> siteCodeBlacklist = new ArrayList<>();
	@XmlElement(name = "device")
	private List<PrefetchSiteStorageDevice> devices = new ArrayList<>();
	@XmlElement(name = "override")
	private Set<CptCodeMatchingGroup> overrides = new HashSet<>();

	public String getSiteCode()
	{
		return siteCode;
	}

	public boolean isVixRouted()
	{
		return vixRouted;
	}

	public String getVixCalledAe()
	{
		return vixCalledAe;
	}

	public List<String> getSiteCodeBlacklist()
	{
		return siteCodeBlacklist;
	}

	public List<PrefetchSiteStorageDevice> getDevices()
	{
		return devices;
	}

	public Set<CptCodeMatchingGroup> getOverrides()
	{
		return overrides;
	}

	@Override
	public String toString()
	{
		return siteCode;
	}
}
