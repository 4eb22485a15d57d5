/*
 * Holds a snapshot of a PrefetchTask taken when a log entry is built, exposed through the
 * TransactionLogEntry getters. Site code, status text, error text, start and elapsed time, item
 * count, ICN and machine name are copied in at construction. The transaction id, URN, software
 * version, debug information, thread id and VIX site number are read from the transaction context
 * each time their getter is called, so they reflect the context at that moment rather than at
 * construction. Getters for data that prefetch does not track return null.
 */
package gov.va.med.imaging.study.dicom.prefetch;

import gov.va.med.imaging.access.TransactionLogEntry;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;

public class PrefetchTransaction implements TransactionLogEntry
{
	long startTime;
	/**
	 * The time since the task's start, 0 before run() starts.
	 */
	long elapsedTime;
	String patientIcn;
	String queryType;
	String queryFilter;
	String commandClassName;
	int itemCount;
	/**
	 * Read from the transaction context once, when the entry is built.
	 */
	String machineName = TransactionContextFactory.get().getMachineName();
	String respondingSite;
	String errorMessage;

	public PrefetchTransaction(PrefetchTask task, String status, String errorMessage)
	{
		this.respondingSite = task.getSite().getSiteCode();
		// The status string from logPrefetch, such as "Complete WebServicePREFETCH ...", is stored
		// as the query type.
		this.queryType = status;
		this.errorMessage = errorMessage;
		this.startTime=task.getStartTime();
		// For example, a start of 1,000 ms and a current time of 4,500 ms give 3,500 ms.
		this.elapsedTime = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
		this.commandClassName = "PREFETCH";
		// Counts studies already sent when the entry is made, so the Begin entry and MOVE entries
		// logged before the first send carry 0.
		this.itemCount = task.getTotalStudiesPrefetched();
		this.patientIcn= task.getIcn();
	}

	/**
	 * Primitive fields are boxed on return, so the start time, elapsed time and item count getters
	 * never return null, unlike most getters here.
	 */
	@Override
	public Long getStartTime()
	{
		return startTime;
	}

	@Override
	public Long getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public String getPatientIcn()
	{
		return patientIcn;
	}

	@Override
	public String getQueryType()
	{
		return queryType;
	}

	@Override
	public String getQueryFilter()
	{
		// Nothing here assigns queryFilter, so this returns null.
		return queryFilter;
	}

	@Override
	public String getCommandClassName()
	{
		return commandClassName;
	}

	@Override
	public Integer getItemCount()
	{
		return itemCount;
	}

	@Override
	public Long getFacadeBytesSent()
	{
		// This and the other byte-count getters report null for prefetch entries.
		return null;
	}

	@Override
	public Long getFacadeBytesReceived()
	{
		return null;
	}

	@Override
	public Long getDataSourceBytesSent()
	{
		return null;
	}

	@Override
	public Long getDataSourceBytesReceived()
	{
		return null;
	}

	@Override
	public String getQuality()
	{
		return null;
	}

	@Override
	public String getMachineName()
	{
		return machineName;
	}

	@Override
	public String getRequestingSite()
	{
		return null;
	}

	@Override
	public String getOriginatingHost()
	{
		return null;
	}

	@Override
	public String getUser()
	{
		return null;
	}

	@Override
	public String getTransactionId()
	{
		return TransactionContextFactory.get().getTransactionId();
	}

	@Override
	public String getUrn()
	{
		return TransactionContextFactory.get().getUrn();
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String getModality()
	{
		return null;
	}

	@Override
	public String getPurposeOfUse()
	{
		return null;
	}

	@Override
	public String getDatasourceProtocol()
	{
		return null;
	}

	@Override
	public Boolean isCacheHit()
	{
		return null;
	}

	@Override
	public String getResponseCode()
	{
		return null;
	}

	@Override
	public String getExceptionClassName()
	{
		return null;
	}

	@Override
	public String getRealmSiteNumber()
	{
		return null;
	}

	@Override
	public Long getTimeToFirstByte()
	{
		return null;
	}

	@Override
	public String getVixSoftwareVersion()
	{
		return TransactionContextFactory.get().getVixSoftwareVersion();
	}

	@Override
	public String getRespondingSite()
	{
		return respondingSite;
	}

	@Override
	public Integer getDataSourceItemsReceived()
	{
		return null;
	}

	@Override
	public Boolean isAsynchronousCommand()
	{
		return true;
	}

	@Override
	public String getCommandId()
	{
		return null;
	}

	@Override
	public String getParentCommandId()
	{
		return null;
	}

	@Override
	public String getRemoteLoginMethod()
	{
		return null;
	}

	@Override
	public String getFacadeImageFormatSent()
	{
		return null;
	}

	@Override
	public String getFacadeImageQualitySent()
	{
		return null;
	}

	@Override
	public String getDataSourceImageFormatReceived()
	{
		return null;
	}

	@Override
	public String getDataSourceImageQualityReceived()
	{
		return null;
	}

	@Override
	public String getClientVersion()
	{
		return null;
	}

	@Override
	public String getDataSourceMethod()
	{
		return null;
	}

	@Override
	public String getDataSourceVersion()
	{
		return null;
	}

	@Override
	public String getDebugInformation()
	{
		return TransactionContextFactory.get().getDebugInformation();
	}

	@Override
	public String getDataSourceResponseServer()
	{
		return null;
	}

	@Override
	public String getThreadId()
	{
		return TransactionContextFactory.get().getThreadId();
	}

	@Override
	public String getVixSiteNumber()
	{
		return TransactionContextFactory.get().getVixSiteNumber();
	}

	@Override
	public String getRequestingVixSiteNumber()
	{
		return null;
	}

	@Override
	public String getSecurityTokenApplicationName()
	{
		return null;
	}

}
