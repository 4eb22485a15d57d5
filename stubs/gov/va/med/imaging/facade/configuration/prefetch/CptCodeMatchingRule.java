// Stand-in for the host server's prefetch CPT code rule.
package gov.va.med.imaging.facade.configuration.prefetch;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A CPT code of a group: <code>&lt;rule cptCode="71046"/&gt;</code> inside a group element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CptCodeMatchingRule
{
	@XmlAttribute
	private String cptCode;
	@XmlTransient
	private String parentGroupName;

	public String getCptCode()
	{
		return cptCode;
	}

	/**
	 * The name of the group this rule was read in.
	 */
	public String getParentGroupName()
	{
		return parentGroupName;
	}

	/**
	 * JAXB callback: the parent is the enclosing group.
	 */
	void afterUnmarshal(Unmarshaller u, Object parent)
	{
		this.parentGroupName = ((CptCodeMatchingGroup) parent).getName();
	}
}
