/*
 * Pairs a received C-FIND message with the listener that handles it, so the two travel together.
 * Both are fixed when the object is built.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.DCS.DimseMessage;
import com.lbs.DDS.DicomDataServiceListener;

/**
 * Used to keep track of C-FIND messages that we receive
 */
public class FindWrapper {

    private final DimseMessage lbsQuery;
    private final DicomDataServiceListener listener;

    public FindWrapper(DimseMessage lbsQuery, DicomDataServiceListener listener) {
        this.lbsQuery = lbsQuery;
        this.listener = listener;
    }

    public DimseMessage getLbsQuery() {
        return lbsQuery;
    }

    public DicomDataServiceListener getListener() {
        return listener;
    }
}
