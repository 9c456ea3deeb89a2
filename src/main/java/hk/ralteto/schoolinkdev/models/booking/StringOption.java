package hk.ralteto.schoolinkdev.models.booking;

/**
 * A picker option that stands for a string the server knows, shown by its title.
 */
public class StringOption {

    public String title;
    public String value;

    /**
     * value is what gets sent; title is only shown.
     */
    public StringOption(String title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        // Pickers that display items by toString show the title.
        return title;
    }
}
