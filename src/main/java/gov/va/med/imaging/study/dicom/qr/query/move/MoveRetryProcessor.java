/*
 * Re-runs a DICOM C-MOVE for one queried UID: it rebuilds the study from metadata and sends its
 * instances to the destination AE with a store client. The constructor first looks up the calling
 * device's config and the patient. It then fetches the study list for the context, finds the study
 * holding the UID, consolidates it, and registers itself to receive the MoveWrapper it later
 * updates. Callers then run cacheFilesLocally, which picks a VistA, Cerner or DoD download by site
 * number, and then storeFiles, which submits the job. Store callbacks arrive on this same object
 * and set the status and completion flag that the getters report.
 */
package gov.va.med.imaging.study.dicom.qr.query.move;

import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DDS.DicomInstanceInfo;
import com.lbs.DSS.StoreClient;
import com.lbs.DSS.StoreClientListener;
import com.lbs.DSS.StoreJobDescription;
import com.lbs.DSS.StoreJobInstanceStatus;
import com.lbs.DSS.StoreJobStatus;

import gov.va.med.imaging.exchange.business.dicom.exceptions.ImagingDicomException;
import gov.va.med.imaging.facade.configuration.ScpCallingAE;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.image.ImagePromise;
import gov.va.med.imaging.study.dicom.qr.data.image.ImageService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.QRGetStudiesByContextIdCommand;
import gov.va.med.imaging.study.dicom.qr.data.metadata.StudyList;
import gov.va.med.imaging.study.dicom.qr.data.metadata.StudyUtil;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.vista.LocalVistaDataSource;
import gov.va.med.imaging.study.dicom.qr.lbs.Dpod;
import gov.va.med.imaging.study.dicom.qr.lbs.ImageDpod;
import gov.va.med.imaging.study.dicom.qr.lbs.MoveWrapper;
import gov.va.med.imaging.study.dicom.qr.lbs.VDicomDataService;
import gov.va.med.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own StoreClientListener, so the per-instance and whole-job results of the job
 * submitted in storeFiles come back to this object.
 */
public class MoveRetryProcessor implements StoreClientListener
{
	private static final Logger logger = Logger.getLogger(MoveRetryProcessor.class);
	/**
	 * Consolidated study containing the queried UID; it is never null after construction, because
	 * the constructor throws instead.
	 */
	private final DicomStudy study;
	/**
	 * Must run before storeFiles, which iterates studyFiles. The count given to the move wrapper
	 * includes any report object appended and leaves out images dropped by the modality filter.
	 */
	public void cacheFilesLocally() throws ImagingDicomException
	{
		status = "Caching files";
		studyFiles = getDpodList();
		move.setTotalInstanceCount(studyFiles.size());
	}

	public void storeFiles()
	{
		this.status = "Storing files";
		try
		{
			StoreClient storeClient = new StoreClient();
			StoreJobDescription job = new StoreJobDescription();
			job.sessionSettings(new DicomSessionSettings());
			job.calledAETitle(destinationAe);
			job.callingAETitle(vixTitle);
			// Keeps the job going when one instance is rejected; each instance's outcome still
			// reaches storeObjectComplete.
			job.continueOnError(true);
			for(DicomPersistentObjectDescriptor aResult : studyFiles)
			{
				job.addInstance(new DicomInstanceInfo(aResult));
			}
			// Results come back through the listener methods below. Any exception before or during
			// submission, including a null studyFiles when cacheFilesLocally was not run, is only
			// logged, and it leaves status at "Storing files" and isComplete false.
			storeClient.submitStoreJob(job, this);
		}
		catch (Exception e)
		{
			logger.error("Move Retry {} failed to store files",e, this);
		}
	}

