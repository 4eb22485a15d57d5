/*
 * Serves a DICOM C-MOVE: create resolves the query key to a patient ICN and study URN, then picks
 * a Cerner, VistA or generic processor from the URN text. The constructor loads and prepares the
 * study metadata, so performMove can decide whether the key names the study, one of its series or
 * one of its images. Each path downloads the study's images asynchronously and drops modalities
 * blocked for the data source. It wraps the rest as descriptors and narrows them for series or
 * image keys. The cachedCount field accumulates across these steps for the cache metrics log.
 */
package gov.va.med.imaging.study.dicom.qr.query.move;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DimseMessage;
import com.lbs.DDS.DDSException;

import gov.va.med.imaging.exchange.business.dicom.exceptions.ImagingDicomException;
import gov.va.med.imaging.facade.configuration.ScpCallingAE;
import gov.va.med.imaging.facade.configuration.ScpModalityList;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.cache.CacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.cache.DiskCacheProxy;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.image.ImagePromise;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.data.vista.LocalVistaDataSource;
import gov.va.med.imaging.study.dicom.qr.lbs.Dpod;
import gov.va.med.imaging.study.dicom.qr.lbs.ImageDpod;
import gov.va.med.imaging.study.dicom.qr.query.DicomQuery;
import gov.va.med.imaging.study.dicom.qr.query.QueryProcessor;
import gov.va.med.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class MoveProcessor
extends QueryProcessor
{
	private static final Logger logger = Logger.getLogger(MoveProcessor.class);

	final String contextId;
	final String siteCode;
	/**
	 * Incremented once per kept image that the disk cache already holds. processImages reports
	 * fetched images as the descriptor count minus this value.
	 */
	int cachedCount = 0;
	final String studyURN;
	/**
	 * Derived from the URN in the constructor. Its enum name is the key matched, ignoring case,
	 * against the caller's per-data-source modality block lists.
	 */
	final DataSource dataSource;
	final DicomStudy study;

	/**
	 * Entry point for an incoming C-MOVE. The start time captured here lets later log lines report
	 * how long locating records took. Throws DDSException when either the ICN or a study URN
	 * cannot be found for the key.
	 */
	public static MoveProcessor create(AssociationAcceptor association, DimseMessage dicomQuery)
			throws DDSException, DCSException, ImagingDicomException
	{
		DicomQuery dcmQuery = new DicomQuery(association, dicomQuery, System.currentTimeMillis());
		String icn = getIcnByUid(dcmQuery.getQueryKey());
		// A legacy URN is preferred; only when none exists is any URN for the UID accepted, with a
		// warning.
		String studyURN = getLegacyStudyUrn(dcmQuery.getQueryKey());
		if (studyURN == null) 
		{
			studyURN = getAnyStudyUrn(dcmQuery.getQueryKey());
			if (studyURN != null)
				logger.warn("Non-legacy studyUrn being used for C-MOVE {} uid is {}", studyURN, dcmQuery.getQueryKey());
		}
		if (icn != null && studyURN != null)
		{
			String siteCode = parseSiteFromStudyUrnString(studyURN);
			String contextId = getContextIdByUrn(dcmQuery.getQueryKey(), studyURN);
			// Dispatch is by substring, checked in this order. A URN containing "200CRNR" goes to
			// the Cerner processor even if it also contains ":va". Other ":va" URNs go to the
			// VistA processor, and the rest use this class directly.
			if (studyURN.contains("200CRNR"))
				return new CernerMoveProcessor(dcmQuery, studyURN,
					LocalVistaDataSource.getPatientInfo(icn, dcmQuery.getAeConfig().isRemotePatientResolution()), contextId);
			else if (studyURN.contains(":va"))
				return new VistaMoveProcessor(dcmQuery, studyURN, 
						LocalVistaDataSource.getPatientInfo(icn, dcmQuery.getAeConfig().isRemotePatientResolution()),
						contextId, siteCode);
			else
				return new MoveProcessor(dcmQuery, studyURN,
						LocalVistaDataSource.getPatientInfo(icn, dcmQuery.getAeConfig().isRemotePatientResolution()),
						contextId, siteCode);
		}
		else
		{
			throw new DDSException("Unknown UID " + dcmQuery.getQueryKey());
		}
	}

	public MoveProcessor( DicomQuery query,String studyURN, PatientInfo patientInfo, String contextId, String siteCode) 
			throws DDSException
	{
		super(query, patientInfo);
		try
		{
			this.contextId = contextId;
			this.studyURN = studyURN;
			this.siteCode = siteCode;
			this.dataSource = setDataSource(studyURN);
			logger.info("###===C-MOVE starts {}",this);
			// The study UID from the query is used when present. When it is null or empty, the
			// cached UID mapping for the query key supplies it.
			String studyUid = StringUtils.isEmpty(getDicomQuery().getQueriedStudyUid()) ? 
					CacheProxy.getUidMapping(getDicomQuery().getQueryKey()).getUid() : getDicomQuery().getQueriedStudyUid();	

			this.study = MetadataService.getInstance().getStudy(siteCode, patientInfo.getIcn(), contextId, studyUid);
			QueryProcessor.processStudy(study, patientInfo.getIcn());
		}
		catch (Exception e)
		{
			// Any failure in setup, such as the mapping or metadata lookup, is recorded in
			// errorsEncountered and rethrown as a DDSException carrying only the message.
			errorsEncountered.add(e.getMessage());
			logger.error("CMOVE failed {} msg {}", e, query, e.getMessage());
			throw new DDSException(e.getMessage());
		}
	}
	
	/**
	 * Checks "200CRNR" before "bhiestudy"; a URN matching neither is treated as VistA.
	 */
	private DataSource setDataSource(String studyURN)
	{
		if(studyURN.contains("200CRNR"))
			return DataSource.CERNER;
		else if(studyURN.contains("bhiestudy"))
			return DataSource.DOD;
		return DataSource.VISTA;
	}

	public Vector<DicomPersistentObjectDescriptor> performMove() throws DDSException
	{
		// Studies with more than 100 images, or stored in the new data structure, are pre-cached
		// first. For example, 101 images triggers it and 100 does not.
		if (study.getImageCount() > 100 || study.isStudyInNewDataStructure())
			preCacheWithFDT();
		// The key is tried as the study UID, then a series UID, then an image UID, so the first
		// match decides the move level. A key found in none of these is an error.
		if (getDicomQuery().getQueryKey().equals(study.getStudyUid()))
			return moveStudy(study);
		
		else if (study.seriesContain(getDicomQuery().getQueryKey()))
			return moveSeries(study);
		
		else if (study.imagesContain(getDicomQuery().getQueryKey()))
			return moveImage(study); 
		
		else
		{
			logger.error("MoveProcessor mismatch {} study {}", getDicomQuery().getQueryKey(), study);
			throw new DDSException("Could not find " + getDicomQuery().getQueryKey() + " in "+ study.getStudyUid());
		}
	}

	// Download only the images that match given SOP Instance UID
	private Vector<DicomPersistentObjectDescriptor> moveImage(DicomStudy study) throws DDSException
	{
		//this will download for report move and it will filter for normal image move
		List<Dpod> dpodList = filterImages(downloadStudy(study));
		Vector<DicomPersistentObjectDescriptor> toReturn = new Vector<DicomPersistentObjectDescriptor>(dpodList);
		long endMillis = System.currentTimeMillis()-getDicomQuery().getStartMillis();
		logger.info("###===C-MOVE Image Metadata retrieval complete. Returning records: {} time to locate records {}", toReturn.size(), endMillis);
		return toReturn;		
	}

	/**
	 * Keeps only descriptors whose instance UID equals the queried SOP Instance UID, removing the
	 * others in place through the iterator. With no SOP Instance UID, the whole list is returned.
	 */
	private List<Dpod> filterImages(List<Dpod> dpodList)
	{
		if (StringUtils.isEmpty(getDicomQuery().getQueriedSopInstanceUid()))
		{
			logger.info("IMAGE MOVE does not specify SOP Instance UID, all {} images will be sent", dpodList.size());
			return dpodList;
		}
		Iterator<Dpod> it = dpodList.listIterator();
		logger.debug("Filtering images starting count {} filtering for {}", dpodList.size(), getDicomQuery().getQueriedSopInstanceUid());
		while (it.hasNext())
		{
			Dpod ins = it.next();
			logger.debug("Comparing ins {} to {}", ins.getInstanceUid(), getDicomQuery().getQueriedSopInstanceUid());
			if(!ins.getInstanceUid().equals(getDicomQuery().getQueriedSopInstanceUid())) 
				it.remove();
		}
		logger.debug("Filtering images ending count {}", dpodList.size());
		return dpodList;
	}

	// Download only the images that match given series UID
	private Vector<DicomPersistentObjectDescriptor> moveSeries(DicomStudy study) throws DDSException
	{
		//this will download for report move and it will filter for normal image move
		List<Dpod> dpodList = filterSeries(downloadStudy(study));
		Vector<DicomPersistentObjectDescriptor> toReturn = new Vector<DicomPersistentObjectDescriptor>(dpodList);
		long endMillis = System.currentTimeMillis()-getDicomQuery().getStartMillis();
		logger.info("###===C-MOVE Series Metadata retrieval complete. Returning records: {} time to locate records {}", toReturn.size(), endMillis);
		return toReturn;	
	}

	/**
	 * Removes, in place, every descriptor whose series UID differs from the queried series UID.
	 * The download itself still covers the whole study.
	 */
	private List<Dpod> filterSeries(List<Dpod> dpodList)
	{
		Iterator<Dpod> it = dpodList.listIterator();
		logger.debug("Filtering series starting image count {}", dpodList.size());
		while (it.hasNext())
		{
			Dpod ins = it.next();
			if (!ins.getSeriesUid().equals(getDicomQuery().getQueriedSeriesUid()))
				it.remove();
		}
		logger.debug("Filtering series ending image count {}", dpodList.size());
		return dpodList;
	}

	// Download whole study regardless what the original query is 
	private Vector<DicomPersistentObjectDescriptor> moveStudy(DicomStudy study) throws DDSException
	{
		List<Dpod> dpodList = downloadStudy(study);
		Vector<DicomPersistentObjectDescriptor> toReturn = new Vector<DicomPersistentObjectDescriptor>(dpodList);
		long endMillis = System.currentTimeMillis()-getDicomQuery().getStartMillis();
		logger.info("###===C-MOVE Study Metadata retrieval complete. Returning records: {} time to locate records {}", toReturn.size(), endMillis);
		return toReturn;		
	}

	/**
	 * Overridden by the Cerner processor to append a report. Any failure, including a null study,
	 * is logged with the study URN and wrapped in a DDSException.
	 */
	List<Dpod> downloadStudy(DicomStudy study) throws DDSException
	{
		try
		{
			if (study == null)
				throw new DDSException("Failed to download study " + getStudyUid());

			return processImages(study);
		}
		catch (Exception e)
		{
			logger.error("failed to perform C-MOVE for {} msg: {}", e, studyURN, e.getMessage());
			throw new DDSException("failed to perform C-MOVE ", e);
		}		
	}

	/**
	 * Downloads the study images asynchronously and wraps them as DPODs, skipping blocked modalities.
	 * 
	 * @param study the study to download
	 */
	protected List<Dpod> processImages(DicomStudy study) 
	{
		long imageProcessStartTime = System.currentTimeMillis(); 
		List<ImagePromise> promises = QRService.downloadStudyAsync(study, patientInfo.getIcn(), 
				getDicomQuery().getAeConfig().getSopClassBlackList());
		// The data source name selects which modality block list applies. The AE's SOP class
		// blacklist is passed to the download call itself.
		List<Dpod> dpods = getDpodsForKeys(promises, getDicomQuery().getAeConfig(), dataSource.toString());

		logger.info("CMOVE data {} cached {} fetched {} isP34 {} took {}", study.getStudyURN(), cachedCount, 
				dpods.size() - cachedCount, study.isStudyInNewDataStructure(), System.currentTimeMillis() - imageProcessStartTime);

		return dpods;
	}

	/**
	 * Descriptors follow the promise order. Each kept image is checked against the disk cache;
	 * blocked images are neither wrapped nor counted.
	 */
	List<Dpod> getDpodsForKeys(List<ImagePromise> keys, ScpCallingAE aeConfig, String dataSource)
	{
		List<Dpod> retVal = new ArrayList<Dpod>();
		for (ImagePromise key : keys)
		{
			if (filterOnModality(key.getImage().getModality(), aeConfig, dataSource))
			{
				logger.debug("Image {} from Study {} filtered based on modality",key.getImage(), key.getStudyUid());
				continue;
			}
			retVal.add(new ImageDpod(key, getDicomQuery().getDestinationAe(), getDicomQuery().getQueryKey()));
			calculateCachedCount(key.getImage(), patientInfo, key.getStudyUid());
	
		}
		
		return retVal;
	}

	// This calculates the metrics of number of images in cache.
	void calculateCachedCount(DicomImage image, PatientInfo patientInfo, String studyUid)
	{
		logger.debug("Checking cache for image {}, patientInfo {}, studyUid {}", image, patientInfo, studyUid);
		if (DiskCacheProxy.isImageCached(image.getSiteId(), patientInfo.getIcn(), image.getImageId(), studyUid, image.getImageURN().contains("vap34")))
			cachedCount++;
	}

	public String getStudyUid()
	{
		return getDicomQuery().getQueriedStudyUid();
	}

	/**
	 * Returns true when the image should be dropped. A null modality is never dropped, and a data
	 * source with no block list, or an empty one, drops nothing.
	 */
	static boolean filterOnModality(String seriesMod, ScpCallingAE aeConfig, String dataSource)
	{
		if (seriesMod == null)
			return false;

		List<ScpModalityList> configModalitiesByDataSource = aeConfig.getModalityBlockList();
		List<String> configModalities = null;
		// No break, so if several entries name the same data source, the last one's modalities are
		// used.
		for(ScpModalityList sml : configModalitiesByDataSource)
		{
			if(sml.dataSource.equalsIgnoreCase(dataSource))
			{
				configModalities = sml.getModalities();
			}
		}

		if(configModalities == null || configModalities.isEmpty())
			return false;

		for (String x : configModalities)
		{
			// Comparison ignores case, so a block list entry "ct" drops modality "CT".
			if (x.toUpperCase().equalsIgnoreCase(seriesMod))
			{
				logger.debug("filtered series based on modality, caller: {}_{} modality: {}", 
						aeConfig.getAeTitle(), aeConfig.getCallingAeIp(), seriesMod);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs only when FDT is enabled in the SCP config. Failures are logged and swallowed, so the
	 * move continues with the normal download.
	 */
	private void preCacheWithFDT()
	{
		if (QRService.getScpConfig().isFdtEnabled())
		{
			try
			{
				QRService.preCacheWithFdt(contextId, getDicomQuery().getCallingTitle(), getDicomQuery().getCallingIp(), 
						patientInfo.getIcn(), siteCode, study.getStudyUid());
			}
			catch(Exception e)
			{
				logger.error("FDT Pre Cache failed msg [{}]", e, e.getMessage());
			}
		}
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("MoveProcessor{").
				append("queryKey=").append(getDicomQuery().getQueryKey()).
				append(", queryKeyType=").append(getDicomQuery().getQueryKeyType()).
				append(", patientInfo=").append(patientInfo.getIcn()).
				append(", contextId='").append(contextId).append('\'').
				append(", siteCode='").append(siteCode).append('\'').
				append(", cachedCount=").append(cachedCount).
				append(", studyURN=").append(studyURN).
				append(", dataSource=").append(dataSource.toString()).
				append(", destAe='").append(getDicomQuery().getDestinationAe()).append('}').toString();
	}

	/**
	 * The names double as the data source keys compared against the modality block lists.
	 */
	enum DataSource {VISTA, CERNER, DOD}

	public String getSiteId() {
		return siteCode;
	}

	public String getContextId()  {
		return contextId;
	}

	@Override
	protected void logErrorInternal(Throwable toLog)
	{
		logger.error("C-MOVE failed {}",toLog, this);
	}
}
