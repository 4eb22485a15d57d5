/*
 * Declares the structured report attribute tags as constants, and setup registers each one with
 * its DICOM value representation in the toolkit's data dictionary.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.DCS.AttributeTag;
import com.lbs.DCS.DicomDataDictionary;

/**
 * The project's data dictionary: the tags its structured reports use, beyond the toolkit's own.
 */
public class CustomDicomDataDictionary {
    /**
     * Each AttributeTag is built from a DICOM group and element number, in the standard
     * (gggg,eeee) form.
     */
    public static final AttributeTag E_CODE_VALUE = new AttributeTag(0x0008, 0x0100);
    public static final AttributeTag E_CODING_SCHEME_DESIGNATOR = new AttributeTag(0x0008, 0x0102);
    public static final AttributeTag E_CODE_MEANING = new AttributeTag(0x0008, 0x0104);
    public static final AttributeTag E_RELATIONSHIP_TYPE = new AttributeTag(0x0040, 0xA010);
    public static final AttributeTag E_VALUE_TYPE = new AttributeTag(0x0040, 0xA040);
    public static final AttributeTag E_CONCEPT_NAME_CODE_SEQUENCE = new AttributeTag(0x0040, 0xA043);
    public static final AttributeTag E_CONTINUITY_OF_CONTENT = new AttributeTag(0x0040, 0xA050);
    public static final AttributeTag E_TEXT_VALUE = new AttributeTag(0x0040, 0xA160);
    public static final AttributeTag E_COMPLETION_FLAG = new AttributeTag(0x0040, 0xA491);
    public static final AttributeTag E_VERIFICATION_FLAG = new AttributeTag(0x0040, 0xA493);
    public static final AttributeTag E_CONTENT_SEQUENCE = new AttributeTag(0x0040, 0xA730);

    /**
     * Adds all eleven tags above with their value representations, so the toolkit knows how to
     * encode and decode them. It runs only when setup is called, so it must run before data sets
     * that use these tags are built or read.
     */
    public static void setup() {
        DicomDataDictionary.addEntry(E_CODE_VALUE, "SH");
        DicomDataDictionary.addEntry(E_CODING_SCHEME_DESIGNATOR, "SH");
        DicomDataDictionary.addEntry(E_CODE_MEANING, "LO");
        DicomDataDictionary.addEntry(E_RELATIONSHIP_TYPE, "CS");
        DicomDataDictionary.addEntry(E_VALUE_TYPE, "CS");
        // The two SQ entries mark sequences, whose values are nested items and not plain strings.
        DicomDataDictionary.addEntry(E_CONCEPT_NAME_CODE_SEQUENCE, "SQ");
        DicomDataDictionary.addEntry(E_CONTINUITY_OF_CONTENT, "CS");
        // UT is the unlimited text representation, so the report text is not held to the length
        // limit of SH or LO.
        DicomDataDictionary.addEntry(E_TEXT_VALUE, "UT");
        DicomDataDictionary.addEntry(E_COMPLETION_FLAG, "CS");
        DicomDataDictionary.addEntry(E_VERIFICATION_FLAG, "CS");
        DicomDataDictionary.addEntry(E_CONTENT_SEQUENCE, "SQ");
    }
}
