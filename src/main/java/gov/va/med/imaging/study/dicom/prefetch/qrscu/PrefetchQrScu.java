/*
 * Opens one association, finds the patient's studies at study level, then moves each requested
 * study the find returned to the destination AE over that same association, and releases it. The
 * matches come back as dcm4che objects. Whether anything should be tried again is left in a flag
 * the caller reads after sendQr returns.
 */
package gov.va.med.imaging.study.dicom.prefetch.qrscu;

import com.lbs.DCS.AssociationRequester;
import com.lbs.DCS.AttributeTag;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DimseMessage;

import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;

/**
 * The prefetch's Query/Retrieve SCU: finds the patient's studies on the Q/R server, so it maps
 * their UIDs, and moves the requested ones to a storage device.
 */
public class PrefetchQrScu {
    private static final Logger logger = Logger.getLogger(PrefetchQrScu.class);
    static final String CALLING_AE = "VIX_PREFETCH";
    private static final int PENDING = 0xFF00;

    /**
     * Reset at the start of each sendQr, so it describes only the latest call.
     */
    private boolean shouldRetry = false;

    /**
     * @return the patient's studies the find returned
     */
    public List<DicomObject> sendQr(String icn, String host, String calledAe, Set<DicomStudy> studies, String destAe)
            throws DCSException {
        shouldRetry = false;
        AssociationRequester requester = new AssociationRequester(host, calledAe, CALLING_AE);
        // The connect comes before the try, so the release in finally runs only for an association
        // that was opened, whether the find and moves succeed or throw.
        requester.connect();
        try {
            DicomDataSet query = new DicomDataSet();
            query.insert(DCM.E_QUERYRETRIEVE_LEVEL, "STUDY");
            query.insert(DCM.E_PATIENT_ID, icn);
            query.insert(DCM.E_STUDY_INSTANCE_UID, "");
            List<DicomObject> found = new ArrayList<>();
            Set<String> foundUids = new HashSet<>();
            for (DimseMessage response : requester.cFind(query)) {
                // Only pending responses hold a match; the final status response is skipped.
                if (response.status() == PENDING) {
                    found.add(toDicomObject(response.data()));
                    foundUids.add(response.data().getElementStringValue(DCM.E_STUDY_INSTANCE_UID));
                }
            }
            // Studies found but not requested are returned and not moved. A requested study the
            // find did not return is also not moved, and it marks a retry.
            for (DicomStudy study : studies) {
                if (!foundUids.contains(study.getStudyUid())) {
                    logger.warn("PREFETCH - study {} not found for {} on {}", study.getStudyUid(), icn, calledAe);
                    shouldRetry = true;
                    continue;
                }
                DicomDataSet move = new DicomDataSet();
                move.insert(DCM.E_QUERYRETRIEVE_LEVEL, "STUDY");
                move.insert(DCM.E_STUDY_INSTANCE_UID, study.getStudyUid());
                DimseMessage result = requester.cMove(move, destAe);
                logger.info("PREFETCH - move of {} to {} status {} completed {} failed {}", study.getStudyUid(), destAe,
                        result.status(), result.completedSubOperations(), result.failedSubOperations());
                // A move counts as failed on an error status or when any sub-operation failed,
                // even if others completed; the loop goes on to the next study either way.
                if (result.isError() || result.failedSubOperations() > 0) {
                    shouldRetry = true;
                }
            }
            return found;
        } finally {
            requester.release();
        }
    }

    /**
     * Every element is copied as its string value under the same tag number.
     */
    private static DicomObject toDicomObject(DicomDataSet dataSet) {
        DicomObject object = new BasicDicomObject();
        for (AttributeTag tag : dataSet.tags()) {
            object.putString(tag.tag(), dataSet.getElementStringValue(tag));
        }
        return object;
    }

    /**
     * True when a requested study was not found or a move failed.
     */
    public boolean isShouldRetry() {
        return shouldRetry;
    }
}
