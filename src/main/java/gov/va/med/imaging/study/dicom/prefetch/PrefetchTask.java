/*
 * Runs one background prefetch job for a patient and CPT code. The constructor works out which of
 * the site's storage device groups have a configured rule for that code. run() checks the task's
 * age against those groups and gathers the patient's studies from the treating facilities. It
 * picks studies for each group by modality, description or CPT rule, within age and count limits,
 * and sends a DICOM query/retrieve for each group's studies to every device in that group. The
 * exits from run() go through cancelTask, completeTask or failTask, which post a
 * PrefetchTransaction and lower the shared active-job counter that run() raised.
 */
package gov.va.med.imaging.study.dicom.prefetch;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.facade.configuration.prefetch.CptCodeMatchingGroup;
import gov.va.med.imaging.facade.configuration.prefetch.CptCodeMatchingRule;
import gov.va.med.imaging.facade.configuration.prefetch.PrefetchCategoryConfiguration;
import gov.va.med.imaging.facade.configuration.prefetch.PrefetchSite;
import gov.va.med.imaging.facade.configuration.prefetch.PrefetchSiteConfiguration;
import gov.va.med.imaging.facade.configuration.prefetch.PrefetchSiteStorageDevice;
import gov.va.med.imaging.persistence.exceptions.ImagingDataInvalidArgumentsException;
import gov.va.med.imaging.study.dicom.prefetch.qrscu.PrefetchQrScu;
import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.DicomStudy;
import gov.va.med.imaging.study.dicom.qr.data.metadata.MetadataService;
import gov.va.med.imaging.study.dicom.qr.data.metadata.StudyList;
import gov.va.med.logging.Logger;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dcm4che2.data.DicomObject;

/**
 * PrefetchTask is responsible for prefetching.  It runs its runnable task in the background.  It is
 * then marked as Complete, Canceled or Failed.
 *
 */
public class PrefetchTask implements Runnable
{
	private final String icn;
	private final String cptCode;
	/**
	 * Facility codes whose studies are fetched; the caller's list is kept as given, so addFacility
	 * changes the caller's list too.
	 */
	private final List<String> treatingFacilities;
	/**
	 * Compared with each matched group's maxTaskAgeHours in run() to decide whether the task is
	 * too old to process.
	 */
	private final Instant creationTime;
	/**
	 * Built up by sendQrQuery as space-separated "<destination AE> <study count>" pairs, one pair
	 * per device attempted.
	 */
	protected String statusMessage;
	/**
	 * Wall-clock millis set when run() starts and 0 before that; PrefetchTransaction derives
	 * elapsed time from it.
	 */
	private long startTime;
	private final PrefetchSite site;
	private final String transactionId;
	/**
	 * Sum of study counts over the device sends that did not throw, so a study sent to two devices
	 * counts twice; each transaction entry reports it as the item count.
	 */
	private int totalStudiesPrefetched = 0;

	private static final Logger logger = Logger.getLogger(PrefetchTask.class);
	/**
	 * Maps a group name to the site devices that list that group; the constructor prunes it to
	 * groups with a rule for cptCode, and prefetchStudies reads it to find destinations.
	 */
	private final Map<String, List<PrefetchSiteStorageDevice>> matchedDevicesByGroup = new HashMap<>();
	/**
	 * Groups, by name, that have at least one rule equal to cptCode; if two visited groups share a
	 * name, the later one replaces the earlier.
	 */
	private final Map<String, CptCodeMatchingGroup> cptMatchedGroupsByName = new HashMap<>();

	/**
	 * Throws RuntimeException when the category configuration is missing, disabled or has no
	 * categories, so a task that is built always has its group maps filled.
	 */
	public PrefetchTask(String icn, String cptCode, String siteCode, Instant creationTime, List<String> treatingFacilities, String transactionId) throws ImagingDataInvalidArgumentsException
	{
		this.icn = icn;
		this.cptCode = cptCode;
		this.site = PrefetchSiteConfiguration.getConfiguration().getSite(siteCode);
		this.creationTime = creationTime;
		this.treatingFacilities= treatingFacilities;
		this.transactionId = transactionId;

		// Inverts the device-to-groups listing: a device naming G1 and G2 joins both lists, and
		// two devices naming G1 give G1 a list of two.
		for (PrefetchSiteStorageDevice device : this.site.getDevices())
		{
			for (String catName : device.getGroupNames())
			{
				matchedDevicesByGroup.compute(catName, (k,v)->{
					if (v == null)
					{
						v = new ArrayList<>();
					}
					v.add(device);
					return v;
				});
			}
		}
        if (PrefetchCategoryConfiguration.getConfiguration() != null
            && PrefetchCategoryConfiguration.getConfiguration().isEnabled()
            && !PrefetchCategoryConfiguration.getConfiguration().getCategories().isEmpty())
        {

            // A copy of the category set, so the site overrides added below stay out of the shared
            // configuration set of later tasks.
            Set<CptCodeMatchingGroup> allGroupSet = new HashSet<>(PrefetchCategoryConfiguration.getConfiguration().getCategories());

            if (site.getOverrides() != null && !site.getOverrides().isEmpty())
            {
                allGroupSet.addAll(site.getOverrides());
            }

            updateMatchedGroups(allGroupSet);
        }
        else
        {
            throw new RuntimeException("PrefetchCategoryConfiguration is invalid, disabled or has no categories");
        }
	}

