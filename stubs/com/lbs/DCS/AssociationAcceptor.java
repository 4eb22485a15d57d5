// Stand-in for the DICOM toolkit's accepted association (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * The accepting (server) side of an association.
 */
public class AssociationAcceptor implements DimseServiceUser
{
	private final AssociationInfo info;
	private volatile boolean released;

	public AssociationAcceptor(AssociationInfo info)
	{
		this.info = info;
	}

	public AssociationInfo getAssociationInfo()
	{
		return info;
	}

	/** True once the requester has released the association. */
	public boolean isReleased()
	{
		return released;
	}

	/** Called by the requester's release(). */
	void release()
	{
		released = true;
	}
}
