package gov.va.med.imaging.study.dicom.qr.data.cache;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The disk cache of images and reports, under the folder the DICOM_CACHE_DIR setting names
 * (system property, then environment variable, default "cache"). Images of the "vap34" structure
 * are kept per study, the others per site and patient. Only what is not cached yet is fetched.
 */
public class DiskCacheProxy {
    private static final Logger logger = Logger.getLogger(DiskCacheProxy.class);

    /**
     * Read on every call, so a changed property applies to the next path built.
     */
    static File cacheRoot() {
        String env = System.getenv("DICOM_CACHE_DIR");
        return new File(System.getProperty("DICOM_CACHE_DIR", env == null ? "cache" : env));
    }

    private static File imageFile(String siteId, String icn, String studyUid, String imageId, boolean isP34, String extension) {
        String name = imageId + "." + extension;
        // For example, a P34 image becomes cache/vap34/<study>/<site>-<image>.dcm, otherwise
        // cache/<site>/<icn>/<study>/<image>.dcm. The site prefix keeps images of different sites
        // apart in one study folder.
        if (isP34) {
            return Paths.get(cacheRoot().getPath(), "vap34", studyUid, siteId + "-" + name).toFile();
        }
        return Paths.get(cacheRoot().getPath(), siteId, icn, studyUid, name).toFile();
    }

    /**
     * One file per patient, study and modality, so a study's SC and SR reports are separate files.
     */
    public static String getReportFilePath(String icn, String studyUid, String modality) {
        return Paths.get(cacheRoot().getPath(), "reports", icn, studyUid, modality + ".dcm").toString();
    }

    public static String getCernerReportFilePath(String icn, String studyUid) {
        return getReportFilePath(icn, studyUid, "DOC");
    }

    /**
     * Copies the image from its share path into the cache.
     *
     * @return the cached file's path
     */
    public static String cacheImage(String imageId, String icn, String siteId, String studyUid, String fullFilename,
                                    boolean isP34) throws IOException {
        File cached = imageFile(siteId, icn, studyUid, imageId, isP34, "dcm");
        // A cached file is reused as is and never refreshed.
        if (!cached.isFile()) {
            store(cached, Files.readAllBytes(Paths.get(fullFilename)));
        }
        return cached.getPath();
    }

    /**
     * Fetches the image by its URN from the site's server into the cache.
     *
     * @return the cached file's path, null when the fetch failed
     */
    public static String cacheImage(String siteId, String icn, String studyUid, String imageId, String imageURN,
                                    String altContentTypes) {
        // The layout is chosen by "vap34" in the URN. A PDF is stored with a .pdf extension.
        File cached = imageFile(siteId, icn, studyUid, imageId, imageURN.contains("vap34"),
                "application/pdf".equals(altContentTypes) ? "pdf" : "dcm");
        try {
            if (!cached.isFile()) {
                BaseWebFacadeRouter router = (BaseWebFacadeRouter) FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
                store(cached, router.getImage(imageURN, altContentTypes));
            }
            return cached.getPath();
        } catch (IOException e) {
            logger.error("Failed to cache image {} msg {}", e, imageURN, e.getMessage());
            return null;
        }
    }

    public static boolean isImageCached(String siteId, String icn, String imageId, String studyUid, boolean isP34) {
        // Looks only for the .dcm file, so a cached PDF is not seen here.
        return imageFile(siteId, icn, studyUid, imageId, isP34, "dcm").isFile();
    }

    /**
     * Writes beside the target and moves into place, so a reader never sees a partial file.
     */
    private static void store(File target, byte[] content) throws IOException {
        target.getParentFile().mkdirs();
        // The temp file sits in the target folder so the move stays on one file system. If two
        // threads cache the same image, both write and the last move wins.
        Path part = Files.createTempFile(target.getParentFile().toPath(), target.getName(), ".part");
        Files.write(part, content);
        Files.move(part, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