    /**
     * Keeps a group only if some device names it and one of its rules has a CPT code exactly equal
     * (case-sensitive) to cptCode; groups that no device names are skipped without being recorded.
     */
    private void updateMatchedGroups(final Set<CptCodeMatchingGroup> groups)
    {
        final Iterator<CptCodeMatchingGroup> groupIterator = groups.iterator();
        while (groupIterator.hasNext())
        {
            final CptCodeMatchingGroup group = groupIterator.next();

            if (!matchedDevicesByGroup.containsKey(group.getName()))
            {
                continue;
            }
            boolean removeGroup = true;
            for (CptCodeMatchingRule rule : group.getRules())
            {
                if (rule.getCptCode().equals(cptCode))
                {
                    removeGroup = false;
                    cptMatchedGroupsByName.put(group.getName(), group);
                }
            }
            if (removeGroup)
            {
                matchedDevicesByGroup.remove(group.getName());
            }
        }
        // A group that a device names but no category or override defines is never visited above.
        matchedDevicesByGroup.keySet().retainAll(cptMatchedGroupsByName.keySet());
    }

    /**
     * Posts one transaction-log entry whose query type reads "<state> WebServicePREFETCH <site> -
     * <cpt> <- <facilities joined by commas>", with getType() joined to PREFETCH without a space;
     * posting errors are logged and swallowed, so logging cannot stop the task.
     */
    protected void logPrefetch(final String state, final String errorMessage)
	{
		final String queryType = state + " " +getType() + "PREFETCH "+ site.getSiteCode() +" - " + cptCode + " <- "+String.join(",", treatingFacilities);
		try
		{
			BaseWebFacadeRouter logrouter = (BaseWebFacadeRouter) FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
			logrouter.postTransactionLogEntry(new PrefetchTransaction(this, queryType, errorMessage));
		}
		catch (Exception xAny)
		{
			logger.error("PREFETCH - postTransactionLogEntry Failed: {}", xAny, xAny.getMessage());
		}
	}

	@Override
	public void run()
	{
		QRService.prepareTransactionContext(transactionId);
		// Raised once per run; the cancel, complete and failure paths below each lower it again.
		PrefetchService.getActiveJobs().getAndIncrement();
		startTime = System.currentTimeMillis();
		logPrefetch("Begin processing", null);

		// Empty when no device group had a rule for cptCode, leaving nowhere to send studies.
		if (matchedDevicesByGroup.keySet().isEmpty())
		{
			String logLine = String.format("PREFETCH site %1s - No devices matching given cpt code %2s, canceling", site.getSiteCode(), cptCode);
			logger.info(logLine);
			cancelTask(logLine);
			return;
		}

		// The task goes ahead if any matched group still allows its age. For example, with
		// maxTaskAgeHours 24 a task created 10 hours ago passes and one created 30 hours ago does
		// not. A group with 0 or less never lets the task through.
		boolean isExpired = true;
		for (String groupName : matchedDevicesByGroup.keySet())
		{
			int maxHourAge = cptMatchedGroupsByName.get(groupName).getMaxTaskAgeHours();

			if (maxHourAge > 0 && creationTime.isAfter(Instant.now().minus(maxHourAge, ChronoUnit.HOURS)))
			{
				isExpired = false;
			}
		}

		if (isExpired)
		{
			String logLine = String.format("PREFETCH - Task is too old to process creation %1s now %2s cpt %3s icn %4s site %5s",
					creationTime, Instant.now(), cptCode, icn, site.getSiteCode());
			logger.info(logLine);
			cancelTask(logLine);
			return;
		}
		List<DicomStudy> studiesToPrecache = new ArrayList<>();
		try
		{
			// Queries the treating facilities while leaving out the site's blacklisted site codes;
			// an exception here, in matching or in logging the result is caught below and fails
			// the task.
			Map<String, StudyList> studiesBySite = MetadataService.getInstance().getPatientStudiesConcurrent(treatingFacilities, icn, site.getSiteCodeBlacklist(), 500);

			for (Map.Entry<String, StudyList> entry : studiesBySite.entrySet())
			{
				studiesToPrecache.addAll(entry.getValue().getStudyList());
			}
			logger.debug("PREFETCH - Exam metadata retrieval for {} cpt {} totalCount {}", icn, cptCode, studiesToPrecache.size());
			Map<String, Set<DicomStudy>> studiesToFetchByGroup = applyGroupMatchingLogic(studiesToPrecache);
			logFilterResult(studiesToFetchByGroup);
			prefetchStudies(studiesToFetchByGroup);
		}
		catch (Exception e)
		{
			failTask(String.format("PREFETCH - study matching failed for %1s %2s %3s msg %4s", icn, site, cptCode, e.getMessage()));
		}
	}

