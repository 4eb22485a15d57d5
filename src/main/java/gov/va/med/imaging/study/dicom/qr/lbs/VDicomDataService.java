package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.AssociationRequester;
import com.lbs.DCS.AttributeTag;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomFileInput;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DCS.DimseMessage;
import com.lbs.DCS.DimseServiceUser;
import com.lbs.DDS.DDSException;
import com.lbs.DDS.DicomDataService;
import com.lbs.DDS.DicomDataServiceListener;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.study.dicom.qr.data.image.DicomImage;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomSeries;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;
import gov.va.med.imaging.study.dicom.qr.query.DicomTransaction;
import gov.va.med.imaging.study.dicom.qr.query.find.FindProcessor;
import gov.va.med.imaging.study.dicom.qr.query.move.MoveProcessor;
import gov.va.med.imaging.study.dicom.qr.query.move.MoveRetryProcessor;
import gov.va.med.imaging.transactioncontext.TransactionContextFactory;
import gov.va.med.logging.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Answers DICOM C-FIND and C-MOVE requests for this server. setup() creates the single instance
 * and registers it with the base class, and the static send methods build the C-FIND responses.
 */
public class VDicomDataService extends DicomDataService
{
	private static final Logger LOGGER = Logger.getLogger(VDicomDataService.class);

	/**
	 * Set by setup() and cleared by teardown(). getInstance() returns null outside that window.
	 */
	private static VDicomDataService instance_;
	
	/**
	 * Active C-MOVEs, keyed by query key and destination AE. <br/>
	 * An entry is removed by the loadObject() method when the last
	 * image is handled, or when the move fails. <br/>
	 */
	private static final Map<String, MoveWrapper> activeMoves = new ConcurrentHashMap<>();

	public static VDicomDataService getInstance()
	{
		return instance_;
	}
	
	private VDicomDataService() throws DDSException
	{
		LOGGER.debug("VDicomDataService --> Constructor");
	}

	/**
	 * Any earlier instance is dropped and replaced, and the new one is handed to the base class
	 * through setInstance.
	 */
	public static synchronized void setup() throws DDSException
	{
		// Create singleton instance
		if (instance_ != null)
			instance_ = null;
		instance_ = new VDicomDataService();
		setInstance(instance_);
	}

	public static synchronized void teardown()
	{
		instance_ = null;
	}
	
	
	/**
	 * Perform a DICOM search query.
	 *
	 * @param aAssociationAcceptor object containing the information of the source 
	 *                             of the query.
	 * @param dcmQuery a dimse message containing the contents of the query.
	 * @param listener the call back when pieces of the response are available.
	 * 
	 * @throws DDSException when the query cannot be processed
	 */
	@Override
	public void findObjects(AssociationAcceptor aAssociationAcceptor, DimseMessage dcmQuery,	DicomDataServiceListener listener) 
	throws DDSException
	{
		String ae = aAssociationAcceptor.getAssociationInfo().callingTitle();
		// Each "(" starts a new line so every attribute of the query is logged on its own line.
		LOGGER.info("C_FIND from {} findObjects: dicomQuery ={}", 
				ae, dcmQuery.toString().replaceAll("\\(", "\r\n("));  
		
		try
		{
			// The wrapper carries the query and the listener, so the static send*CFindResponse
			// methods can reply without the acceptor.
			FindWrapper wrapper = new FindWrapper(dcmQuery, listener);
			FindProcessor fp = FindProcessor.createFind(aAssociationAcceptor, dcmQuery, System.currentTimeMillis(), wrapper);
			fp.performFind();	
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to correctly process C-FIND msg {}", e, e.getMessage());
			// Every failure reaches the caller as a DDSException, with the cause attached.
			throw new DDSException("C-FIND failed to process ", e);
		}
	}

