// Stand-in for the host server's study category filter configuration.
package gov.va.med.imaging.exchange.configuration;

import gov.va.med.imaging.core.HostSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
 * Study category filters, read from DicomCategoryFilterConfiguration.xml in the configuration
 * folder. Each category names a filter key and the procedures, specialties or modalities it
 * allows:
 * <pre>
 * &lt;dicomCategoryFilterConfiguration&gt;
 *   &lt;category name="RAD"&gt;
 *     &lt;value&gt;CT&lt;/value&gt;
 *     &lt;value&gt;RAD CR&lt;/value&gt;
 *   &lt;/category&gt;
 * &lt;/dicomCategoryFilterConfiguration&gt;
 * </pre>
 */
@XmlRootElement(name = "dicomCategoryFilterConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class DicomCategoryFilterConfiguration
{
	private static final Map<File, DicomCategoryFilterConfiguration> LOADED = new ConcurrentHashMap<>();

	@XmlElement(name = "category")
	private List<Category> categories = new ArrayList<>();

	/**
	 * Loaded once per configuration file; null when the file is absent.
	 */
	public static DicomCategoryFilterConfiguration getConfiguration()
	{
		File file = new File(HostSettings.configDir(), "DicomCategoryFilterConfiguration.xml");
		if (!file.isFile())
		{
			return null;
		}
		return LOADED.computeIfAbsent(file, f -> JAXB.unmarshal(f, DicomCategoryFilterConfiguration.class));
	}

	/**
	 * Filter key to the values it allows.
	 */
	public Map<String, Set<String>> getCategories()
	{
		Map<String, Set<String>> byName = new LinkedHashMap<>();
		for (Category category : categories)
		{
			byName.put(category.name, new LinkedHashSet<>(category.values));
		}
		return byName;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	private static class Category
	{
		@XmlAttribute
		String name;
		@XmlElement(name = "value")
		List<String> values = new ArrayList<>();
	}
}
