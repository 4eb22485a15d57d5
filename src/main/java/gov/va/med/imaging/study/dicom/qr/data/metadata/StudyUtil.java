package gov.va.med.imaging.study.dicom.qr.data.metadata;

/**
 * Helpers over study lists.
 */
public class StudyUtil {

    /**
     * One study from the entries with that UID: the first entry, with the series of the others
     * that it lacks. Null when no entry has the UID.
     */
    public static DicomStudy consolidateStudy(StudyList studies, String studyUid) {
        DicomStudy consolidated = null;
        for (DicomStudy study : studies.getStudyList()) {
            // A null studyUid matches no entry, so the result is null. An entry whose own study
            // UID is null throws here.
            if (!study.getStudyUid().equals(studyUid)) {
                continue;
            }
            if (consolidated == null) {
                // The first match becomes the result. Later matches only add series whose UID it
                // does not yet hold, and they add them to its series list.
                consolidated = study;
                continue;
            }
            for (DicomSeries series : study.getSeries()) {
                if (!consolidated.seriesContain(series.getSeriesUid())) {
                    consolidated.getSeries().add(series);
                }
            }
        }
        return consolidated;
    }
}
