package hk.ralteto.schoolinkdev.models.booking;

/**
 * A picker option that stands for a number, shown by its title.
 */
public class NumberOption {

    public String title;
    public int value;

    /**
     * value is what gets sent; title is only shown.
     */
    public NumberOption(String title, int value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public String toString() {
        // Pickers that display items by toString show the title.
        return title;
    }
}
