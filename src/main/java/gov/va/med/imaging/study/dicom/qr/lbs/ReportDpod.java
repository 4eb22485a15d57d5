/*
 * Describes a report image whose file already exists. The UIDs come from the ReportDTO, and
 * persistentId returns its file name without waiting.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import gov.va.med.imaging.study.dicom.qr.data.report.ReportDTO;

public class ReportDpod extends Dpod {

    private final String fileName;

    public ReportDpod(ReportDTO dto, String dest, String key) {
        super(dto.getStudyUid(), dest, dto.getSeriesUid(), dto.getSopUid(), key);
        this.fileName = dto.getFileName();
    }

    @Override
    public String persistentId() {
        return fileName;
    }

}
