/*
 * Holds one image's identifiers and descriptive fields, copied from an Image and the DicomSeries
 * it belongs to, and is marshalled by JAXB field by field as an "image" element. The two-argument
 * constructor normalizes the source values: it fills defaults for a missing number or modality,
 * strips a UID suffix, and resolves the image type. Equality and hashing use only the seven
 * identity fields. Natural ordering sorts by image number.
 */
package gov.va.med.imaging.study.dicom.qr.data.image;

import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.enums.VistaImageType;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * POJO class that represents a DICOM image.
 *
 */
@XmlRootElement(name = "image")
@XmlAccessorType(XmlAccessType.FIELD)
public class DicomImage implements Comparable<DicomImage> {
    private String fullFilename;
    private String description;
    private String procedure;
    private String imageUid;
    private int imageNumber;
    private String ien;
    private String imageURN;
    private String siteId;
    private String imageId;
    private String modality;
    private String seriesUid;
    private String sopClassUid;
    private String studyContextId;
    private String imageType;

    /**
     * Leaves every String field null and imageNumber at 0 so JAXB can create an instance before it
     * fills the fields.
     */
    public DicomImage(){

    }

    public DicomImage(Image image, DicomSeries series){
        // A null or empty number becomes 0, and "12" becomes 12. A non-numeric value such as "12a"
        // throws NumberFormatException out of the constructor.
        this.imageNumber = StringUtils.isEmpty(image.getImageNumber()) ? 0 : Integer.parseInt(image.getImageNumber());
        // Removes every occurrence of the suffix, so "1.2.3.useLocalImage" is stored as "1.2.3".
        this.imageUid = image.getImageUid().replace(".useLocalImage", "");
        this.procedure = image.getProcedure();
        this.description = image.getDescription();
        this.fullFilename = image.getFullFilename();
        this.ien = image.getIen();
        // Falls back to the series modality when the image has none, so an image with an empty
        // modality in a "CT" series gets "CT".
        this.modality = StringUtils.isEmpty(image.getImageModality()) ? series.getModality() : image.getImageModality();
        this.siteId = image.getImageUrn().getOriginatingSiteId();
        // For originating site "200" the raw image UID is used, with any ".useLocalImage" suffix
        // still present. Every other site uses the id parsed from the image URN.
        this.imageId = image.getImageUrn().getOriginatingSiteId().equals("200") ? image.getImageUid() : image.getImageUrn().getImageId();
        this.imageURN = image.getImageUrn().toString();
        this.seriesUid = series.getSeriesUid();
        this.sopClassUid = image.getSopClassUid();
        this.studyContextId = series.getStudyContextId();
        // An image type that VistaImageType cannot resolve is stored as an empty string rather
        // than null.
        VistaImageType vistaImageType = VistaImageType.valueOfImageType(image.getImgType());
        setImageType(vistaImageType == null ? "" : vistaImageType.name());
    }

    public String getFullFilename(){
        return this.fullFilename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProcedure() {
        return procedure;
    }

    public String getImageUid() {
        return imageUid;
    }

    public int getImageNumber(){
        return imageNumber;
    }

    @Override
    public int compareTo(DicomImage o) {
        // Sorts ascending by image number, so comparing image 3 with image 7 gives -4 and image 3
        // comes first.
        return imageNumber - o.getImageNumber();
    }

    public String getIen() {
        return ien;
    }

    public String getImageURN() {
        return imageURN;
    }

    /**
     * Changes imageURN, which is part of equals and hashCode, so a changed instance no longer
     * matches the hash it was stored under in a set or map.
     */
    public void setImageURN(String imageURN) {
        this.imageURN = imageURN;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getImageId() {
        return imageId;
    }

    public String getModality() {
        return modality;
    }

    /**
     * Leaves out seriesUid and imageType.
     */
    @Override
    public String toString() {
        return "DicomImage{" +
                "studyContextId='" + studyContextId + '\'' +
                ", fullFilename='" + fullFilename + '\'' +
                ", description='" + description + '\'' +
                ", procedure='" + procedure + '\'' +
                ", imageUid='" + imageUid + '\'' +
                ", imageNumber=" + imageNumber +
                ", ien='" + ien + '\'' +
                ", imageURN='" + imageURN + '\'' +
                ", siteId='" + siteId + '\'' +
                ", imageId='" + imageId + '\'' +
                ", modality='" + modality + '\'' +
                ", sopClassUid='" + sopClassUid + '\'' +
                '}';
    }

    /**
     * Two images that differ only in description, procedure, number, series, SOP class, study
     * context or type still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DicomImage that = (DicomImage) o;
        if (!Objects.equals(fullFilename, that.fullFilename)) return false;
        if (!Objects.equals(imageUid, that.imageUid)) return false;
        if (!Objects.equals(ien, that.ien)) return false;
        if (!Objects.equals(imageURN, that.imageURN)) return false;
        if (!Objects.equals(siteId, that.siteId)) return false;
        if (!Objects.equals(imageId, that.imageId)) return false;
        return Objects.equals(modality, that.modality);
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals compares, so equal images always produce the
        // same hash. A null field adds 0.
        int result = fullFilename != null ? fullFilename.hashCode() : 0;
        result = 31 * result + (imageUid != null ? imageUid.hashCode() : 0);
        result = 31 * result + (ien != null ? ien.hashCode() : 0);
        result = 31 * result + (imageURN != null ? imageURN.hashCode() : 0);
        result = 31 * result + (siteId != null ? siteId.hashCode() : 0);
        result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
        result = 31 * result + (modality != null ? modality.hashCode() : 0);
        return result;
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    public String getSopClassUid(){
        return sopClassUid;
    }

    /**
     * Overwrites the SOP class UID that the constructor copied from the Image.
     */
    public void setSopClass(String sopClass){
        this.sopClassUid = sopClass;
    }

    /**
     * Replaces the suffix-stripped UID that the constructor set, which changes both equals and
     * hashCode.
     */
    public void imageUid(String sopUid){
        this.imageUid = sopUid;
    }


    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }
}
