/*
 * Retrieves images asynchronously into the disk cache through a process-wide singleton that owns
 * three bounded thread pools: local site, bulk and remote. getImageAsync wraps a fetch in a
 * Callable that carries the caller's transaction id, then routes the Callable to a pool. It
 * returns an ImagePromise, which callers block on for the cached file path. A direct fetch goes
 * through DiskCacheProxy with the image's file name, and if that fails it falls back to the
 * URN-based fetch. init should run before getInstance so that the pool sizes and the local site
 * code are applied.
 */
package gov.va.med.imaging.study.dicom.qr.data.image;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DicomDataSet;

import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.cache.DiskCacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;
import gov.va.med.imaging.wrapper.data.PdfTagValues;
import gov.va.med.imaging.wrapper.pdf.Pdf2Dcm;
import gov.va.med.logging.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.axis.utils.StringUtils;

/**
 * This class is responsible for asynchronously retrieving images
 *
 */
public class ImageService {

    /**
     * These pools are static and shared. The constructor creates them once, and shutDown stops
     * them.
     */
    private static ThreadPoolExecutor localImageService;
    private static ThreadPoolExecutor remoteImageService;
    private static ThreadPoolExecutor bulkImageService;

    /**
     * Compared with each image's site id to decide whether the image goes to the local pool.
     */
    private final String localSiteCode;
    private static final int DEFAULT_QUEUE_SIZE = 10000;
    private static final int DEFAULT_POOL_SIZE = 100;

    private static final Logger LOGGER = Logger.getLogger(ImageService.class);
    private static ImageService instance;
    /**
     * Without a prior init, the service uses 100 threads, a 10000-task queue and an empty local
     * site code. In that case only images with an empty site id use the local pool.
     */
    public static ImageService getInstance(){
        if (instance == null ) {
            LOGGER.warn("ImageService was not initialized properly");
            instance = new ImageService(DEFAULT_POOL_SIZE, DEFAULT_QUEUE_SIZE, "");
        }
        return instance;
    }

    /**
     * Has effect only on the first call. Later calls, including calls after getInstance has
     * created a default instance, are ignored.
     */
    public static void init(int poolSize, int queueSize, String localSiteCode){
        if (instance == null)
            instance = new ImageService(poolSize, queueSize, localSiteCode);
    }

    private ImageService(int poolSize, int queueSize, String localSiteCode) {
       this.localSiteCode = localSiteCode;
       if (remoteImageService == null)
           remoteImageService = (ThreadPoolExecutor) getBoundedExecutorService(poolSize, queueSize);
       if (bulkImageService == null)
           bulkImageService = (ThreadPoolExecutor) getBoundedExecutorService(poolSize, queueSize);
       if (localImageService == null)
           localImageService = (ThreadPoolExecutor) getBoundedExecutorService(poolSize, queueSize);
    }

    /**
     * Returns the report at once when its DICOM file already exists and is readable. Otherwise it
     * fills the PDF tags from the data set and study, fetches the PDF through the non-direct path,
     * and wraps it into the report file path. Any failure returns null.
     */
    public ReportDTO downloadAndGenerateCernerPdfReport(PatientInfo patientInfo, DicomStudy study, DicomDataSet dataSet, DicomImage pdfImage) {
        try {
            String filePath = DiskCacheProxy.getCernerReportFilePath(patientInfo.getIcn(), study.getStudyUid());
            ReportDTO reportDTO = new ReportDTO(study, patientInfo, filePath, "DOC");
            File dcmFile = new File(filePath);
            if(dcmFile.isFile() && dcmFile.canRead()) {
                return reportDTO;
            }
            PdfTagValues tPdfTags = new PdfTagValues();
            tPdfTags.setPatientId(dataSet.getElementStringValue(DCM.E_PATIENT_ID));
            tPdfTags.setPatientSex(dataSet.getElementStringValue(DCM.E_PATIENTS_SEX));
            tPdfTags.setPatientBirthDate(dataSet.getElementStringValue(DCM.E_PATIENTS_BIRTH_DATE));
            tPdfTags.setPatientName(dataSet.getElementStringValue(DCM.E_PATIENTS_NAME));
            tPdfTags.setAccessionNumber(dataSet.getElementStringValue(DCM.E_ACCESSION_NUMBER));
            tPdfTags.setStudyUID(study.getStudyUid());
            tPdfTags.setStudyDescription(study.getDescription());
            tPdfTags.setSeriesUID(reportDTO.getSeriesUid());
            tPdfTags.setSopUID(reportDTO.getSopUid());
            tPdfTags.setSeriesDescription("Report");
            tPdfTags.setManufacturerModelName("CERNER");
            tPdfTags.setInstitutionName("CERNER");
            Date sdate = study.getProcedureDate();
            // Uses a fixed offset of five hours behind GMT with no daylight saving. A procedure
            // instant at 03:00 GMT is therefore written with the previous day's date and the time
            // 220000.000.
            TimeZone timeZone = TimeZone.getTimeZone("GMT-05:00");
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss.SSS");
            sdfDate.setTimeZone(timeZone);
            sdfTime.setTimeZone(timeZone);
            String studyDate = sdfDate.format(sdate);
            String studyTime = sdfTime.format(sdate);
            tPdfTags.setStudyDate(studyDate);
            tPdfTags.setStudyTime(studyTime);
            Pdf2Dcm doPdf = new Pdf2Dcm();
            ImagePromise promise = getImageAsync(pdfImage, patientInfo.getIcn(), false, study.getStudyUid(), false, "application/pdf");
            // The configured limit is a string parsed as seconds. A non-numeric value throws, and
            // the catch below turns that into a null result.
            String pdfFilePath = promise.blockForFilePath(Long.parseLong(QRService.getScpConfig().getImageFetchTimeLimit()));
            File srcFile = new File(pdfFilePath);
            // Returns null without writing any DICOM when the PDF fetch produced no file.
            if(!srcFile.exists()) { return null; }
            String localPath = doPdf.wrapPdf(tPdfTags, srcFile.toPath().toString(), dcmFile.toPath().toString());
            LOGGER.info("ImageService.wrapPdf PDF to DCM wrapping done for file: {} {}", localPath, filePath);
            return reportDTO;
        } catch (Exception e) {
            LOGGER.error("ImageService.wrapPdf Failed to wrap PDF to DICOM.", e);
            return null;
        }
    }

