/*
 * Holds one selectable portfolio entry: a fixed id, code, English and Chinese names, a selected
 * flag that starts false, and a weight.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

class PortfolioObject {
    public final int id;
    public final int code;
    public final String nameEng;
    public final String nameChi;
    public boolean selected = false;

    public double weight;

    public PortfolioObject(int id, int code, String nameEng, String nameChi) {
        this.id = id;
        this.code = code;
        this.nameEng = nameEng;
        this.nameChi = nameChi;
    }

}
