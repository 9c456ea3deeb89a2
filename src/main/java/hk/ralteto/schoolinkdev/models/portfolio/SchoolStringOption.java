package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A location option of a portfolio record: 0 inside school, 1 outside.
 */
public class SchoolStringOption {

    public String title;
    /**
     * 0 for inside school, 1 for outside; toString gives the title that lists show.
     */
    public int value;

    public SchoolStringOption(String title, int value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        return title;
    }
}