    public ImagePromise getImageAsync(DicomImage image, String icn, boolean useBulkService, String studyUid, boolean directToVista, String altContentTypes) {
        // transfer transaction id from parent thread to child thread
        String tid = TransactionContextFactory.get().getTransactionId();
        Callable<String> callable;
        // Direct fetches use the DicomImage overload with its share fallback. All other fetches
        // use the URN-based overload, which honours altContentTypes.
        if(directToVista) {
            callable = () -> {
                return getImage(image, icn, tid, studyUid);
            };
        } else {
            callable = () -> {
                return getImage(image.getImageURN(), icn, studyUid, tid, image.getSiteId(), image.getImageId(), altContentTypes);
            };
        }
        return submitCallable(useBulkService, callable, image, icn, studyUid, directToVista);
    }

    /**
     * Caches the image from its file name, passing a flag set when the URN contains "vap34". On
     * any exception it retries by URN with no alternate content types, using the transaction id
     * that prepareTransactionContext has just set on this thread. An empty retry result becomes
     * null.
     */
    private String getImage(DicomImage image, String icn, String tid, String studyUid){
        try {
            MetadataService.getInstance().prepareTransactionContext(tid);
            QRService.logTContext("getImage");
            return DiskCacheProxy.cacheImage(image.getImageId(), icn, image.getSiteId(), studyUid, image.getFullFilename(), image.getImageURN().contains("vap34"));
        }catch (Exception e){
            LOGGER.warn("Failed to cache image direct from Share, attempting Https", e);
            String filePath = getImage(image.getImageURN(), icn, studyUid, TransactionContextFactory.get().getTransactionId(), image.getSiteId(), image.getImageId(), null);
            if (StringUtils.isEmpty(filePath)){
                return null;
            }
            return filePath;
        }
    }

    /**
     * The argument order differs from the direct cacheImage call above and selects a different
     * DiskCacheProxy overload.
     */
    private String getImage(String imageURN, String icn, String studyUid, String tid, String siteId, String imageId, String altContentTypes){
        MetadataService.getInstance().prepareTransactionContext(tid);
        QRService.logTContext("getImage");
        return DiskCacheProxy.cacheImage(siteId, icn, studyUid, imageId, imageURN, altContentTypes);
    }

    /**
     * The site test comes before the bulk flag. With local code "660", an image from site "660"
     * goes to the local pool even when bulk is requested.
     */
    private ImagePromise submitCallable(boolean useBulkService, Callable<String> callable, DicomImage image, String icn, String studyUid, boolean directToVista){
        ImagePromise key = null;
        if (image.getSiteId().equals(localSiteCode)){
            key =  new ImagePromise(icn, image, studyUid, directToVista, useBulkService, localImageService.submit(callable));
        }else if (useBulkService){
            key =  new ImagePromise(icn, image, studyUid, directToVista, useBulkService, bulkImageService.submit(callable));
        }else{
            key = new ImagePromise(icn, image, studyUid, directToVista, useBulkService, remoteImageService.submit(callable));
        }
        return key;
    }

    /**
     * shutdownNow interrupts running fetches and drops queued ones. Futures of dropped tasks never
     * complete, so blockForFilePath on them returns null once its wait expires.
     */
    public static void shutDown(){
        if (remoteImageService != null )
            remoteImageService.shutdownNow();
        if (localImageService != null )
            localImageService.shutdownNow();
        if (bulkImageService != null)
            bulkImageService.shutdownNow();
    }

    /**
     * Each pool has a fixed size, with core equal to maximum, so the 30-second keep-alive never
     * removes a thread. Once queueSize tasks are waiting, submit throws RejectedExecutionException
     * under the default abort policy.
     */
    private ExecutorService getBoundedExecutorService(int poolSize, int queueSize) {
        BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<>(queueSize);
        return new ThreadPoolExecutor(poolSize, poolSize,30L, TimeUnit.SECONDS, workQueue);
    }

}
