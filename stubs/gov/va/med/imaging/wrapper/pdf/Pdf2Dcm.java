// Stand-in for the host server's PDF to DICOM wrapper.
package gov.va.med.imaging.wrapper.pdf;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomFileOutput;
import com.lbs.DCS.DicomSessionSettings;

import gov.va.med.imaging.wrapper.data.PdfTagValues;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Wraps a PDF file into an Encapsulated PDF DICOM instance.
 */
public class Pdf2Dcm
{
	private static final String ENCAPSULATED_PDF_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.1";

	/**
	 * Writes the PDF at pdfPath, with the tag values, as an Encapsulated PDF instance (modality
	 * DOC, MIME type application/pdf) to dcmPath, and returns dcmPath. Absent values are written
	 * empty.
	 */
	public String wrapPdf(PdfTagValues tags, String pdfPath, String dcmPath) throws IOException, DCSException
	{
		byte[] pdf = Files.readAllBytes(Paths.get(pdfPath));
		if (pdf.length % 2 != 0)
		{
			// DICOM values have even length.
			pdf = Arrays.copyOf(pdf, pdf.length + 1);
		}
		DicomDataSet ds = new DicomDataSet();
		ds.insert(DCM.E_SOPCLASS_UID, ENCAPSULATED_PDF_SOP_CLASS);
		ds.insert(DCM.E_SOPINSTANCE_UID, tags.getSopUID());
		ds.insert(DCM.E_STUDY_DATE, tags.getStudyDate());
		ds.insert(DCM.E_CONTENT_DATE, tags.getStudyDate());
		ds.insert(DCM.E_STUDY_TIME, tags.getStudyTime());
		ds.insert(DCM.E_CONTENT_TIME, tags.getStudyTime());
		ds.insert(DCM.E_ACCESSION_NUMBER, tags.getAccessionNumber());
		ds.insert(DCM.E_MODALITY, "DOC");
		ds.insert(DCM.E_CONVERSION_TYPE, "WSD");
		ds.insert(DCM.E_INSTITUTION_NAME, tags.getInstitutionName());
		ds.insert(DCM.E_STUDY_DESCRIPTION, tags.getStudyDescription());
		ds.insert(DCM.E_SERIES_DESCRIPTION, tags.getSeriesDescription());
		ds.insert(DCM.E_MANUFACTURERS_MODEL_NAME, tags.getManufacturerModelName());
		ds.insert(DCM.E_PATIENTS_NAME, tags.getPatientName());
		ds.insert(DCM.E_PATIENT_ID, tags.getPatientId());
		ds.insert(DCM.E_PATIENTS_BIRTH_DATE, tags.getPatientBirthDate());
		ds.insert(DCM.E_PATIENTS_SEX, tags.getPatientSex());
		ds.insert(DCM.E_STUDY_INSTANCE_UID, tags.getStudyUID());
		ds.insert(DCM.E_SERIES_INSTANCE_UID, tags.getSeriesUID());
		ds.insert(DCM.E_SERIES_NUMBER, 1);
		ds.insert(DCM.E_INSTANCE_NUMBER, 1);
		ds.insert(DCM.E_BURNED_IN_ANNOTATION, "YES");
		ds.insert(DCM.E_DOCUMENT_TITLE, tags.getSeriesDescription());
		ds.insert(DCM.E_MIME_TYPE_OF_ENCAPSULATED_DOCUMENT, "application/pdf");
		ds.insert(DCM.E_ENCAPSULATED_DOCUMENT, pdf);
		new DicomFileOutput(dcmPath, new DicomSessionSettings()).writeDataSet(ds);
		return dcmPath;
	}
}
