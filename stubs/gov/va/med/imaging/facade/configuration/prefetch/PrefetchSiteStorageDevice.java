// Stand-in for the host server's prefetch storage device.
package gov.va.med.imaging.facade.configuration.prefetch;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A device that receives a site's prefetched studies of the named groups:
 * <pre>
 * &lt;device destinationTitle="PACS1"&gt;
 *   &lt;group&gt;CHEST&lt;/group&gt;
 * &lt;/device&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PrefetchSiteStorageDevice
{
	@XmlAttribute
	private String destinationTitle;
	@XmlElement(name = "group")
	private List<String> groupNames = new ArrayList<>();

	public String getDestinationTitle()
	{
		return destinationTitle;
	}

	public List<String> getGroupNames()
	{
		return groupNames;
	}
}