	/**
	 * Sends a series level C-FIND result.
	 * 
	 * @param series the series to report
	 * @param retrieveAe the retrieve AE title
	 * @param wrapper holds the query and the listener
	 * @param study the study of the series
	 * @param patientInfo the patient of the study
	 * @return the listener's result, or -2 on failure
	 */
	public static int sendSeriesCFindResponse(DicomSeries series, String retrieveAe, FindWrapper wrapper, 
			DicomStudy study, PatientInfo patientInfo)
	{
		DimseMessage dcmQuery = wrapper.getLbsQuery();
		DicomDataServiceListener ddsListener = wrapper.getListener();
		// The response starts from the query's data set, and the inserts below set the returned
		// values.
		DicomDataSet dds = new DicomDataSet(dcmQuery.data());

		try
		{
			dds = buildBaseFindResponse(study, patientInfo, dds, retrieveAe);
			dds = insertHandleEmpty(dds, DCM.E_SOPCLASS_UID, series.getSopClassUid(), study.getStudyURN());
			dds = insertHandleEmpty(dds, DCM.E_SERIES_INSTANCE_UID, series.getSeriesUid(), study.getStudyURN());
			
			// The series date is the study's procedure date as eight digits in yyyyMMdd form.
			dds = insertHandleEmpty(dds, DCM.E_SERIES_DATE, 
					new SimpleDateFormat("yyyyMMdd").format(study.getProcedureDate()), 
					study.getStudyURN());
			
			if (! StringUtils.isEmpty(series.getDescription()))
				dds.insert(DCM.E_SERIES_DESCRIPTION, series.getDescription());
			
			if (! StringUtils.isEmpty(series.getModality()))
				dds.insert(DCM.E_MODALITY, series.getModality());		
			
			// A series number of zero or less is left out of the response.
			if (series.getSeriesNumber() > 0)
				dds.insert(DCM.E_SERIES_NUMBER, series.getSeriesNumber());
			
			// The instance count is sent only when the series has at least one image.
			if (! series.getImages().isEmpty())
				dds.insert(DCM.E_NUM_SERIES_REL_INSTANCES, series.getImages().size());
			
			dds.insert(DCM.E_QUERYRETRIEVE_LEVEL, "SERIES");
			
			// pending status
			return ddsListener.findObjectsResult(dds, 0xFF00);		
		}
		catch (Exception e)
		{
			LOGGER.error("Failed to send Series C-FIND result for {} msg: {}", e, series.getSeriesUid(), e.getMessage());
			// Any exception while building or sending the response is logged and returned as -2,
			// never thrown.
			return -2;
		}
	}

	/**
	 * Inserts the value only when it is not empty;
	 * otherwise a warning is logged.
	 * @param dds incoming dicom data set
	 * @param tag such as DCM.E_STUDY_DESCRIPTION
	 * @param value string value
	 * @param studyUrn used for logging if necessary
	 * @return dicom data set given or with inserted value
	 * @throws DCSException
	 */
	private static DicomDataSet insertHandleEmpty(DicomDataSet dds, AttributeTag tag, 
			String value, String studyUrn) throws DCSException
	{
		// StringUtils.isEmpty is true for both null and "", so neither is inserted and both only
		// log a warning.
		if (! StringUtils.isEmpty(value))
			dds.insert(tag, value);
		else
			LOGGER.warn("Attempted to insert null value into {} studyUrn {}",
					tag, studyUrn);
		return dds;
	}

	/**
	 * Builds the fields shared by the study, series and image responses. The study UID is inserted
	 * without the empty check, and the patient ID always is.
	 */
	private static DicomDataSet buildBaseFindResponse(DicomStudy study, PatientInfo patientInfo,
			DicomDataSet dds, String retrieveAe) throws DCSException
	{
		dds.insert(DCM.E_STUDY_INSTANCE_UID, study.getStudyUid());

		dds = insertHandleEmpty(dds, DCM.E_STUDY_DESCRIPTION, study.getDescription(), study.getStudyURN());

		dds = insertHandleEmpty(dds, DCM.E_STUDY_DATE, 
				new SimpleDateFormat("yyyyMMdd").format(study.getProcedureDate()), 
				study.getStudyURN());

		dds = insertHandleEmpty(dds, DCM.E_STUDY_TIME, 
				new SimpleDateFormat("HHmmss").format(study.getProcedureDate()), 
				study.getStudyURN());

		// When a DSSN is present it becomes the patient ID and the birth date is added. Otherwise
		// the ICN is the patient ID and no birth date is sent.
		if (patientInfo.getDssn() != null)
		{
			dds.insert( DCM.E_PATIENT_ID, patientInfo.getDssn());
			dds.insert( DCM.E_PATIENTS_BIRTH_DATE, patientInfo.getDob());
		}
		else
		{
			dds.insert( DCM.E_PATIENT_ID, patientInfo.getIcn());
		}

		dds = insertHandleEmpty(dds, DCM.E_PATIENTS_NAME, study.getPatientName(), study.getStudyURN());

		dds.insert(DCM.E_RETRIEVE_AE_TITLE, retrieveAe);
		return dds;
	}

