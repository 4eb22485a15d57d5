// Stand-in for the DICOM toolkit's application component info base type (the real toolkit is proprietary).
package com.lbs.APC;

/**
 * An application built on the toolkit; the stand-in keeps nothing of it.
 */
public class ComponentInfo
{
}
