// Stand-in for the host server's per-thread transaction context.
package gov.va.med.imaging.transactioncontext;

/**
 * The values the host keeps for the transaction a thread is working on. The URN, debug
 * information and VIX site number are the host's own and stay empty here.
 */
public class TransactionContext
{
	private String transactionId;
	private String machineName;
	private String vixSoftwareVersion;
	private String threadId;
	private String modality;
	private String dataSourceResponseServer;
	private String siteNumber;

	public String getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	public String getMachineName()
	{
		return machineName;
	}

	public void setMachineName(String machineName)
	{
		this.machineName = machineName;
	}

	public String getUrn()
	{
		return null;
	}

	public String getVixSoftwareVersion()
	{
		return vixSoftwareVersion;
	}

	public void setVixSoftwareVersion(String vixSoftwareVersion)
	{
		this.vixSoftwareVersion = vixSoftwareVersion;
	}

	public String getDebugInformation()
	{
		return null;
	}

	public String getThreadId()
	{
		return threadId;
	}

	public void setThreadId(String threadId)
	{
		this.threadId = threadId;
	}

	public String getVixSiteNumber()
	{
		return null;
	}

	public String getModality()
	{
		return modality;
	}

	public void setModality(String modality)
	{
		this.modality = modality;
	}

	public void setRequestType(String requestType)
	{
	}

	public void setServicedSource(String servicedSource)
	{
	}

	public String getDataSourceResponseServer()
	{
		return dataSourceResponseServer;
	}

	public void setDataSourceResponseServer(String dataSourceResponseServer)
	{
		this.dataSourceResponseServer = dataSourceResponseServer;
	}

	public String getSiteNumber()
	{
		return siteNumber;
	}

	public void setSiteNumber(String siteNumber)
	{
		this.siteNumber = siteNumber;
	}
}
