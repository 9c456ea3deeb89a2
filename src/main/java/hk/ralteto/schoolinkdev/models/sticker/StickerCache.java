/*
 * Keeps JSON content per identifier in a local ActiveAndroid table. getCache reads a row, and
 * setCache creates or updates one.
 */
package hk.ralteto.schoolinkdev.models.sticker;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "StickerCache")
public class StickerCache extends Model {
    @Column(name = "identifier", unique = true)
    public String identifier;

    @Column(name = "contentJson")
    public String contentJson;

    public static StickerCache getCache(String identifier) {
        return new Select().from(StickerCache.class).where("identifier = ?", identifier).executeSingle();
    }

    public static void setCache(String identifier, String contentJson) {
        // Looking the row up first makes save update an existing identifier instead of inserting a
        // second row against the unique column; only a new row gets its identifier set.
        StickerCache cache = getCache(identifier);
        if (cache == null) {
            cache = new StickerCache();
            cache.identifier = identifier;
        }
        cache.contentJson = contentJson;
        cache.save();
    }
}
