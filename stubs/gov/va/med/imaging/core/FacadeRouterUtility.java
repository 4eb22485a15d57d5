// Stand-in for the host server's facade router lookup.
package gov.va.med.imaging.core;

import gov.va.med.imaging.BaseWebFacadeRouter;

/**
 * Hands out the host's one router, whatever router type is asked for.
 */
public class FacadeRouterUtility
{
	private static final BaseWebFacadeRouter ROUTER = new BaseWebFacadeRouter();

	public static Object getFacadeRouter(Class<?> routerClass)
	{
		return ROUTER;
	}
}
