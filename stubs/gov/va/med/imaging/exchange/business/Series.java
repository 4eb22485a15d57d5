// Stand-in for the host server's series business object.
package gov.va.med.imaging.exchange.business;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One series of a study, read from a study file:
 * <pre>
 * &lt;series seriesUid="1.2.3.4.1" seriesNumber="1" modality="CR" description="CHEST"
 *         sopClassUid="1.2.840.10008.5.1.4.1.1.1"&gt;
 *   &lt;image .../&gt;
 * &lt;/series&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Series
{
	@XmlAttribute
	private String seriesUid;
	@XmlAttribute
	private int seriesNumber;
	@XmlAttribute
	private String modality;
	@XmlAttribute
	private String description;
	@XmlAttribute
	private String sopClassUid;
	@XmlElement(name = "image")
	private List<Image> images = new ArrayList<>();

	public String getSeriesUid()
	{
		return seriesUid;
	}

	public int getSeriesNumber()
	{
		return seriesNumber;
	}

	public String getModality()
	{
		return modality;
	}

	public String getDescription()
	{
		return description;
	}

	public String getSopClassUid()
	{
		return sopClassUid;
	}

	public List<Image> getImages()
	{
		return images;
	}
}
