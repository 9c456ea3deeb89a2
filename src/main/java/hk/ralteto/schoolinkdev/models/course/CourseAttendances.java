package hk.ralteto.schoolinkdev.models.course;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * The attendance of one participant (userID) of a lesson. The flags follow the marking buttons:
 * 0 normal, 1 late, 2 absent, 3 early leave; any other flag is set by the school and can't be
 * changed in the app.
 */
public class CourseAttendances {
    public int userID;
    public int attendanceFlag;
    public int classNumber;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public String getName() {
        return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * A flag outside 0 to 3 comes from the school and locks the row. None of the checks below
     * matches such a flag.
     */
    public boolean isDisabled() {
        return attendanceFlag < 0 || attendanceFlag > 3;
    }

    public boolean isNormal() {
        return attendanceFlag == 0;
    }

    public boolean isLate() {
        return attendanceFlag == 1;
    }

    public boolean isAbsent() {
        return attendanceFlag == 2;
    }

    public boolean isEarlyLeave() {
        return attendanceFlag == 3;
    }
}
