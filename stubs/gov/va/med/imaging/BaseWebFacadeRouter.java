// Stand-in for the host server's facade router: the transaction log and the sites' data.
package gov.va.med.imaging;

import gov.va.med.imaging.access.TransactionLogEntry;
import gov.va.med.imaging.core.HostSettings;
import gov.va.med.imaging.exchange.business.Image;
import gov.va.med.imaging.exchange.business.Patient;
import gov.va.med.imaging.exchange.business.Series;
import gov.va.med.imaging.exchange.business.Study;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serves what the sites' servers hold from files in the data folder (HostSettings.dataDir(),
 * read anew on every call) and appends transaction log entries to &lt;dataDir&gt;/transaction.log.
 * <p>
 * sites.xml:
 * <pre>
 * &lt;sites&gt;
 *   &lt;site code="660" abbr="SLC" vixHost="localhost" delayMillis="0"/&gt;
 * &lt;/sites&gt;
 * </pre>
 * patients.xml (each site is a treating facility):
 * <pre>
 * &lt;patients&gt;
 *   &lt;patient icn="1008675309V123456" dssn="000001234" dob="19500101" sex="M"&gt;
 *     &lt;site&gt;660&lt;/site&gt;
 *   &lt;/patient&gt;
 * &lt;/patients&gt;
 * </pre>
 * studies/&lt;siteCode&gt;/&lt;icn&gt;.xml (see Study, Series and Image for their attributes):
 * <pre>
 * &lt;studies&gt;
 *   &lt;study studyUid="1.2.3.4" studyUrn="urn:vastudy:660-1001-1008675309V123456" procedureDate="20240115103000" ...&gt;
 *     &lt;modality&gt;CR&lt;/modality&gt;
 *     &lt;report&gt;Report text&lt;/report&gt;
 *     &lt;series seriesUid="1.2.3.4.1" seriesNumber="1" modality="CR" ...&gt;
 *       &lt;image imageUid="1.2.3.4.1.1" imageUrn="urn:vaimage:660-1002-1001-1008675309V123456" fullFilename="images/660/1002.dcm" .../&gt;
 *     &lt;/series&gt;
 *   &lt;/study&gt;
 * &lt;/studies&gt;
 * </pre>
 */
