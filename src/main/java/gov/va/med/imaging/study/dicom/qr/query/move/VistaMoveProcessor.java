/*
 * Handles a C-MOVE for a VistA study and adds a generated report object to the images sent. The
 * constructor decides whether the query key names the report rather than a series or image; if so,
 * it attaches the VistA report to the study up front. downloadStudy downloads the images once and
 * caches the list with the report appended. The static getReportDpod, which MoveRetryProcessor
 * also calls, builds that report from the first image's header and the device's report setting.
 */
package gov.va.med.imaging.study.dicom.qr.query.move;

import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DDS.DDSException;

import gov.va.med.imaging.facade.configuration.ScpCallingAE;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.image.ImagePromise;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;
import gov.va.med.imaging.study.dicom.qr.data.vista.LocalVistaDataSource;
import gov.va.med.imaging.study.dicom.qr.lbs.Dpod;
import gov.va.med.imaging.study.dicom.qr.lbs.ReportDpod;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.logging.Logger;

import java.util.List;
import java.util.Vector;

public class VistaMoveProcessor extends MoveProcessor
{
	private final static Logger logger = Logger.getLogger(VistaMoveProcessor.class);
	/**
	 * Example: a series-level key that matches no series or image UID of the study makes this a
	 * report move, unless the study URN contains "vap34". A study-level key never does.
	 */
	private final boolean isReportMove;
	public VistaMoveProcessor(DicomQuery query, String studyURN, final PatientInfo patientInfo, final String contextId,  final String  siteCode ) throws DDSException
	{
		super(query, studyURN, patientInfo,contextId,siteCode);
		// a non-study query key not found in the study's series or images refers to the report
		isReportMove =  !query.getQueryKeyType().equals(DicomQuery.HierarchyLevel.STUDY)
			&& !study.seriesContain(getDicomQuery().getQueryKey())
			&& !study.imagesContain(getDicomQuery().getQueryKey())
			&& !studyURN.contains("vap34")
			;
		if(isReportMove)
		{
			logger.info("Report C-MOVE for {} in study {}", getDicomQuery().getQueryKey(), study);
			study.addVistaReport(getVistaReport(study, patientInfo.getIcn()));
		}
	}
	/**
	 * Cache filled by downloadStudyInternal; once it is set, downloadStudy returns it no matter
	 * which study is passed.
	 */
	private List<Dpod> dpods;

	@Override
	List<Dpod> downloadStudy(final DicomStudy study)
	{
		if (dpods != null)
		{
			return dpods;
		}
		else
		{
			return downloadStudyInternal(study);
		}
	}

	/**
	 * Reassigns the cache on every call, so calling it directly downloads again and replaces the
	 * cache. A null report only logs a warning, and the images go out alone.
	 */
	List<Dpod> downloadStudyInternal(final DicomStudy study)
	{
		dpods =  downloadVistaStudy(study,patientInfo.getIcn());
		// With every image left out there is no first image, and no report.
		Dpod reportDpod = dpods.isEmpty() ? null : getReportDpod( dpods.get(0),getDicomQuery().getAeConfig(), getDicomQuery().getQueryKey(), patientInfo,study, isReportMove, getDicomQuery().getDestinationAe());
		if(reportDpod != null)
		{
			dpods.add( reportDpod);
		}
		else
		{
			logger.warn("Failed to generate report for {}", study.getStudyURN());
		}
		return dpods;
	}
	/**
	 * Any failure gives an empty list, which downloadStudyInternal treats as no images and no
	 * report.
	 */
	private List<Dpod> downloadVistaStudy(final DicomStudy study, final String icn)
	{
		 try
		 {
			 final List<ImagePromise> promises = QRService.downloadVistaStudyAsync(study, icn, getDicomQuery().getAeConfig().getSopClassBlackList());
			 return getDpodsForKeys(promises, getDicomQuery().getAeConfig(), MoveProcessor.DataSource.VISTA.toString());
		 }
		 catch (Exception e)
		 {
			 logger.warn("Failed to download VistA study",e);
			 return new Vector<>();
		 }
	}

	/**
	 * A failed read leaves dataSet null, but the report is still attempted with it.
	 */
	static ReportDpod getReportDpod(final DicomPersistentObjectDescriptor dpod, final ScpCallingAE aeConfig, final String queriedUid, PatientInfo patientInfo, final DicomStudy study, final boolean isReportMove, final String destAe)
	{
		DicomDataSet dataSet = null;
		try
		{
			 dataSet = VDicomDataService.readDicomFile(dpod.persistentId(), false, new DicomSessionSettings(),true);
		}
		catch (Exception e)
		{
			logger.error("Failed to generate report for {}",e, study);
		}
		return buildReportDpod(dataSet, aeConfig, queriedUid, patientInfo, study, isReportMove, destAe);
	}

	/**
	 * Returns null when the device's report setting is "NONE", when no report DTO comes back, or
	 * on any exception; callers then send the images without a report.
	 */
	private static ReportDpod buildReportDpod(final DicomDataSet dataSet, final ScpCallingAE aeConfig, final String queriedUid, final PatientInfo patientInfo, final DicomStudy study, final boolean isReportMove, final String destAe)
	{
		try
		{
			final String rptFlag = aeConfig.getBuildReport();
			if(rptFlag.equalsIgnoreCase("NONE"))
			{
				logger.info("report won't be generated as AE {}_{} is configured as NONE for report.", aeConfig.getAeTitle(), aeConfig.getCallingAeIp());
				return null;
			}
			// The image header goes to MetadataService only when the SCP config asks to generate
			// reports from the image; otherwise null is passed.
			final ReportDTO reportDTO =
					QRService.getScpConfig().isGenRptFromImage() ?
					MetadataService.getInstance().getReport(dataSet, study.getStudyURN(), patientInfo.getIcn(), rptFlag, patientInfo, study.getStudyUid(), study.getSiteNumber(), study.getGroupIen(),study) :
					MetadataService.getInstance().getReport(null, study.getStudyURN(), patientInfo.getIcn(), rptFlag, patientInfo, study.getStudyUid(), study.getSiteNumber(), study.getGroupIen(),study)

					;
			if (reportDTO == null)
			{
				return null;
			}
			LocalVistaDataSource.registerPidFromVistaReport(reportDTO.getPid(), patientInfo);
			// Example: for a report move keyed on UID X, a report with SOP UID Y and series UID Z
			// is given SOP UID X, so the sent object carries the requested key. If X equals Y or
			// Z, it is left as is.
			if(isReportMove
				&& !reportDTO.getSopUid().equals(queriedUid)
				&& !reportDTO.getSeriesUid ().equals(queriedUid)
				)
			{
				logger.warn("Move query key {} not a match for generated report UIDs {} {}",queriedUid, reportDTO.getSeriesUid(), reportDTO.getSopUid());
				reportDTO.setSopUid(queriedUid);
			}
			return new ReportDpod(reportDTO,destAe, queriedUid);
		}
		catch (Exception e)
		{
			logger.warn("Failed to create report DTO {} will attempt to return instances with no report ",e, study);
		}
		return null;
	}
}