	/**
	 * Sends an image level C-FIND result.
	 * 
	 * @param image the image to report
	 * @param retrieveAe the retrieve AE title
	 * @param wrapper holds the query and the listener
	 * @param study the study of the image
	 * @param patientInfo the patient of the study
	 * @return the listener's result, or -2 on failure
	 */
	public static int sendImageCFindResponse(DicomImage image, String retrieveAe, FindWrapper wrapper, 
			DicomStudy study, PatientInfo patientInfo)
	{
		DimseMessage dcmQuery = wrapper.getLbsQuery();
		DicomDataServiceListener ddsListener = wrapper.getListener();
		DicomDataSet dds = new DicomDataSet(dcmQuery.data());

		try{
			dds = buildBaseFindResponse(study, patientInfo, dds, retrieveAe);
			
			dds.insert(DCM.E_SOPINSTANCE_UID, image.getImageUid());
			if (! StringUtils.isEmpty(image.getModality()))
				dds.insert(DCM.E_MODALITY, image.getModality());		
			
			if (image.getImageNumber() > 0)
				dds.insert(DCM.E_INSTANCE_NUMBER, image.getImageNumber());

			dds.insert(DCM.E_RETRIEVE_AE_TITLE, retrieveAe);
			
			// Only null is left out here, so an empty SOP class UID is still inserted.
			if (image.getSopClassUid() != null)
				dds.insert(DCM.E_SOPCLASS_UID, image.getSopClassUid());
			else
				LOGGER.warn("Image FIND returning Null SOP Class for Image {}", image);
			
			dds.insert(DCM.E_QUERYRETRIEVE_LEVEL, "IMAGE");

			// pending status
			return ddsListener.findObjectsResult(dds, 0xFF00);
	
		} catch (Exception e){
			LOGGER.error("Failed to send Image C-FIND result for {} msg: {}", e, image.getImageURN(), e.getMessage());
			return -2;
		}
	}

	/**
	 * Sends a study level C-FIND result.
	 * 
	 * @param study the study to report
	 * @param cleanModalities Set of unique strings with all the modalities in the study
	 * @param newDesc the study description to return
	 * @param patientInfo the patient of the study
	 * @param imgCnt the number of images in the study
	 * @param retrieveAe the retrieve AE title
	 * @param wrapper holds the query and the listener
	 * @return the listener's result, or -2 on failure
	 */
	public static int sendStudyCFindResponse(DicomStudy study, Set<String> cleanModalities, 
			String newDesc, PatientInfo patientInfo, int imgCnt, String retrieveAe, FindWrapper wrapper) 
	{
		DimseMessage dcmQuery = wrapper.getLbsQuery();
		DicomDataServiceListener ddsListener = wrapper.getListener();
		DicomDataSet dds = new DicomDataSet(dcmQuery.data());

		try
		{
			// Build Find Response
			dds = buildBaseFindResponse(study, patientInfo, dds, retrieveAe);

			// Modalities are joined with single spaces, so {"CT", "MR"} gives "CT MR". The order
			// follows the set's iteration order.
			dds.insert(DCM.E_MODALITIES_IN_STUDY, String.join(" ", cleanModalities) );
			// newDesc is inserted after the base study description and skips the empty check.
			dds.insert(DCM.E_STUDY_DESCRIPTION, newDesc);

			if( study.getAccessionNumber() != null)
			{
				dds.insert( DCM.E_ACCESSION_NUMBER, study.getAccessionNumber());
			}

			// Both counts are inserted as strings, so 3 series and 120 images give "3" and "120".
			dds.insert( DCM.E_NUMBER_OF_STUDY_REL_SERIES, "" + study.getSeriesCount());
			dds.insert( DCM.E_NUMBER_STUDY_REL_INSTANCES, "" + imgCnt);

			dds.insert(DCM.E_QUERYRETRIEVE_LEVEL, "STUDY");

			// pending status
			return ddsListener.findObjectsResult( dds, 0xFF00);
		}
		catch (Exception  e)
		{
			LOGGER.error("Failed to send C-FIND result for {} msg: {}", e, study.getStudyUid(), e.getMessage());
			return -2;
		}
	}


	/**
	 * It is very important that this is called when
	 * a search completes, whether it is for images
	 * series or study.
	 * 
	 * @param wrapper holds the DDS listener
	 * @param finalResultCode the final status of the search
	 */
	public static void completeCFind(FindWrapper wrapper, int finalResultCode)
	{
		wrapper.getListener().findObjectsComplete( finalResultCode, null );
	}


