/*
 * Copies a site's business study into DICOM-facing fields and wraps each of its series as a
 * DicomSeries. The series list stays open so reports can be appended as extra series. Lookups and
 * getImages walk all series and so include reports, while getImageCount subtracts them again. Site
 * type and cache layout are read off the site number and the study URN.
 */
package gov.va.med.imaging.study.dicom.qr.data.metadata;

import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;
import gov.va.med.imaging.exchange.enums.VistaImageType;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A study of one site as the DICOM queries see it, built from the site's business study. Reports
 * added to it become one more series holding one instance.
 */
public class DicomStudy {
    static final String SC_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.7";
    static final String SR_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.88.11";
    static final String PDF_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.1";

    private final String studyUid;
    private final String studyURN;
    private final String contextId;
    private final String siteNumber;
    private final String siteAbbr;
    private final String patientName;
    private final Date procedureDate;
    private final String description;
    private final String procedure;
    private final Set<String> modalities;
    private final String accessionNumber;
    private final String alternateExamNumber;
    private final String groupIen;
    private final String cptCode;
    private final String specialty;
    private final List<DicomSeries> series = new ArrayList<>();
    /**
     * Counts each added report series. getImageCount relies on each of them holding exactly one
     * instance, which addReport ensures.
     */
    private int reportCount = 0;

    public DicomStudy(Study study) {
        this.studyUid = study.getStudyUid();
        this.studyURN = study.getStudyUrn();
        this.contextId = study.getContextId();
        this.siteNumber = study.getSiteNumber();
        this.siteAbbr = study.getSiteAbbr();
        this.patientName = study.getPatientName();
        this.procedureDate = study.getProcedureDate();
        this.description = study.getDescription();
        this.procedure = study.getProcedure();
        // Copied into a new set, so duplicate modalities collapse and later changes to the
        // business study's list do not show here.
        this.modalities = new HashSet<>(study.getModalities());
        this.accessionNumber = study.getAccessionNumber();
        this.alternateExamNumber = study.getAlternateExamNumber();
        this.groupIen = study.getGroupIen();
        this.cptCode = study.getCptCode();
        this.specialty = study.getSpecialty();
        // Runs after contextId is set, because each DicomSeries copies the study's context ID
        // while it is built.
        for (Series s : study.getSeries()) {
            series.add(new DicomSeries(s, this));
        }
    }

    /**
     * A null report is ignored. Modality "SR" in any case gets the SR class; anything else, "SC"
     * included, gets the SC class, and both are typed DICOM.
     */
    public void addVistaReport(ReportDTO reportDTO) {
        if (reportDTO == null) {
            return;
        }
        addReport(reportDTO, "SR".equalsIgnoreCase(reportDTO.getModality()) ? SR_SOP_CLASS : SC_SOP_CLASS,
                VistaImageType.DICOM.name());
    }

    public void addCernerReport(ReportDTO reportDTO) {
        addReport(reportDTO, PDF_SOP_CLASS, VistaImageType.PDF.name());
    }

    private void addReport(ReportDTO reportDTO, String sopClass, String imageType) {
        DicomImage image = new DicomImage();
        // The built instance carries the report's SOP UID and the study's own URN; no site ID is
        // set on it here.
        image.imageUid(reportDTO.getSopUid());
        image.setSopClass(sopClass);
        image.setImageURN(studyURN);
        image.setDescription("Report");
        image.setImageType(imageType);
        // Each call appends a new series, so adding the same report twice gives two report series
        // and a report count of two.
        series.add(new DicomSeries(reportDTO.getSeriesUid(), reportDTO.getModality(), sopClass, contextId, image));
        reportCount++;
    }

    /**
     * A linear scan. A null uid throws, while series with null UIDs simply do not match.
     */
    public boolean seriesContain(String uid) {
        for (DicomSeries s : series) {
            if (uid.equals(s.getSeriesUid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the full instance list on each call, so report instances match too.
     */
    public boolean imagesContain(String uid) {
        for (DicomImage image : getImages()) {
            if (uid.equals(image.getImageUid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every instance of every series, reports included.
     */
    public List<DicomImage> getImages() {
        List<DicomImage> images = new ArrayList<>();
        for (DicomSeries s : series) {
            images.addAll(s.getImages());
        }
        return images;
    }

    /**
     * The site's images only: added reports are not counted.
     */
    public int getImageCount() {
        // Example: three series of 10 images plus one report give 31 instances, an image count of
        // 30 and a series count of 4.
        return getImages().size() - reportCount;
    }

    public int getSeriesCount() {
        return series.size();
    }

    public boolean isVistA() {
        // Any site number not starting with "200" counts as VistA: "660" gives true and "2001"
        // gives false. A null site number throws.
        return !siteNumber.startsWith("200");
    }

    public boolean isStudyInNewDataStructure() {
        // The same "vap34" test that DiskCacheProxy applies to image URNs to pick its per-study
        // cache layout.
        return studyURN.contains("vap34");
    }

    /**
     * A live list, so reports added later show up in it.
     */
    public List<DicomSeries> getSeries() {
        return series;
    }

    public String getStudyUid() {
        return studyUid;
    }

    public String getStudyURN() {
        return studyURN;
    }

    public String getContextId() {
        return contextId;
    }

    public String getSiteNumber() {
        return siteNumber;
    }

    public String getSiteAbbr() {
        return siteAbbr;
    }

    public String getPatientName() {
        return patientName;
    }

    public Date getProcedureDate() {
        return procedureDate;
    }

    public String getDescription() {
        return description;
    }

    public String getProcedure() {
        return procedure;
    }

    public Set<String> getModalities() {
        return modalities;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public String getAlternateExamNumber() {
        return alternateExamNumber;
    }

    public String getGroupIen() {
        return groupIen;
    }

    public String getCptCode() {
        return cptCode;
    }

    public String getSpecialty() {
        return specialty;
    }

    @Override
    public String toString() {
        return "DicomStudy{studyURN='" + studyURN + "', studyUid='" + studyUid + "', series=" + series.size() + '}';
    }
}
