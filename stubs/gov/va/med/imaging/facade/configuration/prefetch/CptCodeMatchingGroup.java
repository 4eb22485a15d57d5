// Stand-in for the host server's prefetch matching group.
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
 * A prefetch group: which studies it matches (modalities, description parts, CPT code rules)
 * and its limits. Read as &lt;group&gt; in PrefetchCategoryConfiguration.xml and as &lt;override&gt;
 * in PrefetchSiteConfiguration.xml:
 * <pre>
 * &lt;group name="CHEST" maxExamCount="3" maxAgeMonths="24" maxTaskAgeHours="48"&gt;
 *   &lt;modality&gt;CR&lt;/modality&gt;
 *   &lt;description&gt;CHEST&lt;/description&gt;
 *   &lt;rule cptCode="71046"/&gt;
 * &lt;/group&gt;
 * </pre>
 * The lists and sets are empty when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CptCodeMatchingGroup
{
	@XmlAttribute
	private String name;
	@XmlAttribute
	private int maxExamCount;
	@XmlAttribute
	private int maxAgeMonths;
	@XmlAttribute
	private int maxTaskAgeHours;
	@XmlElement(name = "modality")
	private Set<String> groupModalities = new HashSet<>();
	@XmlElement(name = "description")
	private Set<String> descriptions = new HashSet<>();
	@XmlElement(name = "rule")
	private List<CptCodeMatchingRule> rules = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public List<CptCodeMatchingRule> getRules()
	{
		return rules;
	}

	public Set<String> getGroupModalities()
	{
		return groupModalities;
	}

	public Set<String> getDescriptions()
	{
		return descriptions;
	}

	public int getMaxExamCount()
	{
		return maxExamCount;
	}

	public int getMaxAgeMonths()
	{
		return maxAgeMonths;
	}

	public int getMaxTaskAgeHours()
	{
		return maxTaskAgeHours;
	}
}
