/*
 * Tracks the progress of one C-MOVE request: its destination AE, retrieve UID, start time, site,
 * context and calling IP. It can be built from a MoveProcessor or from a MoveRetryProcessor.
 * Callers set the instance total and byte count, number each instance through processInstance, and
 * collect error messages. Equality, hashCode and getMapKey all depend only on the destination AE
 * and the retrieve UID, so one request keeps the same identity whatever its counters hold.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import gov.va.med.imaging.study.dicom.qr.query.move.MoveProcessor;
import gov.va.med.imaging.study.dicom.qr.query.move.MoveRetryProcessor;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Objects we use to keep track of what we've processed
 */
public class MoveWrapper implements Serializable {

    private static final long serialVersionUID = 6L;

    private final String destAe;
    private final String retrieveUid;
    /**
     * Stays 0 until setTotalInstanceCount is called, so the totals below report 0 before then.
     */
    private int totalInstanceCount;
    private final long startTime;
    private final String contextId;
    private final String siteId;
    /**
     * Replaced as a whole by setByteCount. Nothing in this class adds to it.
     */
    private long byteCount = 0;
    private final String callingIp;
    /**
     * The set drops repeated messages, and the order in which getErrorMessage joins them is not
     * fixed.
     */
    private final Set<String> errorsEncountered = new HashSet<>();
    /**
     * Atomic so that several threads can number instances without a lock.
     */
    private final AtomicInteger processedInstanceCount = new AtomicInteger(0);

    public MoveWrapper(MoveProcessor moveProcessor) {
        this.destAe = moveProcessor.getDicomQuery().getDestinationAe();
        this.retrieveUid = moveProcessor.getDicomQuery().getQueryKey();
        this.startTime = moveProcessor.getDicomQuery().getStartMillis();
        this.siteId = moveProcessor.getSiteId();
        this.contextId = moveProcessor.getContextId();
        this.callingIp = moveProcessor.getDicomQuery().getCallingIp();
    }

    public MoveWrapper(MoveRetryProcessor retryProcessor) {
        this.destAe = retryProcessor.getDestAe();
        this.retrieveUid = retryProcessor.getQueryKey();
        this.startTime = retryProcessor.getStartTime();
        this.siteId = retryProcessor.getSiteId();
        this.contextId = retryProcessor.getContextId();
        this.callingIp = retryProcessor.getCallingIp();
    }

    /**
     * Atomic counter of the instances processed as part of this wrapper
     *
     * @return Number of instances processed before this call.
     */
    public int processInstance() {
        // The first call returns 0, the second returns 1, and so on. Each caller gets a distinct
        // number.
        return processedInstanceCount.getAndIncrement();
    }

    public String getDestinationAe() {
        return destAe;
    }

    public String getRetrieveUid() {
        return retrieveUid;
    }

    /**
     * Each instance has a Sub-Operation that fetches a file and a Sub-Operation that Sends a file.
     *
     * @return number of instance sub-operations this wrapper represents on the scp.
     */
    public int getTotalInstanceProcesses() {
        // Five instances give 10 sub-operations.
        return totalInstanceCount * 2;
    }

    public void setTotalInstanceCount(int totalInstanceCount) {
        this.totalInstanceCount = totalInstanceCount;
    }

    public long getByteCount() {
        return byteCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
    }

    /**
     * Counters, byte count and errors are ignored, so two wrappers for the same destination and
     * retrieve UID are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MoveWrapper that = (MoveWrapper) o;
        if (!Objects.equals(destAe, that.destAe)) return false;
        return Objects.equals(retrieveUid, that.retrieveUid);
    }

    @Override
    public int hashCode() {
        int result = destAe != null ? destAe.hashCode() : 0;
        result = 31 * result + (retrieveUid != null ? retrieveUid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Measured when toString is called, so each call reports a different elapsed time.
        long perfTime = System.currentTimeMillis() - startTime;
        return "MoveWrapper{" +
                "destAe='" + destAe + '\'' +
                ", retrieveUid='" + retrieveUid + '\'' +
                ", totalInstanceCount=" + totalInstanceCount +
                ", byteCount=" + byteCount +
                ", perfTime=" + perfTime +
                '}';
    }

    public String getSiteCode() {
        return siteId;
    }

    public String getContextId() {
        return contextId;
    }

    public String getErrorMessage() {
        // Returns an empty string when no errors were added.
        return String.join(",", errorsEncountered);
    }

    public void addErrorMessage(String errMsg) {
        errorsEncountered.add(errMsg);
    }

    public String getRequestTypeString() {
        // For example, "C-STORE: DESTAE <- 660".
        return "C-STORE: " + getDestinationAe() + " <- " + getSiteCode();
    }

    public Long getStartMillis() {
        return startTime;
    }

    public String getCallingIp() {
        return callingIp;
    }

    public Integer getTotalInstances() {
        return totalInstanceCount;
    }

    public String getMapKey() {
        // Joined with no separator. For example, retrieve UID "1.2.3" and AE "STORE" give
        // "1.2.3STORE".
        return retrieveUid + destAe;
    }
}
