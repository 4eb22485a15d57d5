/*
 * Holds the DicomStudy objects found for one patient at one site.
 */
package gov.va.med.imaging.study.dicom.qr.data.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The studies one site holds for a patient.
 */
public class StudyList {
    private final List<DicomStudy> studyList;

    public StudyList() {
        this(new ArrayList<>());
    }

    public StudyList(List<DicomStudy> studyList) {
        // The list is stored as given and getStudyList returns that same list, so changes made
        // through either reference show in both.
        this.studyList = studyList;
    }

    public List<DicomStudy> getStudyList() {
        return studyList;
    }

    @Override
    public String toString() {
        return "StudyList" + studyList;
    }
}
