/*
 * Builds one immutable transaction log record from either a move wrapper or a query with its find
 * processor. Both public constructors feed one private constructor, which also copies per-thread
 * values such as the modality, the transaction ID and the machine name from the
 * TransactionContext. Elapsed time is taken at construction, so a record should be built once the
 * operation has finished. The many interface getters that return null, or false, cover fields this
 * record never fills.
 */
package gov.va.med.imaging.study.dicom.qr.query;

import gov.va.med.imaging.access.TransactionLogEntry;
import gov.va.med.imaging.study.dicom.qr.lbs.MoveWrapper;
import gov.va.med.imaging.study.dicom.qr.query.find.FindProcessor;
import gov.va.med.imaging.transactioncontext.TransactionContext;

/**
 * A transaction log row for one C-FIND or one C-MOVE, filled from what its caller holds and from
 * the calling thread's transaction context.
 */
public class DicomTransaction implements TransactionLogEntry {
    private final long startTime;
    /**
     * Fixed at construction as the current time minus the start. A record built at 1500 ms for a
     * start of 1000 ms logs 500.
     */
    private final long elapsedTime;
    private final String patientIcn;
    private final String queryType;
    private final String queryFilter;
    private final String commandClassName;
    /**
     * For a move this holds the total instances; for a find it holds the number of items sent.
     */
    private final Integer itemCount;
    /**
     * Only a move supplies a byte count; a find record logs null.
     */
    private final Long facadeBytesSent;
    private final String originatingHost;
    private final String urn;
    /**
     * Empty messages are stored as null, so a successful operation logs no error text.
     */
    private final String errorMessage;
    private final String responseCode;
    private final String modality;
    private final String respondingSite;
    private final String dataSourceResponseServer;
    private final String machineName;
    private final String transactionId;
    private final String vixSoftwareVersion;
    private final String debugInformation;
    private final String threadId;
    private final String vixSiteNumber;

    /**
     * errorMessage must not be null, since isEmpty is called on it directly.
     */
    private DicomTransaction(TransactionContext context, long startTime, String patientIcn, String queryType,
                             String queryFilter, String commandClassName, Integer itemCount, Long facadeBytesSent,
                             String originatingHost, String urn, String errorMessage, String responseCode,
                             String respondingSite) {
        this.startTime = startTime;
        // Measured at construction, with no stop time kept, so building the record late inflates
        // the logged duration.
        this.elapsedTime = System.currentTimeMillis() - startTime;
        this.patientIcn = patientIcn;
        this.queryType = queryType;
        this.queryFilter = queryFilter;
        this.commandClassName = commandClassName;
        this.itemCount = itemCount;
        this.facadeBytesSent = facadeBytesSent;
        this.originatingHost = originatingHost;
        this.urn = urn;
        this.errorMessage = errorMessage.isEmpty() ? null : errorMessage;
        this.responseCode = responseCode;
        this.respondingSite = respondingSite;
        // These values come from the context and not from the caller, so the record reflects
        // whichever context was passed in, normally the calling thread's.
        this.modality = context.getModality();
        this.dataSourceResponseServer = context.getDataSourceResponseServer();
        this.machineName = context.getMachineName();
        this.transactionId = context.getTransactionId();
        this.vixSoftwareVersion = context.getVixSoftwareVersion();
        this.debugInformation = context.getDebugInformation();
        this.threadId = context.getThreadId();
        this.vixSiteNumber = context.getVixSiteNumber();
    }

    /**
     * A move: its instances and bytes sent to the destination.
     */
    public DicomTransaction(TransactionContext context, MoveWrapper move) {
        // A move logs no ICN and uses the retrieve UID as its filter. Its response code is derived
        // from the error text: an empty message gives "200", anything else gives "400". Its
        // responding site is the move's own site code, and its URN comes from the context.
        this(context, move.getStartMillis(), null, move.getRequestTypeString(), move.getRetrieveUid(), "C-MOVE",
                move.getTotalInstances(), move.getByteCount(), move.getCallingIp(), context.getUrn(),
                move.getErrorMessage(), move.getErrorMessage().isEmpty() ? "200" : "400", move.getSiteCode());
    }

