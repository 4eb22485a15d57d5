/*
 * Answers C-FIND queries whose key is an image UID. It finds that image and its series in the
 * study held by the parent class and sends either one as the response, depending on the query
 * level. The constructor rejects the query when the UID is not in the study.
 */
package gov.va.med.imaging.study.dicom.qr.query.find;

import com.lbs.DDS.DDSException;

import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.lbs.FindWrapper;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.logging.Logger;

public class ImageFindProcessor
extends StudyFindProcessor {
    /**
     * Field initializers run after the superclass constructor returns and before the body below.
     * This scan therefore sees the study the parent constructor left, and it fills series as a
     * side effect.
     */
    private final DicomImage image = this.getImageFromStudy(this.study);
    /**
     * Having no initializer matters here: one would run after the scan above and erase the series
     * it stored.
     */
    private DicomSeries series;
    private static final Logger LOGGER = Logger.getLogger(ImageFindProcessor.class);

    public ImageFindProcessor(DicomQuery dicomQuery, FindWrapper wrapper, PatientInfo patientInfo, String studyUrn, String contextId) throws DDSException {
        super(dicomQuery, wrapper, patientInfo, studyUrn, contextId);
        if (this.image == null) {
            throw new DDSException("Did not find image " + dicomQuery.getQueryKey());
        }
        LOGGER.info("Processing Image Find for patient {} study {} image {}", patientInfo.getIcn(), this.study.getStudyUid(), this.image.getImageUid());
    }

    // Also remembers the series containing the matched image.
    private DicomImage getImageFromStudy(DicomStudy study) {
        for (DicomSeries series : study.getSeries()) {
            for (DicomImage image : series.getImages()) {
                // Set before the UID test, so on a match it holds the series that contains the
                // image. With no match it ends as the last series that had images, and the
                // constructor then throws.
                this.series = series;
                if (image.getImageUid() == null || !image.getImageUid().equals(this.getDicomQuery().getQueryKey())) continue;
                return image;
            }
        }
        return null;
    }

    @Override
    void sendSeriesFindResponse() throws DDSException {
        VDicomDataService.sendSeriesCFindResponse(this.series, this.getDicomQuery().getCalledTitle(), this.getFindWrapper(), this.study, this.patientInfo);
    }

    @Override
    void sendImageFindResponse() throws DDSException {
        VDicomDataService.sendImageCFindResponse(this.image, this.getDicomQuery().getCalledTitle(), this.getFindWrapper(), this.study, this.patientInfo);
    }

    @Override
    public String getRequestTypeString() {
        // For example, calling title "WS1" and site number "660" give "Image C-FIND: WS1 <- 660".
        return "Image C-FIND: " + this.getDicomQuery().getCallingTitle() + " <- " + this.study.getSiteNumber();
    }

    @Override
    protected void logErrorInternal(Throwable toLog) {
        LOGGER.error("Image C-FIND failed {}", toLog, this);
    }

    @Override
    public String toString() {
        return "ImageFindProcessor{image=" + this.image + ", series=" + this.series + ", study=" + this.study + '}';
    }
}
