/*
 * Couples a pending Future, which yields a cached file path, with the patient ICN, image, study
 * UID and routing flags of the request that produced it. ImageService creates each instance when
 * it submits a fetch. Callers then wait for the path through blockForFilePath. Callers can also
 * derive a string key from the request fields with toCacheKey.
 */
package gov.va.med.imaging.study.dicom.qr.data.image;

import gov.va.med.imaging.url.vista.StringUtils;
import gov.va.med.logging.Logger;

import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to query the results of a future. It contains the Future as well as the meta-data of the image being fetched
 *
 */
public class ImagePromise {
    private final String icn;
    private final DicomImage image;
    private final String studyUid;
    private final boolean directToVista;
    private final boolean useBulkService;
    private final Future<String> futureFilePath;
    private static final Logger LOGGER = Logger.getLogger(ImagePromise.class);


    /**
     * Package-private, so only classes in this package, such as ImageService, can pair a Future
     * with its metadata.
     */
    ImagePromise(String icn, DicomImage image, String studyUid, boolean directToVista, boolean useBulkService, Future<String> futureFilePath) {
        this.icn = icn;
        this.image = image;
        this.studyUid = studyUid;
        this.directToVista = directToVista;
        this.useBulkService = useBulkService;
        this.futureFilePath = futureFilePath;
    }

    public String getIcn() {
        return icn;
    }

    /**
     * Concatenates the parts without separators and uses the IEN when the image UID is null or
     * empty. For example, ICN "123", site "660", UID "1.2", no bulk service and direct-to-VistA
     * gives "1236601.2falsetrue".
     */
    public String toCacheKey(){
        String imid = StringUtils.isEmpty(image.getImageUid()) ? image.getIen() : image.getImageUid() ;
        return icn + image.getSiteId() + imid + useBulkService + directToVista;
    }
    public boolean isDirectToVista() {
        return directToVista;
    }
    public DicomImage getImage() {
        return image;
    }

    public boolean isUseBulkService() {
        return useBulkService;
    }

    public String getStudyUid(){
        return studyUid;
    }

    @Override
    public String toString() {
        return "ImagePromise{" +
                "icn='" + icn + '\'' +
                ", image=" + image.toString() +
                ", studyUid='" + studyUid + '\'' +
                ", directToVista=" + directToVista +
                ", useBulkService=" + useBulkService +
                '}';
    }

    /**
     * Compares only the request fields and ignores the Future, so two submissions of the same
     * request are equal even though they wait on different tasks.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImagePromise that = (ImagePromise) o;
        if (directToVista != that.directToVista) return false;
        if (useBulkService != that.useBulkService) return false;
        if (!Objects.equals(icn, that.icn)) return false;
        if (!Objects.equals(image, that.image)) return false;
        return Objects.equals(studyUid, that.studyUid);
    }

    @Override
    public int hashCode() {
        int result = icn != null ? icn.hashCode() : 0;
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (studyUid != null ? studyUid.hashCode() : 0);
        result = 31 * result + (directToVista ? 1 : 0);
        result = 31 * result + (useBulkService ? 1 : 0);
        return result;
    }

    /**
     * Waits at most secondsToWait seconds. A timeout, interruption, cancellation or exception
     * inside the task is logged and turned into null. The task is left running after a timeout.
     */
    public String blockForFilePath(long secondsToWait){
        try{
            return futureFilePath.get(secondsToWait, TimeUnit.SECONDS);
        } catch (Exception e){
            LOGGER.error("Async Image Retrieval failed {} msg {}", this.image, e.getMessage());
            return null;
        }
    }

}
