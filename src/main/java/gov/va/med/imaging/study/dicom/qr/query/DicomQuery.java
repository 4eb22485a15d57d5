/*
 * Wraps one received query message together with its association, and at construction works out
 * which hierarchy level and value the query is keyed on. The constructor captures the data set,
 * the move destination and the start time, then checks the four key tags from least to most
 * specific, so the last usable one wins. Level, UIDs, modalities and the date range are read from
 * the data set afresh on each call. getAeConfig matches the calling AE title and IP against the
 * service's SCP configuration.
 */
package gov.va.med.imaging.study.dicom.qr.query;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.AssociationInfo;
import com.lbs.DCS.AttributeTag;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DimseMessage;

import gov.va.med.imaging.facade.configuration.ScpCallingAE;
import gov.va.med.imaging.study.dicom.qr.QRService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A received C-FIND or C-MOVE: its level, its most specific key, its filters and who sent it.
 */
public class DicomQuery {

    /**
     * The four levels run from least to most specific, in the order the constructor checks them.
     */
    public enum HierarchyLevel {PATIENT, STUDY, SERIES, IMAGE}

    private final AssociationInfo associationInfo;
    private final DicomDataSet data;
    private final String destinationAe;
    private final long startMillis;
    /**
     * Stays null when none of the four key tags holds a usable value.
     */
    private HierarchyLevel queryKeyType;
    private String queryKey;

    /**
     * The key is the most specific UID the query fills: SOP instance, else series, else study,
     * else the patient ID. Empty and wildcard values do not count.
     */
    public DicomQuery(AssociationAcceptor acceptor, DimseMessage dimseMessage, long startMillis) {
        this.associationInfo = acceptor.getAssociationInfo();
        this.data = dimseMessage.data();
        this.destinationAe = dimseMessage.moveDestination();
        this.startMillis = startMillis;
        // Each setKey call overwrites the key when its tag is usable. For example, with patient ID
        // 123, study UID 1.2 and series UID "*", the key ends as STUDY "1.2". The series wildcard
        // is skipped, and no SOP instance UID is present to override the study.
        setKey(HierarchyLevel.PATIENT, DCM.E_PATIENT_ID);
        setKey(HierarchyLevel.STUDY, DCM.E_STUDY_INSTANCE_UID);
        setKey(HierarchyLevel.SERIES, DCM.E_SERIES_INSTANCE_UID);
        setKey(HierarchyLevel.IMAGE, DCM.E_SOPINSTANCE_UID);
    }

    private void setKey(HierarchyLevel level, AttributeTag tag) {
        String value = data.getElementStringValue(tag);
        // A blank value, or one holding either DICOM wildcard character, cannot name a single
        // entity, so it leaves the earlier key in place.
        if (!StringUtils.isBlank(value) && !value.contains("*") && !value.contains("?")) {
            queryKeyType = level;
            queryKey = value.trim();
        }
    }

    /**
     * @return the level of (0008,0052), null when the query has none
     */
    public HierarchyLevel getQueryLevel() {
        String level = data.getElementStringValue(DCM.E_QUERYRETRIEVE_LEVEL);
        // The value is trimmed and upper-cased first, so "study " maps to STUDY. Any text that is
        // not one of the four names makes valueOf throw IllegalArgumentException.
        return StringUtils.isBlank(level) ? null : HierarchyLevel.valueOf(level.trim().toUpperCase());
    }

    public HierarchyLevel getQueryKeyType() {
        return queryKeyType;
    }

    public String getQueryKey() {
        return queryKey;
    }

    /**
     * Returns the same value as getQueryKey.
     */
    public String getLogQueryKey() {
        return queryKey;
    }

    /**
     * These three return the raw tag values with no blank or wildcard filtering, unlike the key
     * chosen at construction.
     */
    public String getQueriedStudyUid() {
        return data.getElementStringValue(DCM.E_STUDY_INSTANCE_UID);
    }

    public String getQueriedSeriesUid() {
        return data.getElementStringValue(DCM.E_SERIES_INSTANCE_UID);
    }

    public String getQueriedSopInstanceUid() {
        return data.getElementStringValue(DCM.E_SOPINSTANCE_UID);
    }

    /**
     * @return the values of ModalitiesInStudy, empty when none or a wildcard is queried
     */
    public Set<String> getQueriedModalities() {
        Set<String> modalities = new HashSet<>();
        String value = data.getElementStringValue(DCM.E_MODALITIES_IN_STUDY);
        if (value != null) {
            // The regex is one literal backslash, the DICOM multi-value separator. For example,
            // "CT\MR" yields {CT, MR}, while "*" or "CT*" entries are dropped.
            for (String modality : value.split("\\\\")) {
                if (!StringUtils.isBlank(modality) && !modality.contains("*")) {
                    modalities.add(modality.trim());
                }
            }
        }
        return modalities;
    }

    /**
     * @return the start of the StudyDate range, unbounded when open
     */
    public Date getFromDate() {
        // StringUtils.substringBefore returns the whole text when there is no dash, so a single
        // date "20200101" is the start as well as the end. For "-20200101" the part before the
        // dash is blank, so the start is the earliest Date.
        String from = StringUtils.substringBefore(getStudyDate(), "-");
        // The extreme Date values stand for an open bound, so comparisons against them never
        // exclude a study.
        return StringUtils.isBlank(from) ? new Date(Long.MIN_VALUE) : parseDate(from);
    }

    /**
     * @return the end of the StudyDate range (a single date is both ends), unbounded when open
     */
    public Date getToDate() {
        String range = getStudyDate();
        // For "20200101-" the part after the dash is blank, which gives the latest Date. For
        // "20200101-20201231" the end is the 31st.
        String to = range.contains("-") ? StringUtils.substringAfter(range, "-") : range;
        return StringUtils.isBlank(to) ? new Date(Long.MAX_VALUE) : parseDate(to);
    }

    private String getStudyDate() {
        String value = data.getElementStringValue(DCM.E_STUDY_DATE);
        // A missing StudyDate becomes "", so both range getters return unbounded dates.
        return value == null ? "" : value.trim();
    }

    private static Date parseDate(String date) {
        // A new format is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects out-of-range values such as month 13. The resulting
        // ParseException is rethrown unchecked with the offending text.
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unreadable StudyDate " + date, e);
        }
    }

    public String getCallingTitle() {
        return associationInfo.callingTitle();
    }

    public String getCalledTitle() {
        return associationInfo.calledTitle();
    }

    public String getCallingIp() {
        return associationInfo.callingPresentationAddress();
    }

    /**
     * @return a C-MOVE's destination AE title
     */
    public String getDestinationAe() {
        return destinationAe;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public ScpCallingAE getAeConfig() {
        // The lookup uses both the AE title and the IP of the caller.
        return QRService.getScpConfig().getConfigForAe(getCallingTitle(), getCallingIp());
    }

    @Override
    public String toString() {
        return "DicomQuery{level=" + getQueryLevel() + ", keyType=" + queryKeyType + ", key='" + queryKey
                + "', calling=" + getCallingTitle() + '_' + getCallingIp() + '}';
    }
}
