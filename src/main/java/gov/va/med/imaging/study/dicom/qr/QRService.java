package gov.va.med.imaging.study.dicom.qr;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.facade.configuration.ScpConfiguration;
import gov.va.med.imaging.study.dicom.qr.data.cache.DiskCacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.image.ImagePromise;
import gov.va.med.imaging.study.dicom.qr.data.image.ImageService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;
import gov.va.med.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The Q/R server's services: its configuration, the transaction context of each thread, and the
 * image downloads of a study.
 */
public class QRService {
    private static final Logger logger = Logger.getLogger(QRService.class);

    /**
     * Loads the configuration and starts the image service with its pool, queue and local site.
     */
    public static void setup() {
        // The image service is started from the configuration before the metadata service is first
        // touched.
        ScpConfiguration config = getScpConfig();
        ImageService.init(config.getImageThreadPoolSize(), config.getImageQueueSize(), config.getLocalSiteCode());
        // Called for its side effect: creates the singleton and its thread pool now rather than on
        // the first query.
        MetadataService.getInstance();
        logger.info("QRService set up, local site {}", config.getLocalSiteCode());
    }

    public static ScpConfiguration getScpConfig() {
        return ScpConfiguration.getConfiguration();
    }

    /**
     * Puts the transaction id on the calling thread's context.
     */
    public static void prepareTransactionContext(String transactionId) {
        // The context is per thread, so each worker thread serving a request has to call this
        // itself.
        TransactionContextFactory.get().setTransactionId(transactionId);
    }

    public static void logTContext(String where) {
        logger.debug("{} transaction {} thread {}", where, TransactionContextFactory.get().getTransactionId(),
                Thread.currentThread().getName());
    }

    public static String getRemoteVixHost(String siteCode) {
        return getRouter().getSiteHostName(siteCode);
    }

    /**
     * One promise per site image not in the SOP class block list, fetched by URN.
     */
    public static List<ImagePromise> downloadStudyAsync(DicomStudy study, String icn, List<String> sopClassBlackList) {
        return download(study, icn, sopClassBlackList, false);
    }

    /**
     * As downloadStudyAsync, but each image is read directly from its share path.
     */
    public static List<ImagePromise> downloadVistaStudyAsync(DicomStudy study, String icn, List<String> sopClassBlackList) {
        return download(study, icn, sopClassBlackList, true);
    }

    /**
     * Promises come in study order: series by series, then image by image within each series. A
     * SOP class is matched by exact UID.
     */
    private static List<ImagePromise> download(DicomStudy study, String icn, List<String> sopClassBlackList,
                                               boolean directToVista) {
        List<ImagePromise> promises = new ArrayList<>();
        for (DicomImage image : study.getImages()) {
            // Reports are built here, not fetched: they have no site.
            if (image.getSiteId() == null || sopClassBlackList.contains(image.getSopClassUid())) {
                continue;
            }
            promises.add(ImageService.getInstance().getImageAsync(image, icn, false, study.getStudyUid(), directToVista, null));
        }
        return promises;
    }

    /**
     * The site's server pushes the study's images into this cache before the move reads them.
     */
    public static void preCacheWithFdt(String contextId, String callingAe, String callingIp, String icn, String siteCode,
                                       String studyUid) {
        logger.info("FDT pre-cache of study {} at site {} for {}_{}", studyUid, siteCode, callingAe, callingIp);
        DicomStudy study = MetadataService.getInstance().getStudy(siteCode, icn, contextId, studyUid);
        // Images already in the cache are not fetched again. A failed fetch is only logged inside
        // cacheImage and returns null; this loop does not check it.
        for (DicomImage image : study.getImages()) {
            DiskCacheProxy.cacheImage(image.getSiteId(), icn, studyUid, image.getImageId(), image.getImageURN(), null);
        }
    }

    private static BaseWebFacadeRouter getRouter() {
        return (BaseWebFacadeRouter) FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
    }
}