	/**
	 * Routing example: "660" has no "200" and goes to VistA; "200CRNR", in any case, goes to
	 * Cerner; any other value containing "200", such as "1200", goes to DoD.
	 */
	private List<Dpod> getDpodList() throws ImagingDicomException
	{
		// site numbers without "200" are VistA sites
		if(!study.getSiteNumber().contains("200"))
		{
			return downloadVistaStudy();
		}
		else if(study.getSiteNumber().equalsIgnoreCase("200CRNR"))
		{
			return downloadCernerStudy();
		}
		else
		{
			return downloadDoDStudy();
		}
	}
	private final PatientInfo patientInfo;
	private final ScpCallingAE deviceConfig;
	private final String destinationAe;
	private final String queriedUid;
	private final String vixTitle;
	/**
	 * Null until cacheFilesLocally fills it.
	 */
	private List<Dpod> studyFiles;
	private final String siteId;
	/**
	 * Decides whether a failed store job calls requeueRetry.
	 */
	private final boolean finalAttempt;
	private boolean isComplete = false;
	private final long startTime;
	private final String contextId;
	/**
	 * Progress text for getStatus, moving through "Retrieving Metadata", "Caching files" and
	 * "Storing files", then "Success" or "Failure".
	 */
	private String status = "Retrieving Metadata";
	private final String callingIp;
	/**
	 * Registry entry returned at the end of construction; cacheFilesLocally reports the instance
	 * total to it.
	 */
	private final MoveWrapper move;
	/**
	 * Each step needs the one before. A missing device config aborts before any lookup, and the
	 * study list is needed to map the queried UID (study, series or image) to its study UID. Any
	 * failure throws ImagingDicomException before registration happens.
	 */
	public MoveRetryProcessor(final String destAe, final String dicomUid, final String patientIcn, final String contextId,  final String siteId, final String vixTitle,final  String queryAe, final String queryIp, final boolean finalAttempt) throws ImagingDicomException
	{
		this.destinationAe = destAe;
		this.queriedUid = dicomUid;
		this.vixTitle = vixTitle;
		this.finalAttempt = finalAttempt;
		this.siteId = siteId;
		this.startTime = System.currentTimeMillis();
		this.contextId = contextId;
		this.callingIp = queryIp;
		deviceConfig = QRService.getScpConfig().getConfigForAe(queryAe, queryIp);
		if(deviceConfig == null)
		{
			logger.error("Move Retry no config for {}_{}", queryAe, queryIp);
			throw new ImagingDicomException("MoveRetry failed to find query device config");
		}
		// Loaded before the metadata, since the downloads, findStudyUid's log line and toString
		// all read its ICN.
		patientInfo = LocalVistaDataSource.getPatientInfo(patientIcn, true);
		final StudyList studies = retrieveMetadata(patientIcn, contextId, siteId);
		final String studyUid = findStudyUid(studies, dicomUid);

		this.study = StudyUtil.consolidateStudy(studies,studyUid);
		if(study == null)
		{
			logger.error("Move Retry failed to consolidate study for queriedUid {} list {}", dicomUid, studies);
			throw new ImagingDicomException("MoveRetryFailed to consolidate study for "+dicomUid);
		}
		// Registration comes last, so the registry only receives a processor whose fields are all
		// set.
		move = VDicomDataService.registerMoveRetry(this);
	}

	/**
	 * A study-level key fetches the whole study and appends a report built from the first retained
	 * image. A series or image key goes through downloadStudyChild with directToVista true and
	 * gets no report.
	 */
	private List<Dpod> downloadVistaStudy() throws ImagingDicomException
	{
		List<ImagePromise> promises= null;
		if(queriedUid.equals(study.getStudyUid()))
		{
			promises = QRService.downloadVistaStudyAsync(study,patientInfo.getIcn(), deviceConfig.getSopClassBlackList());
			List<Dpod> retVal = getDpodsFromPromises(promises);
			// With every image left out there is no first image, and no report.
			Dpod reportDpod = retVal.isEmpty() ? null : VistaMoveProcessor.getReportDpod(retVal.get(0), deviceConfig, queriedUid, patientInfo, study,false,destinationAe);
			if(reportDpod != null)
			{
				retVal.add(reportDpod);
			}
			return retVal;
		}
		return downloadStudyChild(true);
	}

