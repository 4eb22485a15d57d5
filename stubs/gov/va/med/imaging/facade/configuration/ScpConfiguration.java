// Stand-in for the host server's DICOM SCP configuration.
package gov.va.med.imaging.facade.configuration;

import gov.va.med.imaging.core.HostSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The SCP settings, read from ScpConfiguration.xml in the configuration folder:
 * <pre>
 * &lt;scpConfiguration imageFetchTimeLimit="60" siteFetchTimeLimit="30" genRptFromImage="false"
 *                   fdtEnabled="false" imageThreadPoolSize="10" imageQueueSize="1000" localSiteCode="660"&gt;
 *   &lt;callingAe aeTitle="PACS1" callingAeIp="127.0.0.1" buildReport="SR" .../&gt;
 * &lt;/scpConfiguration&gt;
 * </pre>
 * Time limits are in seconds.
 */
@XmlRootElement(name = "scpConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ScpConfiguration
{
	private static final Map<File, ScpConfiguration> LOADED = new ConcurrentHashMap<>();

	@XmlAttribute
	private String imageFetchTimeLimit;
	@XmlAttribute
	private Integer siteFetchTimeLimit;
	@XmlAttribute
	private boolean genRptFromImage;
	@XmlAttribute
	private boolean fdtEnabled;
	@XmlAttribute
	private int imageThreadPoolSize;
	@XmlAttribute
	private int imageQueueSize;
	@XmlAttribute
	private String localSiteCode;
	@XmlElement(name = "callingAe")
	private List<ScpCallingAE> callingAes = new ArrayList<>();

	/**
	 * Loaded once per configuration file; null when the file is absent.
	 */
	public static ScpConfiguration getConfiguration()
	{
		File file = new File(HostSettings.configDir(), "ScpConfiguration.xml");
		if (!file.isFile())
		{
			return null;
		}
		return LOADED.computeIfAbsent(file, f -> JAXB.unmarshal(f, ScpConfiguration.class));
	}

	public String getImageFetchTimeLimit()
	{
		return imageFetchTimeLimit;
	}

	public Integer getSiteFetchTimeLimit()
	{
		return siteFetchTimeLimit;
	}

	public boolean isGenRptFromImage()
	{
		return genRptFromImage;
	}

	public boolean isFdtEnabled()
	{
		return fdtEnabled;
	}

	public int getImageThreadPoolSize()
	{
		return imageThreadPoolSize;
	}

	public int getImageQueueSize()
	{
		return imageQueueSize;
	}

	public String getLocalSiteCode()
	{
		return localSiteCode;
	}

	/**
	 * The first device with this AE title and IP address, null when none.
	 */
	public ScpCallingAE getConfigForAe(String ae, String ip)
	{
		for (ScpCallingAE callingAe : callingAes)
		{
			if (Objects.equals(ae, callingAe.getAeTitle()) && Objects.equals(ip, callingAe.getCallingAeIp()))
			{
				return callingAe;
			}
		}
		return null;
	}

	/**
	 * The modalities of the device's block lists for this data source (case ignored), null when
	 * the device has no configuration.
	 */
	public List<String> getModalityBlockList(String ae, String ip, String dataSource)
	{
		ScpCallingAE callingAe = getConfigForAe(ae, ip);
		if (callingAe == null)
		{
			return null;
		}
		Set<String> modalities = new LinkedHashSet<>();
		for (ScpModalityList list : callingAe.getModalityBlockList())
		{
			if (list.dataSource.equalsIgnoreCase(dataSource))
			{
				modalities.addAll(list.getModalities());
			}
		}
		return new ArrayList<>(modalities);
	}
}