	private void logFilterResult(final Map<String, Set<DicomStudy>> studiesToFetchByGroup)
	{
		for (Map.Entry<String, Set<DicomStudy>> entry : studiesToFetchByGroup.entrySet())
		{
			logger.debug("PREFETCH - Group {} Study Count {}", entry.getKey(), entry.getValue().size());
			if (logger.isTraceEnabled())
			{
				String studyUids = entry.getValue().stream().map(DicomStudy::getStudyUid).collect(Collectors.joining(","));
				logger.trace("PREFETCH - Studies matching filter for {} {}", this, studyUids);
			}
		}
	}

	/**
	 * Builds a map from group name to chosen studies. A study joins a group if it shares a
	 * modality with the group or its description contains one of the group's descriptions,
	 * ignoring case, capped at maxExamCount. Separately, a study whose CPT code has a rule joins
	 * that rule's parent group under both the count and the maxAgeMonths limits.
	 */
	private Map<String, Set<DicomStudy>> applyGroupMatchingLogic(final List<DicomStudy> toFilter)
	{
		// One rule per CPT code across all matched groups; when two groups have rules for the same
		// code, the one put last wins.
		Map<String, CptCodeMatchingRule> rulesByCpt = new HashMap<>();
		for(CptCodeMatchingGroup group : cptMatchedGroupsByName.values())
		{
			for (CptCodeMatchingRule rule : group.getRules())
			{
				rulesByCpt.put(rule.getCptCode(), rule);
			}
		}
		logger.debug("PREFETCH - CptCodes to match are {}", rulesByCpt.keySet());
		Map<String, Set<DicomStudy>> matchingStudiesByGroup = new HashMap<>();
		for (DicomStudy study : toFilter)
		{
			logger.debug("PREFETCH - Evaluating study with cptCode {} study Urn {}",study.getCptCode(), study.getStudyURN());
			for (CptCodeMatchingGroup group : cptMatchedGroupsByName.values())
			{
				Set<String> modalities = group.getGroupModalities();
				Set<String> descriptions = group.getDescriptions();
				boolean descriptionMatch = false;
				for (String description : descriptions)
				{
					if (study.getDescription().toUpperCase().contains(description.toUpperCase()))
					{
						descriptionMatch = true;
					}
				}
				// An empty modality set matches nothing by modality, so such a group selects only
				// by description.
				if ((!modalities.isEmpty() && !Collections.disjoint(modalities, study.getModalities())) || descriptionMatch)
				{
					matchingStudiesByGroup.compute(group.getName(), (k,v)->{
						if (v == null)
						{
							v = new HashSet<>();
						}
						enforceMaxExamMatches(v, study, group.getMaxExamCount());
						return v;
					});
				}

			}
			// This CPT path runs even when the study already joined a group above, and it ignores
			// modality and description.
			if (rulesByCpt.containsKey(study.getCptCode()))
			{
				matchingStudiesByGroup.compute(rulesByCpt.get(study.getCptCode()).getParentGroupName(), (k,v)->{
					if (v == null)
					{
						v = new HashSet<>();
					}
					v = applyRule(rulesByCpt.get(study.getCptCode()),
							v,
							study,
							cptMatchedGroupsByName.get(k).getMaxExamCount(),
							cptMatchedGroupsByName.get(k).getMaxAgeMonths()
					);
					return v;
				});
			}
		}
		return matchingStudiesByGroup;
	}

