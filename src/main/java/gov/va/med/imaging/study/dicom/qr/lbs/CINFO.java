package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.APC.ComponentInfo;

/**
 * This application's component info, handed to the toolkit at setup.
 */
public class CINFO extends ComponentInfo {
    /**
     * One shared instance, built when the class loads. The private constructor keeps others from
     * making more.
     */
    private static final CINFO instance = new CINFO();

    private CINFO() {
    }

    public static CINFO getInstance() {
        return instance;
    }
}
