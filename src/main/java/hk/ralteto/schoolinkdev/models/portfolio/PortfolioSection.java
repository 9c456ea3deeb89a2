package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A section of the portfolio (REST SLPSections). Flags are 1 or 0: students may upload records to
 * it, enter service hours, and its records need approval. A section takes activities "inside" or
 * "outside" school or "both" (location), and may name the teacher who approves by default
 * (-1: none).
 */
public class PortfolioSection {

    public int sectionID;
    public String sectionName;
    public String sectionNameChi;
    public int isStudentUpload;
    public int allowStudentInputHours;
    public int needApproval;
    public String location;
    /**
     * Stays -1, meaning none, until a value is set.
     */
    public int defaultApprovalTeacherID = -1;

    public String getName() {
        return LanguageHelper.getLocalizedText(sectionName, sectionNameChi, sectionNameChi);
    }

    public boolean isInside() {
        return "inside".equals(location);
    }

    public boolean isOutside() {
        return "outside".equals(location);
    }

    /**
     * Any other location, null included, counts as both.
     */
    public boolean isBoth() {
        return !isInside() && !isOutside();
    }
}
