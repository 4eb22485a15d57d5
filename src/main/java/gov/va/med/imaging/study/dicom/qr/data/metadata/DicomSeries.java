/*
 * Holds one series' fields and its instances. These are either copied from a site's business
 * series or, for a report, a single built instance.
 */
package gov.va.med.imaging.study.dicom.qr.data.metadata;

import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of a DicomStudy. Its images stay in a list: DicomImage.compareTo ties on equal image
 * numbers, so a sorted set would drop images.
 */
public class DicomSeries {
    private final String seriesUid;
    private final int seriesNumber;
    private final String modality;
    private final String description;
    private final String sopClassUid;
    private final String studyContextId;
    private final List<DicomImage> images = new ArrayList<>();

    /**
     * The fields are set before the loop because each DicomImage is given this series while it is
     * built. The images keep the business series' order.
     */
    public DicomSeries(Series series, DicomStudy study) {
        this.seriesUid = series.getSeriesUid();
        this.seriesNumber = series.getSeriesNumber();
        this.modality = series.getModality();
        this.description = series.getDescription();
        this.sopClassUid = series.getSopClassUid();
        this.studyContextId = study.getContextId();
        for (Image image : series.getImages()) {
            images.add(new DicomImage(image, this));
        }
    }

    /**
     * A report series holding its one instance.
     */
    DicomSeries(String seriesUid, String modality, String sopClassUid, String studyContextId, DicomImage report) {
        this.seriesUid = seriesUid;
        // A report series gets number 0 and the fixed description "Report"; DicomStudy.addReport
        // builds it this way.
        this.seriesNumber = 0;
        this.modality = modality;
        this.description = "Report";
        this.sopClassUid = sopClassUid;
        this.studyContextId = studyContextId;
        images.add(report);
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public String getModality() {
        return modality;
    }

    public String getDescription() {
        return description;
    }

    public String getSopClassUid() {
        return sopClassUid;
    }

    public String getStudyContextId() {
        return studyContextId;
    }

    /**
     * Returns the live list, so a caller that adds or removes images changes the series itself.
     */
    public List<DicomImage> getImages() {
        return images;
    }

    @Override
    public String toString() {
        return "DicomSeries{seriesUid='" + seriesUid + "', modality='" + modality + "', images=" + images.size() + '}';
    }
}