    /**
     * A find: the items it sent back.
     */
    public DicomTransaction(TransactionContext context, DicomQuery query, FindProcessor find) {
        // A find logs its filter as key type and key joined by a space, for example "STUDY 1.2.3".
        // When no key was found this reads "null null". find.patientInfo is read directly, so it
        // must be set before this record is built.
        this(context, query.getStartMillis(), find.patientInfo.getIcn(), find.getRequestTypeString(),
                query.getQueryKeyType() + " " + query.getLogQueryKey(), "C-FIND", find.getItemSentCount(), null,
                query.getCallingIp(), find.getStudyUrn(), find.getErrorMessage(), find.getResponseCode(),
                context.getSiteNumber());
    }

    @Override public Long getStartTime() { return startTime; }
    @Override public Long getElapsedTime() { return elapsedTime; }
    @Override public String getPatientIcn() { return patientIcn; }
    @Override public String getQueryType() { return queryType; }
    @Override public String getQueryFilter() { return queryFilter; }
    @Override public String getCommandClassName() { return commandClassName; }
    @Override public Integer getItemCount() { return itemCount; }
    @Override public Long getFacadeBytesSent() { return facadeBytesSent; }
    /**
     * The getters below that return null are fields this record never fills.
     */
    @Override public Long getFacadeBytesReceived() { return null; }
    @Override public Long getDataSourceBytesSent() { return null; }
    @Override public Long getDataSourceBytesReceived() { return null; }
    @Override public String getQuality() { return null; }
    @Override public String getMachineName() { return machineName; }
    @Override public String getRequestingSite() { return null; }
    @Override public String getOriginatingHost() { return originatingHost; }
    @Override public String getUser() { return null; }
    @Override public String getTransactionId() { return transactionId; }
    @Override public String getUrn() { return urn; }
    @Override public String getErrorMessage() { return errorMessage; }
    @Override public String getModality() { return modality; }
    @Override public String getPurposeOfUse() { return null; }
    @Override public String getDatasourceProtocol() { return null; }
    @Override public Boolean isCacheHit() { return null; }
    @Override public String getResponseCode() { return responseCode; }
    @Override public String getExceptionClassName() { return null; }
    @Override public String getRealmSiteNumber() { return null; }
    @Override public Long getTimeToFirstByte() { return null; }
    @Override public String getVixSoftwareVersion() { return vixSoftwareVersion; }
    @Override public String getRespondingSite() { return respondingSite; }
    @Override public Integer getDataSourceItemsReceived() { return null; }
    /**
     * Always false, since both query types are logged as synchronous commands.
     */
    @Override public Boolean isAsynchronousCommand() { return false; }
    @Override public String getCommandId() { return null; }
    @Override public String getParentCommandId() { return null; }
    @Override public String getRemoteLoginMethod() { return null; }
    @Override public String getFacadeImageFormatSent() { return null; }
    @Override public String getFacadeImageQualitySent() { return null; }
    @Override public String getDataSourceImageFormatReceived() { return null; }
    @Override public String getDataSourceImageQualityReceived() { return null; }
    @Override public String getClientVersion() { return null; }
    @Override public String getDataSourceMethod() { return null; }
    @Override public String getDataSourceVersion() { return null; }
    @Override public String getDebugInformation() { return debugInformation; }
    @Override public String getDataSourceResponseServer() { return dataSourceResponseServer; }
    @Override public String getThreadId() { return threadId; }
    @Override public String getVixSiteNumber() { return vixSiteNumber; }
    @Override public String getRequestingVixSiteNumber() { return null; }
    @Override public String getSecurityTokenApplicationName() { return null; }
}
