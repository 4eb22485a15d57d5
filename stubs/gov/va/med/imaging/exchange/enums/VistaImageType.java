// Stand-in for the host server's VistA image types.
package gov.va.med.imaging.exchange.enums;

/**
 * VistA image types by their VistA code.
 */
public enum VistaImageType
{
	IMAGE("1"),
	XRAY("3"),
	PDF("15"),
	DICOM("100");

	private final String imageType;

	VistaImageType(String imageType)
	{
		this.imageType = imageType;
	}

	/**
	 * The type with that code, null for an unknown code.
	 */
	public static VistaImageType valueOfImageType(String code)
	{
		for (VistaImageType type : values())
		{
			if (type.imageType.equals(code))
			{
				return type;
			}
		}
		return null;
	}
}
