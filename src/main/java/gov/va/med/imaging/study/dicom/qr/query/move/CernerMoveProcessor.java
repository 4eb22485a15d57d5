/*
 * Handles a C-MOVE for a study whose URN marks it as Cerner data, reusing the base move flow with
 * the fixed site code "200CRNR". The constructor flags a report move when the key is not
 * study-level, is not a series or image UID of the loaded study, and the URN lacks "vap34". After
 * the base image download, downloadStudy finds the study's PDF image and has the image service
 * build a report from it. It uses the DICOM file of the first downloaded object as input and
 * appends the report as an extra descriptor.
 */
package gov.va.med.imaging.study.dicom.qr.query.move;

import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DDS.DDSException;

import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.image.ImageService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;
import gov.va.med.imaging.study.dicom.qr.lbs.Dpod;
import gov.va.med.imaging.study.dicom.qr.lbs.ReportDpod;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.logging.Logger;

import java.util.List;

public class CernerMoveProcessor
extends MoveProcessor
{

	private static final Logger logger = Logger.getLogger(VistaMoveProcessor.class);
	private final boolean isReportMove;

	public CernerMoveProcessor(DicomQuery dcmQuery, String studyURN, PatientInfo patientInfo, String contextId) throws DDSException
	{
		super(dcmQuery, studyURN, patientInfo, contextId, "200CRNR");
		// Computed in a local so the final field is assigned once, after the checks. For example,
		// a SERIES-level key that matches no series or image UID of a study whose URN lacks
		// "vap34" counts as a report move.
		boolean reportMove = false;
		//for cerner check if the query key is of the pdf type

		if(!dcmQuery.getQueryKeyType().equals(DicomQuery.HierarchyLevel.STUDY) 
				&& !study.seriesContain(getDicomQuery().getQueryKey()) 
				&& !study.imagesContain(getDicomQuery().getQueryKey())
				&& !studyURN.contains("vap34"))
		{
			logger.info("Cerner Report C-MOVE for {} in study {}", getDicomQuery().getQueryKey(), study);
			reportMove = true;
		}
		isReportMove = reportMove;
	}

	@Override
	List<Dpod> downloadStudy(DicomStudy study) throws DDSException
	{
		List<Dpod> dpods;
		try
		{
			if (study == null)
				throw new DDSException("Failed to download study " + getStudyUid());
			
			dpods = processImages(study);
		}
		catch (Exception e)
		{
			logger.error("failed to perform C-MOVE for {} msg: {}", e, studyURN, e.getMessage());
			throw new DDSException("failed to perform C-MOVE ", e);
		}
		
		DicomImage image = null;
		// Scans the study field, not the parameter. When several images have type "PDF", each
		// later one replaces the earlier, so the last one wins.
		for (DicomImage im : this.study.getImages())
		{
			if (im.getImageType().equals("PDF"))
			{
				if (image != null)
					logger.warn("Cerner study {} has multiple PDFs, returning last as report", this.study.getStudyURN());
				image = im;
			}
		}
		if (image == null)
		{
			logger.warn("No PDF/Radiology Report found for {}", studyURN);
			return dpods;
		}
		// The first descriptor's persisted DICOM file supplies the data set for the report. A null
		// result leaves the image list as it was.
		ReportDpod reportDpod = getReportDpod(dpods.get(0), image);
		if (reportDpod != null)
			dpods.add(reportDpod);
		
		return dpods;
	}

	private ReportDpod getReportDpod(DicomPersistentObjectDescriptor dpod, DicomImage image)
	{
		DicomDataSet dataSet = null;
		try
		{
			dataSet = VDicomDataService.readDicomFile(dpod.persistentId(), false, new DicomSessionSettings(), true);
		}
		catch (Exception e)
		{
			logger.error("Failed to generate report for {}", e,this);
		}

		return buildReportDpod(dataSet, image, patientInfo, study, getDicomQuery().getDestinationAe(), getDicomQuery().getQueryKey());
	}


	/**
	 * Any failure while generating the report is logged and turned into null, so the move still
	 * sends the instances without a report.
	 */
	static ReportDpod buildReportDpod(DicomDataSet dataSet, DicomImage reportImage, 
			PatientInfo patientInfo, DicomStudy study, String destAe, String queryKey)
	{
		try
		{
			ReportDTO reportDto = ImageService.getInstance().
					downloadAndGenerateCernerPdfReport(patientInfo, study, dataSet, reportImage);
			return new ReportDpod(reportDto, destAe, queryKey);
		}
		catch (Exception e)
		{
			logger.warn("Failed to create Cerner report DTO {} will attempt to return instances with no report ", e, reportImage);
			return null;
		}

	}
}
