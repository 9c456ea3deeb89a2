/*
 * Stores each school's parenting-module setting as one ActiveAndroid row per customerID, which is
 * looked up by that ID.
 */
package hk.ralteto.schoolinkdev.models.parenting;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A school's setting of the parenting module: whether parents see it.
 */
@Table(name = "ParentingSetting")
public class ParentingSetting extends Model {

    @Column(name = "customerID") public int customerID;
    @Column(name = "showToParents") public boolean showToParents;

    /**
     * Returns the first row for the customer, or null when none is stored, so callers must check
     * for null.
     */
    public static ParentingSetting findByCustomer(int customerID) {
        return new Select().from(ParentingSetting.class).where("customerID = ?", customerID).executeSingle();
    }
}
