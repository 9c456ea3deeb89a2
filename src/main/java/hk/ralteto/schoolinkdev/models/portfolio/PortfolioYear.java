package hk.ralteto.schoolinkdev.models.portfolio;

import java.io.Serializable;

/**
 * A school year that has portfolio records (/api/getPortfolioYears), e.g. 2024 "2024-2025".
 */
public class PortfolioYear implements Serializable {

    /**
     * The year's start, e.g. 2024 for "2024-2025".
     */
    public int startYear;
    public String yearName;

    public String getName() {
        return yearName;
    }
}
