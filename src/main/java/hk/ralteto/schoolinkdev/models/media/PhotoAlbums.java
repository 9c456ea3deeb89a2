/*
 * Represents a photo album that is read from JSON, carried between screens in a Bundle and shown
 * with a name chosen by language.
 */
package hk.ralteto.schoolinkdev.models.media;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbums {
    public int albumID;
    public String albumName;
    public String description;
    public String coverImage;
    public Boolean allowDownload;

    /**
     * Reads the keys toBundle writes, so an album survives a round trip through a Bundle.
     */
    public static PhotoAlbums fromBundle(Bundle bundle) {
        final PhotoAlbums pa = new PhotoAlbums();
        pa.albumID = bundle.getInt("albumID");
        pa.albumName = bundle.getString("albumName");
        pa.description = bundle.getString("description");
        pa.coverImage = bundle.getString("coverImage");
        pa.allowDownload = bundle.getBoolean("allowDownload");
        return pa;
    }

    /**
     * Builds one album per array element. albumID and albumName are read directly and must be
     * present. description and the "albumImage" key, which is stored as coverImage, go through
     * APIHelper's lenient getters.
     */
    public static List<PhotoAlbums> handlJsonArray(JsonArray jsonArray) {
        List<PhotoAlbums> photoAlbumList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            final JsonObject object = jsonArray.get(i).getAsJsonObject();
            final PhotoAlbums photoAlbum = new PhotoAlbums();
            photoAlbum.albumID = object.get("albumID").getAsInt();
            photoAlbum.albumName = object.get("albumName").getAsString();
            photoAlbum.description = APIHelper.getStringOrEmpty(object.get("description"));
            photoAlbum.coverImage = APIHelper.getStringOrEmpty(object.get("albumImage"));
            // Download is allowed only when the value is exactly 1, so 0 or 2 both give false.
            photoAlbum.allowDownload = APIHelper.getIntOrZero(object.get("allowDownload")) == 1;
            photoAlbumList.add(photoAlbum);
        }
        return photoAlbumList;
    }

    public String getAlbumName() {
        // A two-line name holds English on the first line and Chinese on the second, and the
        // second line serves both Chinese variants. For example, "Sports Day" followed by a
        // Chinese line gives "Sports Day" in English. Lines after the second are ignored, and a
        // single-line name is returned as is.
        final String[] albumNames = this.albumName.split("\\r?\\n");
        if (albumNames.length > 1) {
            return LanguageHelper.getLocalizedText(albumNames[0], albumNames[1], albumNames[1]);
        } else {
            return this.albumName;
        }
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt("albumID", this.albumID);
        bundle.putString("albumName", this.albumName);
        bundle.putString("description", this.description);
        bundle.putString("coverImage", this.coverImage);
        // putBoolean takes a primitive, so allowDownload must be non-null here.
        bundle.putBoolean("allowDownload", this.allowDownload);
        return bundle;
    }
}
