// Stand-in for the host server's transaction log entry.
package gov.va.med.imaging.access;

/**
 * One row of the host's transaction log.
 */
public interface TransactionLogEntry
{
	Long getStartTime();
	Long getElapsedTime();
	String getPatientIcn();
	String getQueryType();
	String getQueryFilter();
	String getCommandClassName();
	Integer getItemCount();
	Long getFacadeBytesSent();
	Long getFacadeBytesReceived();
	Long getDataSourceBytesSent();
	Long getDataSourceBytesReceived();
	String getQuality();
	String getMachineName();
	String getRequestingSite();
	String getOriginatingHost();
	String getUser();
	String getTransactionId();
	String getUrn();
	String getErrorMessage();
	String getModality();
	String getPurposeOfUse();
	String getDatasourceProtocol();
	Boolean isCacheHit();
	String getResponseCode();
	String getExceptionClassName();
	String getRealmSiteNumber();
	Long getTimeToFirstByte();
	String getVixSoftwareVersion();
	String getRespondingSite();
	Integer getDataSourceItemsReceived();
	Boolean isAsynchronousCommand();
	String getCommandId();
	String getParentCommandId();
	String getRemoteLoginMethod();
	String getFacadeImageFormatSent();
	String getFacadeImageQualitySent();
	String getDataSourceImageFormatReceived();
	String getDataSourceImageQualityReceived();
	String getClientVersion();
	String getDataSourceMethod();
	String getDataSourceVersion();
	String getDebugInformation();
	String getDataSourceResponseServer();
	String getThreadId();
	String getVixSiteNumber();
	String getRequestingVixSiteNumber();
	String getSecurityTokenApplicationName();
}
