package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A school year option, e.g. "2024 - 2025", whose value is its start year.
 */
public class YearStringOption {

    public String title;
    /**
     * The start year, e.g. 2024 for "2024 - 2025"; toString shows the title.
     */
    public int value;

    public YearStringOption(String title, int value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        return title;
    }
}
