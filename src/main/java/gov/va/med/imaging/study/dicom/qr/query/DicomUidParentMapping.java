package gov.va.med.imaging.study.dicom.qr.query;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The key every UID of one study maps to: the patient, the study UID and the context ID of each
 * URN the study was seen under.
 */
public class DicomUidParentMapping {
    private final String icn;
    private final String uid;
    private final Map<String, String> contextIdByUrn = new LinkedHashMap<>();

    public DicomUidParentMapping(String icn, String studyUid) {
        this.icn = icn;
        this.uid = studyUid;
    }

    public String getIcn() {
        return icn;
    }

    public String getUid() {
        return uid;
    }

    /**
     * A repeated URN replaces its context ID but keeps its first place in iteration order.
     */
    public synchronized void mapContextIdByUrn(String studyUrn, String contextId) {
        contextIdByUrn.put(studyUrn, contextId);
    }

    public synchronized String getContextId(String studyUrn) {
        return contextIdByUrn.get(studyUrn);
    }

    public synchronized Set<String> getStudyUrns() {
        // A copy is returned so callers can iterate while other threads add URNs.
        return new LinkedHashSet<>(contextIdByUrn.keySet());
    }

    /**
     * The URNs outside the "vap34" structure.
     */
    public synchronized Set<String> getLegacyUrns() {
        Set<String> legacy = new LinkedHashSet<>();
        for (String urn : contextIdByUrn.keySet()) {
            // This is a plain substring test: a URN containing "vap34" anywhere is left out.
            if (!urn.contains("vap34")) {
                legacy.add(urn);
            }
        }
        return legacy;
    }

    @Override
    public String toString() {
        return "DicomUidParentMapping{uid='" + uid + "', urns=" + getStudyUrns() + '}';
    }
}
