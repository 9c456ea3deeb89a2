/*
 * Holds one student of a class, with getName choosing among the English, Chinese and simplified
 * Chinese names through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.account;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A student of a class (/api/getClassStudents).
 */
public class ClassStudents {

    public int userID;
    public int classNumber;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public String getName() {
        return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
    }
}