	/**
	 * Handles a C-MOVE. It returns the instances to send and records the move in activeMoves,
	 * where loadObject later finds it.
	 */
	@Override
	public Vector<DicomPersistentObjectDescriptor> findObjectsForTransfer(AssociationAcceptor association, DimseMessage dcmQuery) throws DDSException
	{
		String logQuery = dcmQuery.toString().replaceAll("\\(", "\r\n(");
		LOGGER.info(logQuery);
		LOGGER.info("C_MOVE from {} findObjectsForTransfer: dicomQuery = {}",
			association.getAssociationInfo().callingTitle(), logQuery);
		
		MoveProcessor moveProcessor;
		try {
			moveProcessor = MoveProcessor.create(association, dcmQuery);
		} catch (Exception e) {
			LOGGER.error("Failed to create MoveProcessor", e);
			throw new DDSException("Failed to create MoveProcessor");
		}

		MoveWrapper move = new MoveWrapper(moveProcessor);
		// loadObject looks up the query key joined with the destination title, so getMapKey must
		// build the same string.
		MoveWrapper cachedMove = activeMoves.get(move.getMapKey());  
		if (cachedMove != null)
		{
			long currTimeMillis = System.currentTimeMillis();
			// 5 * 60 * 1000 = 300000 ms, which is 5 minutes. A stale move is replaced below; a
			// duplicate joins the active move, so their instances count against one wrapper.
			if (currTimeMillis - cachedMove.getStartMillis() > (5 * 60 * 1000))
			{
				//	Try to detect stale processes and re-queue them 
				LOGGER.warn("Re-queueing stale C-MOVE {} taking longer than 5m", cachedMove.getRetrieveUid());
			}
			else 
			{
				// Duplicates are still processed
				LOGGER.warn("Duplicate C-MOVE detected {} {}", cachedMove.getRetrieveUid(), cachedMove.getDestinationAe());
				move = cachedMove;
			}
		}
		// The move is registered before performMove, so a request with the same key arriving
		// meanwhile sees it as active.
		activeMoves.put(move.getMapKey(), move);
		
		try
		{
			Vector<DicomPersistentObjectDescriptor> dpods = moveProcessor.performMove();
			// loadObject compares its processed count with this total to detect the last instance.
			move.setTotalInstanceCount(move.getTotalInstances() + dpods.size()); 
			activeMoves.put(move.getMapKey(), move);
			
			if (dpods.isEmpty())
			{
				LOGGER.warn("C-MOVE for 0 images detected {}", move.getRetrieveUid());
				//	Nothing will be stored, so release the move here
				activeMoves.remove(move.getMapKey());
			}
			return dpods; 
		}
		catch (Exception e)
		{
			LOGGER.error("Perform CMOVE failed. dest {} key {} msg {}", e, 
					move.getDestinationAe(), move.getRetrieveUid(), e.getMessage());

			// A failed move is released, written to the transaction log, then rethrown.
			activeMoves.remove(move.getMapKey());

			move.addErrorMessage("C-MOVE failure " + e.getMessage());
			logStore(move);
			throw new DDSException("Perform C-MOVE failed ", e); 
		}
	}

	/**
	 * Registers a retried move under its key so loadObject can find the wrapper for its stores.
	 */
	public static MoveWrapper registerMoveRetry(MoveRetryProcessor retry)
	{
		MoveWrapper move = new MoveWrapper(retry);
		activeMoves.put(move.getMapKey(), move);
		return move;
	}

	/**
	 * Called once for each instance sent by a move. It reads the file and, on the last instance or
	 * on any failure, logs the move and releases it from activeMoves.
	 */
	public DicomDataSet loadObject( DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor, 
			boolean readPixelData, DicomSessionSettings sessionSettings) throws DDSException
	{
		// The cast sits outside the try, so a descriptor that is not a Dpod throws
		// ClassCastException without the failure handling below.
		Dpod dpod = (Dpod) dicomPersistentObjectDescriptor;  
		boolean isFinished = false;
		MoveWrapper moveWrapper = activeMoves.get(dpod.getQueryKey() + dpod.getDestinationTitle());

		try
		{
			String fileName = dpod.persistentId();
			LOGGER.debug("loadObject called: {} read_pixel_data = {} MoveWrapper {}", 
					fileName, readPixelData, moveWrapper);

			// The count is taken before the null-file check, so a null file still counts as
			// processed.
			int processedCount = moveWrapper.processInstance();
			if (fileName == null)
			{
				LOGGER.error("Attempting to C-STORE a null file for {}", moveWrapper);
				moveWrapper.addErrorMessage("Attempting to C-STORE a null file");
				// Set before throwing so the finally block releases the move.
				isFinished = true;
				throw new DDSException("Attempting to C-STORE a null file");
			}
			if (processedCount == 1)
				LOGGER.info("###===C-STORE begins for {}", moveWrapper);

			DicomDataSet dataSet = readDicomFile(fileName, readPixelData, sessionSettings, true);
			// Bytes are counted only when pixel data is read, using the file's size on disk.
			if (readPixelData) 
			{	
				File file = new File(fileName);
				moveWrapper.setByteCount(moveWrapper.getByteCount() + file.length());
			}

			// The move finishes when the returned count equals the total minus one. For a total of
			// 10, that is a returned count of 9.
			if (processedCount == (moveWrapper.getTotalInstanceProcesses() - 1))
			{
				LOGGER.info("###===C-STORE complete for {}", moveWrapper);
				logStore(moveWrapper);
				isFinished = true;
			}
			return dataSet;
		}
		catch (Exception e)
		{
			LOGGER.error("C-STORE failure for move {} msg {}", e, 
					moveWrapper, e.getMessage());
			moveWrapper.addErrorMessage("C-STORE failure " + e.getMessage());
			logStore(moveWrapper);
			isFinished = true;
			throw new DDSException("Failure during C-STORE", e);
		}
		finally
		{
			// Runs on success and on failure. A failure to remove the entry is only logged.
			if (isFinished)
			{
				try{
					activeMoves.remove(moveWrapper.getMapKey());
				}catch(Exception e)
				{
					LOGGER.error("Failed to cleanup move lock {} {}", 
						moveWrapper.getRetrieveUid(), moveWrapper.getDestinationAe());
				}
			}
		}
	}
	
