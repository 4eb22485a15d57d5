// Stand-in for the host server's per-thread transaction context.
package gov.va.med.imaging.transactioncontext;

/**
 * The values the host keeps for the transaction a thread is working on.
 */
public class TransactionContext
{
	private String transactionId;
	private String machineName;
	private String urn;
	private String vixSoftwareVersion;
	private String debugInformation;
	private String threadId;
	private String vixSiteNumber;
	private String modality;
	private String requestType;
	private String servicedSource;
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
		return urn;
	}

	public void setUrn(String urn)
	{
		this.urn = urn;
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
		return debugInformation;
	}

	public void setDebugInformation(String debugInformation)
	{
		this.debugInformation = debugInformation;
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
		return vixSiteNumber;
	}

	public void setVixSiteNumber(String vixSiteNumber)
	{
		this.vixSiteNumber = vixSiteNumber;
	}

	public String getModality()
	{
		return modality;
	}

	public void setModality(String modality)
	{
		this.modality = modality;
	}

	public String getRequestType()
	{
		return requestType;
	}

	public void setRequestType(String requestType)
	{
		this.requestType = requestType;
	}

	public String getServicedSource()
	{
		return servicedSource;
	}

	public void setServicedSource(String servicedSource)
	{
		this.servicedSource = servicedSource;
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