	/**
	 * For a study key, the PDF-typed image in the study metadata becomes a report built with the
	 * header of the first downloaded instance. With several PDFs the last one wins; with none,
	 * only the images are returned.
	 */
	private List<Dpod> downloadCernerStudy()
	{
		List<ImagePromise> promises = null;
		if(queriedUid.equals(study.getStudyUid()))
		{
			promises = QRService.downloadStudyAsync(study,patientInfo.getIcn(), deviceConfig.getSopClassBlackList());
			final List<Dpod> dpods = getDpodsFromPromises(promises);
			DicomImage image = null;
			for (DicomImage im : study.getImages())
			{
				if (im.getImageType().equals("PDF"))
				{
					if(image != null)
					{
						logger.warn("Cerner study {} has multiple PDFs, returning last as report",study.getStudyURN());
					}
					image = im;
				}
			}
			if(image == null)
			{
				logger.warn("Move Retry found no Cerner PDF report for {}", study);
				return dpods;
			}
			DicomDataSet dataSet = null;
			try
			{
				// If the read fails, dataSet stays null and the report is still built with it.
				dataSet = VDicomDataService.readDicomFile(dpods.get(0).persistentId(), false, new DicomSessionSettings(),true);
			}
			catch (Exception e)
			{
				logger.error("Move Retry failed to generate Cerner report for {}",e, study);
			}
			dpods.add(CernerMoveProcessor.buildReportDpod(dataSet, image, patientInfo, study, destinationAe, queriedUid));
			return dpods;
		}
		return downloadStudyChild(false);
	}

	/**
	 * DoD studies get no report object; only images are returned.
	 */
	private List<Dpod> downloadDoDStudy()
	{
		List<ImagePromise> promises = null;
		if(queriedUid.equals(study.getStudyUid()))
		{
			promises = QRService.downloadStudyAsync(study,patientInfo.getIcn(), deviceConfig.getSopClassBlackList());
			return getDpodsFromPromises(promises);
		}
		return downloadStudyChild(false);
	}

	/**
	 * Example: if the key is series S1's UID, every image in S1 is fetched, and images in other
	 * series are fetched only if an image UID equals the key. An image key therefore yields at
	 * most the matching images.
	 */
	private List<Dpod> downloadStudyChild(final boolean directToVista)
	{
		final List<ImagePromise> promises = new ArrayList<>();
		for(DicomSeries series : study.getSeries())
		{
			boolean allImages = queriedUid.equals(series.getSeriesUid());
			for(DicomImage image : series.getImages())
			{
				if(!allImages)
				{
					if(!image.getImageUid().equals(queriedUid))
					{
						continue;
					}
				}
				promises.add(ImageService.getInstance().getImageAsync(image, patientInfo.getIcn(), false, study.getStudyUid(), directToVista, null));
			}
		}
		return getDpodsFromPromises(promises);
	}

