package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

/**
 * A student's portfolio record (/api/getPortfolioActivities). location is "InsideSchool" or
 * "OutsideSchool", endDate "yyyy-MM-dd", approvalStatus "pendingApproval", "approved" or
 * "rejected"; attachments are the files' paths on the server.
 */
public class PortfolioRecord {

    public int activityID;
    public int sectionID;
    public String activityName;
    public String activityNameChi;
    public String activityDescription;
    public String activityDescriptionChi;
    public String prizeNameEng;
    public String prizeNameChi;
    public String location;
    public int startYear;
    public String endDate;
    public int endYear;
    /**
     * Boxed: null when the record has no service hours, which differs from 0.
     */
    public Double serviceHours;
    public int roleID;
    public int approvalTeacherID;
    public String approvalStatus;
    public String organization;
    public List<String> attachments;

    public String getName() {
        // The Chinese name fills both Chinese slots.
        return LanguageHelper.getLocalizedText(activityName, activityNameChi, activityNameChi);
    }
}
