package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A category a record may be filed under (REST SLPCategories); the form ticks it with a check
 * row tagged by its name.
 */
public class PortfolioCategoryType {

    public int categoryID;
    public String categoryName;
    public String categoryNameChi;
    /**
     * The form's check state, changed through setTicked.
     */
    public boolean ticked;

    public String getName() {
        return LanguageHelper.getLocalizedText(categoryName, categoryNameChi, categoryNameChi);
    }

    public void setTicked(boolean ticked) {
        this.ticked = ticked;
    }

    /**
     * Views that print the object show its localized name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