	/**
	 * Wraps each promise as an ImageDpod aimed at destinationAe and tagged with queriedUid, unless
	 * the device's modality filter rejects it. The filter is asked with the VISTA data source
	 * label on every branch. Promise order is kept, so index 0 is the first image retained.
	 */
	private List<Dpod> getDpodsFromPromises(final List<ImagePromise> promises)
	{
		final List<Dpod> retVal = new ArrayList<>();
		for(ImagePromise key : promises)
		{
			if(MoveProcessor.filterOnModality(key.getImage().getModality(),deviceConfig, MoveProcessor.DataSource.VISTA.toString()))
			{
				logger.debug("Move Retry Image {} from Study {} filtered based on modality",key.getImage(), key.getStudyUid());
			}
			else
			{
				retVal.add(new ImageDpod(key,destinationAe, queriedUid));
			}
		}
		return retVal;
	}
	/**
	 * Checks each study in list order, first its own UID, then its series UIDs, then its image
	 * UIDs. The first match returns that study's UID, so a series or image key resolves to its
	 * parent study.
	 */
	private String findStudyUid(final StudyList studies, final String dicomUid) throws ImagingDicomException
	{
		for(DicomStudy dicomStudy : studies.getStudyList())
		{
			if(dicomStudy.getStudyUid().equals(dicomUid))
			{
				return dicomStudy.getStudyUid();
			}
			for(DicomSeries series : dicomStudy.getSeries())
			{
				if(series.getSeriesUid().equals(dicomUid))
				{
					return dicomStudy.getStudyUid();
				}
				for(DicomImage image : series.getImages())
				{
					if(image.getImageUid().equals(dicomUid))
					{
						return dicomStudy.getStudyUid();
					}
				}
			}
		}
		logger.error("Move Retry Failed to locate uid {} in study {} icn {}",dicomUid, study,patientInfo.getIcn());
		throw new ImagingDicomException("Move Retry Failed to find uid "+dicomUid);
	}
	/**
	 * Any failure from the command, checked or not, becomes an ImagingDicomException, so the
	 * constructor fails with one exception type.
	 */
	private StudyList retrieveMetadata(final String patientIcn, final String contextId, final String siteId) throws ImagingDicomException
	{
		try
		{
			QRGetStudiesByContextIdCommand command = new QRGetStudiesByContextIdCommand(siteId, patientIcn, contextId);
			return command.execute();
		}
		catch (Exception e)
		{
			logger.error("Move Retry failed to get study metadata {} {} {}", e, patientIcn, contextId, siteId);
			throw new ImagingDicomException("Move retry failed", e);
		}
	}


	/**
	 * Per-instance results are only logged; an error here leaves status alone, and only the job
	 * result sets it.
	 */
	@Override
	public void storeObjectComplete(StoreJobInstanceStatus storeJobInstanceStatus)
	{
		logger.debug("{} storeObjectComplete {}", storeJobInstanceStatus.cStoreResponse().data());
		if(storeJobInstanceStatus.cStoreResponse().isError())
		{
			logger.error("MoveRetry StoreObject failed {}", storeJobInstanceStatus.cStoreResponse().data());
		}
	}

	private void requeueRetry()
	{
	}

	@Override
	public void storeJobComplete(StoreJobStatus storeJobStatus)
	{
		logger.debug("{} storeJobComplete {}", this, storeJobStatus.status());
		isComplete = true;
		status = "Success";
		// Any job status other than 4 counts as failure: status ends as "Failure", and
		// requeueRetry runs unless this is the final attempt. isComplete is set either way.
		if(storeJobStatus.status() != 4)
		{
			logger.error("C-STORE failed for {}", this);
			if(!finalAttempt)
			{
				 requeueRetry();
			}
			status = "Failure";
		}
	}

	/**
	 * Reads study, patientInfo and deviceConfig, so it needs a fully constructed object.
	 */
	@Override
	public String toString()
	{
		return "MoveRetryProcessor{" +
			"study=" + study.getStudyURN() +
			", patientInfo=" + patientInfo.getIcn() +
			", deviceConfig=" + deviceConfig.getAeTitle()+deviceConfig.getCallingAeIp() +
			", destinationAe='" + destinationAe + '\'' +
			", queriedUid='" + queriedUid + '\'' +
			", vixTitle='" + vixTitle + '\'' +
			'}';
	}

	public boolean isComplete()
	{
		return isComplete;
	}

	public String getStatus()
	{
		return status;
	}

	public String getDestAe()
	{
		return destinationAe;
	}

	/**
	 * The queried UID, which may be a study, series or image UID.
	 */
	public String getQueryKey()
	{
		return queriedUid;
	}

	public String getSiteId()
	{
		return siteId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public String getContextId()
	{
		return contextId;
	}

	public String getCallingIp()
	{
		return callingIp;
	}
}
