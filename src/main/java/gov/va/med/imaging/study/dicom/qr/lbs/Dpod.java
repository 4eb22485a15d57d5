/*
 * Describes one instance to send by C-STORE: its study, series and instance UIDs, the destination
 * AE title and the query key it belongs to. The values are set once in the constructor and never
 * change. Subclasses supply persistentId, which tells the library where the instance's file is.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.DCS.DicomPersistentObjectDescriptor;

/**
 * General Data Holding container for a C-STORE DicomPersistentObjectDescriptor.
 */
public class Dpod extends DicomPersistentObjectDescriptor {

    private final String studyUid;
    private final String destinationAe;
    private final String instanceUid;
    private final String seriesUid;
    private final String queryKey;



    /**
     * The imageUid argument is stored as the instance UID and is returned by getInstanceUid.
     */
    public Dpod(String studyUid, String destinationAe, String seriesUid, String imageUid, String queryKey) {
        this.studyUid = studyUid;
        this.destinationAe = destinationAe;
        this.instanceUid = imageUid;
        this.seriesUid = seriesUid;
        this.queryKey = queryKey;
    }

    public String getStudyUid() {
        return studyUid;
    }

    public String getDestinationTitle() {
        return destinationAe;
    }

    public String getInstanceUid() {
        return instanceUid;
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    public String getQueryKey() {
        return queryKey;
    }
}
