package gov.va.med.imaging.study.dicom.qr.data.cache;

import gov.va.med.imaging.study.dicom.qr.query.DicomUidParentMapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps every study, series and image UID a query has returned to its study's key, so later
 * queries and moves by that UID find the patient, the study and its context IDs.
 */
public class CacheProxy {
    /**
     * Concurrent map: queries on different threads add to it. A later mapping of the same UID
     * replaces the earlier one. Nothing here removes an entry.
     */
    private static final Map<String, DicomUidParentMapping> uidMappings = new ConcurrentHashMap<>();

    /**
     * @return the key the UID was mapped to, null when unknown
     */
    public static DicomUidParentMapping getUidMapping(String uid) {
        return uidMappings.get(uid);
    }

    public static void mapUidToQueryKey(String uid, DicomUidParentMapping mapping) {
        uidMappings.put(uid, mapping);
    }
}
