// Stand-in for the host server's prefetch category configuration.
package gov.va.med.imaging.facade.configuration.prefetch;

import gov.va.med.imaging.core.HostSettings;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The prefetch groups, read from PrefetchCategoryConfiguration.xml in the configuration folder:
 * <pre>
 * &lt;prefetchCategoryConfiguration enabled="true"&gt;
 *   &lt;group name="CHEST" maxExamCount="3" maxAgeMonths="24" maxTaskAgeHours="48"&gt;
 *     &lt;modality&gt;CR&lt;/modality&gt;
 *     &lt;rule cptCode="71046"/&gt;
 *   &lt;/group&gt;
 * &lt;/prefetchCategoryConfiguration&gt;
 * </pre>
 */
@XmlRootElement(name = "prefetchCategoryConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrefetchCategoryConfiguration
{
	private static final Map<File, PrefetchCategoryConfiguration> LOADED = new ConcurrentHashMap<>();

	@XmlAttribute
	private boolean enabled;
	@XmlElement(name = "group")
	private Set<CptCodeMatchingGroup> categories = new HashSet<>();

	/**
	 * Loaded once per configuration file; null when the file is absent.
	 */
	public static PrefetchCategoryConfiguration getConfiguration()
	{
		File file = new File(HostSettings.configDir(), "PrefetchCategoryConfiguration.xml");
		if (!file.isFile())
		{
			return null;
		}
		return LOADED.computeIfAbsent(file, f -> JAXB.unmarshal(f, PrefetchCategoryConfiguration.class));
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * The configured groups: the loaded set itself, not a copy.
	 */
	public Set<CptCodeMatchingGroup> getCategories()
	{
		return categories;
	}
}
