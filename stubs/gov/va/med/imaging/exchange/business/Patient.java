// Stand-in for the host server's patient business object.
package gov.va.med.imaging.exchange.business;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A patient as the local VistA knows it, read from the router's patients.xml:
 * <pre>
 * &lt;patient icn="1008675309V123456" dssn="000001234" dob="19500101" sex="M"&gt;
 *   &lt;site&gt;660&lt;/site&gt;
 *   &lt;site&gt;200&lt;/site&gt;
 * &lt;/patient&gt;
 * </pre>
 * Each site is a treating facility code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Patient
{
	@XmlAttribute
	private String icn;
	@XmlAttribute
	private String dssn;
	@XmlAttribute
	private String dob;
	@XmlAttribute
	private String sex;
	@XmlElement(name = "site")
	private List<String> treatingFacilities = new ArrayList<>();

	public String getIcn()
	{
		return icn;
	}

	public String getDssn()
	{
		return dssn;
	}

	/**
	 * The birth date as "yyyyMMdd".
	 */
	public String getDob()
	{
		return dob;
	}

	public String getSex()
	{
		return sex;
	}

	public List<String> getTreatingFacilities()
	{
		return treatingFacilities;
	}
}