	/**
	 * Adds the study only when its procedure month is at most maxAgeMonths before the current
	 * month. At capacity, the oldest of the set plus the new study is dropped; otherwise the study
	 * is simply added. The same set is returned.
	 */
	private Set<DicomStudy> applyRule(CptCodeMatchingRule rule, Set<DicomStudy> currentMatches, DicomStudy study, int maxMatches,
			int maxAgeMonths)
	{
		logger.debug("PREFETCH - Applying rule {} currentMatches {} monthsbetween {}", rule, currentMatches.size(),
				monthsBetween(study.getProcedureDate(), new Date()));
		if (monthsBetween(study.getProcedureDate(), new Date()) <= maxAgeMonths)
		{
			if (currentMatches.size() == maxMatches)
			{
				currentMatches = enforceMaxExamMatches(currentMatches, study, maxMatches);
			}
			else
			{
				logger.debug("PREFETCH - Study {} is a match", study.getCptCode());
				currentMatches.add(study);
			}
		}
		return currentMatches;
	}

	/**
	 * Return the number of months between two dates
	 *
	 * @param startDate The starting date
	 * @param endDate The ending date
	 * @return The number of months between the two dates
	 */
	int monthsBetween(Date startDate, Date endDate)
	{
		if (startDate == null || endDate == null)
		{
			throw new IllegalArgumentException("Both startDate and endDate must be provided");
		}

		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(startDate);
		// Counts months from year zero using Calendar's 0-based month, ignoring the day: month 10
		// of year Y to month 0 of year Y+1 gives 12(Y+1) − (12Y+10) = 2, and the last day of one
		// month to the first of the next gives 1.
		int startDateTotalMonths = 12 * startCalendar.get(Calendar.YEAR) + startCalendar.get(Calendar.MONTH);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(endDate);
		int endDateTotalMonths = 12 * endCalendar.get(Calendar.YEAR) + endCalendar.get(Calendar.MONTH);

		// Negative when startDate falls in a later month than endDate.
		return endDateTotalMonths - startDateTotalMonths;
	}

	/**
	 * Ensure that the max exam count is not exceeded
	 *
	 * @param currentMatches The set of current matches
	 * @param study The study to add
	 * @param max The maximum number of matches
	 * @return The set of matches
	 */
	private Set<DicomStudy> enforceMaxExamMatches(Set<DicomStudy> currentMatches, DicomStudy study, int max)
	{

		// Adds first and trims afterwards, so the set ends no larger than max. For example, with
		// max 2 and studies dated day 1 and day 3, adding one dated day 2 makes three, and the
		// day-1 study is removed.
		currentMatches.add(study);
		if (currentMatches.size() <= max)
		{
			return currentMatches;
		}
		Iterator<DicomStudy> it = currentMatches.iterator();
		// The oldest study goes, the new one included.
		DicomStudy toRemove = study;
		while (it.hasNext())
		{
			DicomStudy next = it.next();
			// The comparison is strictly before, so on equal dates the new study stays the one
			// removed. With max 0 and an empty set, the new study is removed at once.
			if (next.getProcedureDate().before(toRemove.getProcedureDate()))
			{
				toRemove = next;
			}
		}
		currentMatches.remove(toRemove);
		return currentMatches;
	}

	/**
	 * Prefetch the given studies to each destination device
	 *
	 * @param studiesToFetchByGroup The studies to fetch
	 */
	private void prefetchStudies(final Map<String, Set<DicomStudy>> studiesToFetchByGroup)
	{
		// Sends from localhost, or from the site's remote VIX host when the site is VIX routed. A
		// device whose send throws is logged and skipped, and completeTask runs once after all
		// groups. An exception outside the per-device try fails the whole task instead.
		try
		{
			String host = "localhost";
			if (site.isVixRouted())
			{
				host = QRService.getRemoteVixHost(site.getSiteCode());
			}
			Map<String, Set<String>> storedUidsByDevice = new HashMap<>();
			for (Map.Entry<String, Set<DicomStudy>> entry : studiesToFetchByGroup.entrySet())
			{
				String group = entry.getKey();
				Set<DicomStudy> studiesToMove = entry.getValue();
				List<PrefetchSiteStorageDevice> destDevices = matchedDevicesByGroup.get(group);
				for (PrefetchSiteStorageDevice device : destDevices)
				{
					try
					{
						sendQrQuery(host, icn, studiesToMove, device.getDestinationTitle());
						totalStudiesPrefetched+=studiesToMove.size();
					}
					catch (Exception e)
					{
						logger.error("PREFETCH - sendQr failed for {} {} {} {}", e, icn, site, cptCode, device.getDestinationTitle());
						String logLine = String.format("PREFETCH - prefetchStudies failed for %1s %2s %3s msg %4s device %5s",
								icn, site, cptCode, e.getMessage(), device.getDestinationTitle());
						// A failure for one device is logged as Failure and the loop carries on to
						// the next device; completeTask after the loop decrements the active job
						// count once for the task.
						logPrefetch("Failure", logLine);
					}
					for (DicomStudy study : studiesToMove)
					{
						if (storedUidsByDevice.containsKey(device.getDestinationTitle()) && storedUidsByDevice.get(device.getDestinationTitle()).contains(study.getStudyUid()))
						{
							continue;
						}
						else
						{
							storedUidsByDevice.compute(device.getDestinationTitle(), (k,v)->{
								if (v == null)
								{
									v = new HashSet<>();
								}
								v.add(study.getStudyUid());
								return v;
							});
						}
					}
				}
			}
			completeTask();
		}
		catch (Exception e)
		{
			logger.error("PREFETCH - prefetchStudies failed for {} {} {}", e, icn, site, cptCode);
			String logLine = String.format("PREFETCH - prefetchStudies failed for %1s %2s %3s msg %4s", icn, site, cptCode, e.getMessage());
			failTask(logLine);
		}
	}

