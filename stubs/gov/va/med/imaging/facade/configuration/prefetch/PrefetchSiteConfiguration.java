// Stand-in for the host server's prefetch site configuration.
package gov.va.med.imaging.facade.configuration.prefetch;

import gov.va.med.imaging.core.HostSettings;
import gov.va.med.imaging.persistence.exceptions.ImagingDataInvalidArgumentsException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The prefetch sites, read from PrefetchSiteConfiguration.xml in the configuration folder:
 * <pre>
 * &lt;prefetchSiteConfiguration&gt;
 *   &lt;site siteCode="660" vixRouted="false" vixCalledAe="VAQR"&gt;
 *     &lt;device destinationTitle="PACS1"&gt;&lt;group&gt;CHEST&lt;/group&gt;&lt;/device&gt;
 *   &lt;/site&gt;
 * &lt;/prefetchSiteConfiguration&gt;
 * </pre>
 */
@XmlRootElement(name = "prefetchSiteConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrefetchSiteConfiguration
{
	private static final Map<File, PrefetchSiteConfiguration> LOADED = new ConcurrentHashMap<>();

	@XmlElement(name = "site")
	private List<PrefetchSite> sites = new ArrayList<>();

	/**
	 * Loaded once per configuration file; null when the file is absent.
	 */
	public static PrefetchSiteConfiguration getConfiguration()
	{
		File file = new File(HostSettings.configDir(), "PrefetchSiteConfiguration.xml");
		if (!file.isFile())
		{
			return null;
		}
		return LOADED.computeIfAbsent(file, f -> JAXB.unmarshal(f, PrefetchSiteConfiguration.class));
	}

	/**
	 * The site with this code.
	 */
	public PrefetchSite getSite(String siteCode) throws ImagingDataInvalidArgumentsException
	{
		for (PrefetchSite site : sites)
		{
			if (site.getSiteCode().equals(siteCode))
			{
				return site;
			}
		}
		throw new ImagingDataInvalidArgumentsException("Unknown prefetch site " + siteCode);
	}
}