public class BaseWebFacadeRouter
{
	/**
	 * Appends one tab-separated line: startTime, elapsedTime, transactionId, commandClassName,
	 * queryType, patientIcn, itemCount, facadeBytesSent, responseCode, modality, respondingSite,
	 * errorMessage; null is written as empty.
	 */
	public synchronized void postTransactionLogEntry(TransactionLogEntry e)
	{
		List<Object> fields = Arrays.asList(e.getStartTime(), e.getElapsedTime(), e.getTransactionId(),
				e.getCommandClassName(), e.getQueryType(), e.getPatientIcn(), e.getItemCount(), e.getFacadeBytesSent(),
				e.getResponseCode(), e.getModality(), e.getRespondingSite(), e.getErrorMessage());
		StringJoiner line = new StringJoiner("\t", "", System.lineSeparator());
		for (Object field : fields)
		{
			line.add(field == null ? "" : field.toString());
		}
		File log = new File(HostSettings.dataDir(), "transaction.log");
		log.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8))
		{
			out.write(line.toString());
		}
		catch (IOException x)
		{
			throw new UncheckedIOException(x);
		}
	}

	/**
	 * The patient with this ICN or DSSN, null when unknown.
	 */
	public Patient getPatient(String patientId)
	{
		File file = new File(HostSettings.dataDir(), "patients.xml");
		if (!file.isFile())
		{
			return null;
		}
		for (Patient patient : JAXB.unmarshal(file, Patients.class).patients)
		{
			if (patientId.equals(patient.getIcn()) || patientId.equals(patient.getDssn()))
			{
				return patient;
			}
		}
		return null;
	}

	/**
	 * The patient's studies at the site, empty when the site has none. A site with delayMillis
	 * answers that much later.
	 */
	public List<Study> getPatientStudies(String siteCode, String icn)
	{
		Site site = getSite(siteCode);
		if (site != null && site.delayMillis > 0)
		{
			try
			{
				Thread.sleep(site.delayMillis);
			}
			catch (InterruptedException x)
			{
				Thread.currentThread().interrupt();
			}
		}
		return readStudies(siteCode, studyFile(siteCode, icn));
	}

	/**
	 * The report text of the study with that URN, null when there is none.
	 */
	public String getStudyReport(String siteCode, String icn, String studyUrn)
	{
		for (Study study : readStudies(siteCode, studyFile(siteCode, icn)))
		{
			if (studyUrn.equals(study.getStudyUrn()))
			{
				return study.getReport();
			}
		}
		return null;
	}

	/**
	 * The content of the image with that URN, searched in every study file. A null content type
	 * means "application/dicom"; a ".pdf" file is "application/pdf", any other "application/dicom".
	 */
	public byte[] getImage(String imageUrn, String contentType) throws IOException
	{
		String wanted = contentType == null ? "application/dicom" : contentType;
		File[] siteFolders = new File(HostSettings.dataDir(), "studies").listFiles(File::isDirectory);
		if (siteFolders != null)
		{
			for (File siteFolder : siteFolders)
			{
				File[] studyFiles = siteFolder.listFiles((dir, name) -> name.endsWith(".xml"));
				for (File studyFile : studyFiles)
				{
					for (Study study : readStudies(siteFolder.getName(), studyFile))
					{
						for (Series series : study.getSeries())
						{
							for (Image image : series.getImages())
							{
								if (imageUrn.equals(image.getImageUrn().toString()))
								{
									String type = image.getFullFilename().toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/dicom";
									if (!type.equals(wanted))
									{
										throw new IOException("Image " + imageUrn + " is " + type + ", not " + wanted);
									}
									return Files.readAllBytes(new File(image.getFullFilename()).toPath());
								}
							}
						}
					}
				}
			}
		}
		throw new IOException("Unknown image " + imageUrn);
	}

	/**
	 * The site's vixHost from sites.xml, null when the site is unknown.
	 */
	public String getSiteHostName(String siteCode)
	{
		Site site = getSite(siteCode);
		return site == null ? null : site.vixHost;
	}

	private static Site getSite(String siteCode)
	{
		File file = new File(HostSettings.dataDir(), "sites.xml");
		if (!file.isFile())
		{
			return null;
		}
		for (Site site : JAXB.unmarshal(file, Sites.class).sites)
		{
			if (siteCode.equals(site.code))
			{
				return site;
			}
		}
		return null;
	}

	private static File studyFile(String siteCode, String icn)
	{
		return new File(new File(new File(HostSettings.dataDir(), "studies"), siteCode), icn + ".xml");
	}

	/**
	 * Reads a study file, sets each study's site number and abbreviation and makes the image
	 * file names absolute. Empty when the file is absent.
	 */
	private static List<Study> readStudies(String siteCode, File file)
	{
		if (!file.isFile())
		{
			return new ArrayList<>();
		}
		Site site = getSite(siteCode);
		File dataDir = HostSettings.dataDir();
		List<Study> studies = JAXB.unmarshal(file, Studies.class).studies;
		for (Study study : studies)
		{
			study.setSiteNumber(siteCode);
			study.setSiteAbbr(site == null ? null : site.abbr);
			for (Series series : study.getSeries())
			{
				for (Image image : series.getImages())
				{
					image.setFullFilename(new File(dataDir, image.getFullFilename()).getAbsolutePath());
				}
			}
		}
		return studies;
	}

	@XmlRootElement(name = "sites")
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class Sites
	{
		@XmlElement(name = "site")
		List<Site> sites = new ArrayList<>();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	private static class Site
	{
		@XmlAttribute
		String code;
		@XmlAttribute
		String abbr;
		@XmlAttribute
		String vixHost;
		@XmlAttribute
		long delayMillis;
	}

	@XmlRootElement(name = "patients")
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class Patients
	{
		@XmlElement(name = "patient")
		List<Patient> patients = new ArrayList<>();
	}

	@XmlRootElement(name = "studies")
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class Studies
	{
		@XmlElement(name = "study")
		List<Study> studies = new ArrayList<>();
	}
}