	/**
	 * Send the QR query to the remote host
	 *
	 * @param host The host to send the query to
	 * @param icn The patient ICN
	 * @param studies The studies to fetch
	 * @param destAe The destination AE
	 * @return The list of DicomObjects returned from the query
	 */
	private List<DicomObject> sendQrQuery(final String host, final String icn, final Set<DicomStudy> studies, final String destAe)
		throws Exception
	{
		logger.info("PREFETCH - prep QR to {} for {}", host, icn);
		// Appends to earlier text, e.g. "A 3" after the first device becomes "A 3 B 3" after the
		// second.
		statusMessage = (this.statusMessage == null ? "" : this.statusMessage + " ") + destAe + " " + studies.size();
		PrefetchQrScu findScu = new PrefetchQrScu();
		for (DicomStudy study : studies)
		{
			// A MOVE entry is posted for each study before the send, so these entries appear even
			// if the send then throws.
			logPrefetch("MOVE " + study.getStudyURN(), null);
		}
		List<DicomObject> objects = findScu.sendQr(icn, host, site.getVixCalledAe(), studies, destAe);
		// A second send is made only when the first sets the retry flag, and its result replaces
		// the first; there is no third attempt.
		if (findScu.isShouldRetry())
		{
			objects = findScu.sendQr(icn, host, site.getVixCalledAe(), studies, destAe);
		}
		return objects;
	}

	/**
	 * Used for the no-matching-device and too-old exits; like completeTask and failTask, it logs
	 * and then lowers the active-job count, so one of the three runs per task.
	 */
	protected void cancelTask(String reason)
	{
		logger.info("PREFETCH - Canceling task {} reason {}", this, reason);
		logPrefetch("Canceled", reason);
		PrefetchService.getActiveJobs().getAndDecrement();
	}

	protected void completeTask()
	{
		logger.info("PREFETCH - Task Complete {} reason {}", this);
		logPrefetch("Complete", null);
		PrefetchService.getActiveJobs().getAndDecrement();
	}

	protected void failTask(String reason)
	{
		logger.info("PREFETCH - Task failure {} reason {}", this, reason);
		logPrefetch("Failure", reason);
		PrefetchService.getActiveJobs().getAndDecrement();
	}

	/**
	 * Label placed in every transaction-log query type; it is protected, so a subclass can supply
	 * a different one.
	 */
	protected String getType()
	{
		return "WebService";
	}

	/**
	 * Adds to the list given to the constructor, which therefore must be modifiable.
	 */
	public void addFacility(String facId)
	{
		treatingFacilities.add(facId);
	}

	public List<String> getTreatingFacilities()
	{
		return treatingFacilities;
	}

	public String getIcn()
	{
		return icn;
	}

	public String getCptCode()
	{
		return cptCode;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	private void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	public PrefetchSite getSite()
	{
		return site;
	}

	public long getStartTime()
	{
		return startTime;
	}

	@Override
	public String toString()
	{
		return "PrecacheTask{" +
				"icn='" + icn + '\'' +
				", sourceSite='" + site.getSiteCode() + '\'' +
				", cptCode='" + cptCode + '\'' +
				", treatingFacilities=" + treatingFacilities +
				'}';
	}

	public int getTotalStudiesPrefetched()
	{
		return totalStudiesPrefetched;
	}
}
