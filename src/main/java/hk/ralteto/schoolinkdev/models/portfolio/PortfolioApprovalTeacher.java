/*
 * Holds one approving teacher, whose display text is its localized name.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A teacher who approves a section's records (/api/getPortfolioApprovalTeachers).
 */
public class PortfolioApprovalTeacher {

    public int teacherID;
    public String teacherName;
    public String teacherNameChi;

    @Override
    public String toString() {
        // teacherNameChi fills both Chinese slots, since no simplified-Chinese name is kept.
        return LanguageHelper.getLocalizedText(teacherName, teacherNameChi, teacherNameChi);
    }
}