	/**
	 * Posts the move to the transaction log.
	 * 
	 * @param wrapper processor
	 */
	private static void logStore(MoveWrapper wrapper)
	{
		// The inner catch covers router lookup and posting, and the outer catch covers the logging
		// itself. logStore never throws.
		try{
			try{
				BaseWebFacadeRouter logrouter = (BaseWebFacadeRouter)
						FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
				
				logrouter.postTransactionLogEntry(
						new DicomTransaction(TransactionContextFactory.get(), wrapper));
			}catch(Exception anyException)
			{
				LOGGER.error("postTransactionLogEntry Failed: {}", anyException, anyException.getMessage());
			}
		}catch(Exception e)
		{
			LOGGER.error("Log Store exception: {}", e.getMessage());
		}
	}

	/**
	 * Reads the file, trying once more after a short pause
	 * if the first attempt fails.
	 */
	public static DicomDataSet readDicomFile(String fileName, boolean readPixelData,
			DicomSessionSettings dicomSessionSettings, boolean retry) throws DCSException 
	{
		try{
			return readDicomFile(fileName, readPixelData, dicomSessionSettings);

		}catch(Exception e)
		{
			LOGGER.warn("First attempt to read {} failed retry is {} msg {} sleeping 500", 
					fileName, retry, e.getMessage());

			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				LOGGER.warn("Failed to wait to retry file read", ex);
			}
			return readDicomFile(fileName, readPixelData, dicomSessionSettings);
		}
	}

	private static DicomDataSet readDicomFile(String fileName, boolean readPixelData,
			DicomSessionSettings dicomSessionSettings) throws DCSException 
	{
		DicomFileInput dfi = new DicomFileInput( fileName, dicomSessionSettings);
		try
		{
			dfi.setReadPixelData( readPixelData );
			dfi.open();
			return dfi.readDataSet();
		}
		finally
		{
			dfi.close();
		}
	}

	/**
	 * The following operations do nothing, and duplicateObject returns null.
	 */
	public void updateObject(AssociationAcceptor associationAcceptor, DimseMessage dimseMessage) throws DDSException {

	}

	public void storeObject(DicomDataSet dicomDataSet, DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor,
			DicomSessionSettings dicomSessionSettings) throws DDSException {
	}

	@Override
	public void storeObject(AssociationAcceptor associationAcceptor, DimseMessage dimseMessage,
			DimseMessage dimseMessage1, DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor)
					throws DDSException {

	}

	public void commitRequestReceived(AssociationAcceptor associationAcceptor, DimseMessage dimseMessage,
			DimseMessage dimseMessage1) throws DDSException {

	}

	public void commitRequestSent(AssociationRequester associationRequester, DimseMessage dimseMessage,
			DimseMessage dimseMessage1) throws DDSException {

	}

	public void commitCompleted(DimseServiceUser dimseServiceUser, DimseMessage dimseMessage, DimseMessage dimseMessage1)
			throws DDSException {

	}

	public DicomPersistentObjectDescriptor duplicateObject(DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor) throws DDSException {
		return null;
	}

	public void referenceObject(DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor) throws DDSException {

	}

	public void dereferenceObject(DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor) throws DDSException {

	}

	public void deleteObject(DicomPersistentObjectDescriptor dicomPersistentObjectDescriptor, boolean b) throws DDSException {

	}
}
