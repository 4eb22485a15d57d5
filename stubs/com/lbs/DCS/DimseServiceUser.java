// Stand-in for the DICOM toolkit's DIMSE service user type (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * Type only: either side of an association.
 */
public interface DimseServiceUser
{
}
