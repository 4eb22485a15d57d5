// Stand-in for the host server's image business object.
package gov.va.med.imaging.exchange.business;

import gov.va.med.imaging.ImageURN;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One image of a series, read from a study file:
 * <pre>
 * &lt;image imageNumber="1" imageUid="1.2.3.4.1.1" procedure="RAD CR" description="CHEST PA"
 *        fullFilename="images/660/1002.dcm" ien="1002" imageModality="CR"
 *        imageUrn="urn:vaimage:660-1002-1001-1008675309V123456"
 *        sopClassUid="1.2.840.10008.5.1.4.1.1.1" imgType="100"/&gt;
 * </pre>
 * The file name in the XML is relative to the data folder; the router sets the absolute path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Image
{
	@XmlAttribute
	private String imageNumber;
	@XmlAttribute
	private String imageUid;
	@XmlAttribute
	private String procedure;
	@XmlAttribute
	private String description;
	@XmlAttribute
	private String fullFilename;
	@XmlAttribute
	private String ien;
	@XmlAttribute
	private String imageModality;
	@XmlAttribute
	private String imageUrn;
	@XmlAttribute
	private String sopClassUid;
	@XmlAttribute
	private String imgType;

	public String getImageNumber()
	{
		return imageNumber;
	}

	public String getImageUid()
	{
		return imageUid;
	}

	public String getProcedure()
	{
		return procedure;
	}

	public String getDescription()
	{
		return description;
	}

	public String getFullFilename()
	{
		return fullFilename;
	}

	/**
	 * Used by the router to make the file name absolute.
	 */
	public void setFullFilename(String fullFilename)
	{
		this.fullFilename = fullFilename;
	}

	public String getIen()
	{
		return ien;
	}

	public String getImageModality()
	{
		return imageModality;
	}

	public ImageURN getImageUrn()
	{
		return new ImageURN(imageUrn);
	}

	public String getSopClassUid()
	{
		return sopClassUid;
	}

	/**
	 * The VistA image type code, e.g. "100" for DICOM, "15" for PDF.
	 */
	public String getImgType()
	{
		return imgType;
	}
}
