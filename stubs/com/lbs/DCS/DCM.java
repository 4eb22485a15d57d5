// Stand-in for the DICOM toolkit's tag constants (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * The standard DICOM tags the code names, with their real numbers.
 */
public class DCM
{
	public static final AttributeTag E_SOPCLASS_UID = new AttributeTag(0x0008, 0x0016);
	public static final AttributeTag E_SOPINSTANCE_UID = new AttributeTag(0x0008, 0x0018);
	public static final AttributeTag E_STUDY_DATE = new AttributeTag(0x0008, 0x0020);
	public static final AttributeTag E_SERIES_DATE = new AttributeTag(0x0008, 0x0021);
	public static final AttributeTag E_CONTENT_DATE = new AttributeTag(0x0008, 0x0023);
	public static final AttributeTag E_STUDY_TIME = new AttributeTag(0x0008, 0x0030);
	public static final AttributeTag E_CONTENT_TIME = new AttributeTag(0x0008, 0x0033);
	public static final AttributeTag E_ACCESSION_NUMBER = new AttributeTag(0x0008, 0x0050);
	public static final AttributeTag E_QUERYRETRIEVE_LEVEL = new AttributeTag(0x0008, 0x0052);
	public static final AttributeTag E_RETRIEVE_AE_TITLE = new AttributeTag(0x0008, 0x0054);
	public static final AttributeTag E_MODALITY = new AttributeTag(0x0008, 0x0060);
	public static final AttributeTag E_MODALITIES_IN_STUDY = new AttributeTag(0x0008, 0x0061);
	public static final AttributeTag E_CONVERSION_TYPE = new AttributeTag(0x0008, 0x0064);
	public static final AttributeTag E_MANUFACTURER = new AttributeTag(0x0008, 0x0070);
	public static final AttributeTag E_INSTITUTION_NAME = new AttributeTag(0x0008, 0x0080);
	public static final AttributeTag E_STUDY_DESCRIPTION = new AttributeTag(0x0008, 0x1030);
	public static final AttributeTag E_SERIES_DESCRIPTION = new AttributeTag(0x0008, 0x103E);
	public static final AttributeTag E_MANUFACTURERS_MODEL_NAME = new AttributeTag(0x0008, 0x1090);
	public static final AttributeTag E_PATIENTS_NAME = new AttributeTag(0x0010, 0x0010);
	public static final AttributeTag E_PATIENT_ID = new AttributeTag(0x0010, 0x0020);
	public static final AttributeTag E_PATIENTS_BIRTH_DATE = new AttributeTag(0x0010, 0x0030);
	public static final AttributeTag E_PATIENTS_SEX = new AttributeTag(0x0010, 0x0040);
	public static final AttributeTag E_STUDY_INSTANCE_UID = new AttributeTag(0x0020, 0x000D);
	public static final AttributeTag E_SERIES_INSTANCE_UID = new AttributeTag(0x0020, 0x000E);
	public static final AttributeTag E_STUDY_ID = new AttributeTag(0x0020, 0x0010);
	public static final AttributeTag E_SERIES_NUMBER = new AttributeTag(0x0020, 0x0011);
	public static final AttributeTag E_INSTANCE_NUMBER = new AttributeTag(0x0020, 0x0013);
	public static final AttributeTag E_NUMBER_OF_STUDY_REL_SERIES = new AttributeTag(0x0020, 0x1206);
	public static final AttributeTag E_NUMBER_STUDY_REL_INSTANCES = new AttributeTag(0x0020, 0x1208);
	public static final AttributeTag E_NUM_SERIES_REL_INSTANCES = new AttributeTag(0x0020, 0x1209);
	public static final AttributeTag E_SAMPLES_PER_PIXEL = new AttributeTag(0x0028, 0x0002);
	public static final AttributeTag E_PHOTOMETRIC_INTERPRETATION = new AttributeTag(0x0028, 0x0004);
	public static final AttributeTag E_ROWS = new AttributeTag(0x0028, 0x0010);
	public static final AttributeTag E_COLUMNS = new AttributeTag(0x0028, 0x0011);
	public static final AttributeTag E_BITS_ALLOCATED = new AttributeTag(0x0028, 0x0100);
	public static final AttributeTag E_BITS_STORED = new AttributeTag(0x0028, 0x0101);
	public static final AttributeTag E_HIGH_BIT = new AttributeTag(0x0028, 0x0102);
	public static final AttributeTag E_PIXEL_REPRESENTATION = new AttributeTag(0x0028, 0x0103);
	public static final AttributeTag E_BURNED_IN_ANNOTATION = new AttributeTag(0x0028, 0x0301);
	public static final AttributeTag E_DOCUMENT_TITLE = new AttributeTag(0x0042, 0x0010);
	public static final AttributeTag E_ENCAPSULATED_DOCUMENT = new AttributeTag(0x0042, 0x0011);
	public static final AttributeTag E_MIME_TYPE_OF_ENCAPSULATED_DOCUMENT = new AttributeTag(0x0042, 0x0012);
	public static final AttributeTag E_PIXEL_DATA = new AttributeTag(0x7FE0, 0x0010);
}
