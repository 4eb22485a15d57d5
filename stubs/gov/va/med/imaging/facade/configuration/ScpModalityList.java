// Stand-in for the host server's SCP modality block list.
package gov.va.med.imaging.facade.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Modalities blocked for one data source ("VA" or "DoD"), part of ScpConfiguration.xml:
 * <pre>
 * &lt;modalityBlockList dataSource="VA"&gt;
 *   &lt;modality&gt;OT&lt;/modality&gt;
 * &lt;/modalityBlockList&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ScpModalityList
{
	@XmlAttribute
	public String dataSource;
	@XmlElement(name = "modality")
	private List<String> modalities = new ArrayList<>();

	public List<String> getModalities()
	{
		return modalities;
	}
}
