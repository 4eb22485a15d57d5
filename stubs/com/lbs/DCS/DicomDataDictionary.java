// Stand-in for the DICOM toolkit's data dictionary (the real toolkit is proprietary).
package com.lbs.DCS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tag to VR. Preloaded with the tags of DCM; applications add their own entries.
 */
public class DicomDataDictionary
{
	private static final Map<AttributeTag, String> ENTRIES = new ConcurrentHashMap<>();

	static
	{
		Object[][] preload = {
			{DCM.E_SOPCLASS_UID, "UI"}, {DCM.E_SOPINSTANCE_UID, "UI"}, {DCM.E_STUDY_DATE, "DA"},
			{DCM.E_SERIES_DATE, "DA"}, {DCM.E_CONTENT_DATE, "DA"}, {DCM.E_STUDY_TIME, "TM"},
			{DCM.E_CONTENT_TIME, "TM"}, {DCM.E_ACCESSION_NUMBER, "SH"}, {DCM.E_QUERYRETRIEVE_LEVEL, "CS"},
			{DCM.E_RETRIEVE_AE_TITLE, "AE"}, {DCM.E_MODALITY, "CS"}, {DCM.E_MODALITIES_IN_STUDY, "CS"},
			{DCM.E_CONVERSION_TYPE, "CS"}, {DCM.E_MANUFACTURER, "LO"}, {DCM.E_INSTITUTION_NAME, "LO"},
			{DCM.E_STUDY_DESCRIPTION, "LO"}, {DCM.E_SERIES_DESCRIPTION, "LO"}, {DCM.E_MANUFACTURERS_MODEL_NAME, "LO"},
			{DCM.E_PATIENTS_NAME, "PN"}, {DCM.E_PATIENT_ID, "LO"}, {DCM.E_PATIENTS_BIRTH_DATE, "DA"},
			{DCM.E_PATIENTS_SEX, "CS"}, {DCM.E_STUDY_INSTANCE_UID, "UI"}, {DCM.E_SERIES_INSTANCE_UID, "UI"},
			{DCM.E_STUDY_ID, "SH"}, {DCM.E_SERIES_NUMBER, "IS"}, {DCM.E_INSTANCE_NUMBER, "IS"},
			{DCM.E_NUMBER_OF_STUDY_REL_SERIES, "IS"}, {DCM.E_NUMBER_STUDY_REL_INSTANCES, "IS"},
			{DCM.E_NUM_SERIES_REL_INSTANCES, "IS"}, {DCM.E_SAMPLES_PER_PIXEL, "US"},
			{DCM.E_PHOTOMETRIC_INTERPRETATION, "CS"}, {DCM.E_ROWS, "US"}, {DCM.E_COLUMNS, "US"},
			{DCM.E_BITS_ALLOCATED, "US"}, {DCM.E_BITS_STORED, "US"}, {DCM.E_HIGH_BIT, "US"},
			{DCM.E_PIXEL_REPRESENTATION, "US"}, {DCM.E_BURNED_IN_ANNOTATION, "CS"}, {DCM.E_DOCUMENT_TITLE, "ST"},
			{DCM.E_ENCAPSULATED_DOCUMENT, "OB"}, {DCM.E_MIME_TYPE_OF_ENCAPSULATED_DOCUMENT, "LO"},
			{DCM.E_PIXEL_DATA, "OW"}};
		for (Object[] entry : preload)
			ENTRIES.put((AttributeTag) entry[0], (String) entry[1]);
	}

	public static void addEntry(AttributeTag tag, String vr)
	{
		ENTRIES.put(tag, vr);
	}

	/** The VR of the tag, null when unknown. */
	public static String vr(AttributeTag tag)
	{
		return ENTRIES.get(tag);
	}
}
