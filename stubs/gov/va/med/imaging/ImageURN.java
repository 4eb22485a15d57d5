// Stand-in for the host server's image URN.
package gov.va.med.imaging;

/**
 * An image URN such as "urn:vaimage:660-1001-2001-1008675309": after the namespace come
 * '-'-separated parts, the first the originating site ("660"), the second the image id ("1001").
 */
public class ImageURN
{
	private final String urn;
	private final String originatingSiteId;
	private final String imageId;

	public ImageURN(String urn)
	{
		this.urn = urn;
		String[] parts = urn.split(":", 3)[2].split("-");
		this.originatingSiteId = parts[0];
		this.imageId = parts[1];
	}

	public String getOriginatingSiteId()
	{
		return originatingSiteId;
	}

	public String getImageId()
	{
		return imageId;
	}

	@Override
	public String toString()
	{
		return urn;
	}
}
