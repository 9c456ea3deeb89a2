package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A role a student takes in an activity (REST SLPRoles).
 */
public class PortfolioRole {

    public int roleID;
    public String roleName;
    public String roleNameChi;

    @Override
    public String toString() {
        // No simplified name is sent, so the Chinese name is used twice.
        return LanguageHelper.getLocalizedText(roleName, roleNameChi, roleNameChi);
    }
}
