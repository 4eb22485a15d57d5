/*
 * Describes an image whose file may still be fetching. persistentId waits on the ImagePromise, up
 * to the configured fetch time limit, and returns the file path. Any failure is logged and returns
 * null.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.imaging.study.dicom.qr.data.image.ImagePromise;
import gov.va.med.logging.Logger;

public class ImageDpod extends Dpod {

	private final ImagePromise imagePromise;
	private static final Logger LOGGER = Logger.getLogger(ImageDpod.class);

	public ImageDpod(ImagePromise imagePromise, String destAe, String queryKey) {
		super(imagePromise.getStudyUid(), destAe, imagePromise.getImage().getSeriesUid(),
				imagePromise.getImage().getImageUid(), queryKey);
		this.imagePromise = imagePromise;
	}

	@Override
	public String persistentId() {
		try {
			// The limit is stored as a string in the configuration. A non-numeric value throws
			// NumberFormatException, which the catch below turns into a null return.
			return imagePromise.blockForFilePath(Long.parseLong(QRService.getScpConfig().getImageFetchTimeLimit()));
		} catch (Exception e) {
			LOGGER.error("Failed to get Persistent Id {} + {} ", e, getStudyUid(), getDestinationTitle());
			return null;
		}
	}
}
