// Stand-in for the host server's string helpers.
package gov.va.med.imaging.url.vista;

public class StringUtils
{
	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}
}
