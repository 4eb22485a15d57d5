// Stand-in for the DICOM toolkit's DIMSE message (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * A DIMSE request or response: status, data set, and the C-MOVE fields.
 */
public class DimseMessage
{
	private final int status;
	private final DicomDataSet data;
	private String moveDestination;
	private int completed;
	private int failed;
	private String errorComment;

	public DimseMessage(int status, DicomDataSet data)
	{
		this.status = status;
		this.data = data;
	}

	public DicomDataSet data()
	{
		return data;
	}

	public int status()
	{
		return status;
	}

	/** True for failure statuses: not success, pending (FF00, FF01) or warning (Bxxx, 0001, 0107, 0116). */
	public boolean isError()
	{
		return status != 0x0000 && status != 0xFF00 && status != 0xFF01 && (status & 0xF000) != 0xB000
			&& status != 0x0001 && status != 0x0107 && status != 0x0116;
	}

	public String moveDestination()
	{
		return moveDestination;
	}

	public void moveDestination(String ae)
	{
		moveDestination = ae;
	}

	public int completedSubOperations()
	{
		return completed;
	}

	public int failedSubOperations()
	{
		return failed;
	}

	public void subOperations(int completed, int failed)
	{
		this.completed = completed;
		this.failed = failed;
	}

	public String errorComment()
	{
		return errorComment;
	}

	public void errorComment(String comment)
	{
		errorComment = comment;
	}
}
