/*
 * Represents one photo with a title, a description and image paths at four sizes. It is parsed
 * from a JSON array and passed between Android components as a Parcelable.
 */
package hk.ralteto.schoolinkdev.models.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;

public class Photos implements Parcelable {
    public String title;
    public String description;
    public String imageFull;
    public String imageL;
    public String imageM;
    public String imageS;

    /**
     * Every field goes through APIHelper.getStringOrEmpty, unlike PhotoAlbums, where the ID and
     * name are read strictly.
     */
    public static ArrayList<Photos> handlJsonArray(JsonArray jsonArray) {
        ArrayList<Photos> photoList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            final JsonObject object = jsonArray.get(i).getAsJsonObject();
            final Photos photo = new Photos();
            photo.title = APIHelper.getStringOrEmpty(object.get("title"));
            photo.description = APIHelper.getStringOrEmpty(object.get("description"));
            photo.imageFull = APIHelper.getStringOrEmpty(object.get("imageFull"));
            photo.imageL = APIHelper.getStringOrEmpty(object.get("imageL"));
            photo.imageM = APIHelper.getStringOrEmpty(object.get("imageM"));
            photo.imageS = APIHelper.getStringOrEmpty(object.get("imageS"));
            photoList.add(photo);
        }
        return photoList;
    }

    public String getExtension() {
        // Returns the text after the last dot of the full-size path, so "img/a.b/photo.jpg" gives
        // "jpg". With no dot, lastIndexOf yields -1 and the whole string comes back.
        return imageFull.substring(imageFull.lastIndexOf(".") + 1);
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. Changing the order in
     * one without the other scrambles the fields.
     */
    public static final Parcelable.Creator<Photos> CREATOR = new Parcelable.Creator<Photos>() {
        public Photos createFromParcel(Parcel in) {
            final Photos photo = new Photos();
            photo.title = in.readString();
            photo.description = in.readString();
            photo.imageFull = in.readString();
            photo.imageL = in.readString();
            photo.imageM = in.readString();
            photo.imageS = in.readString();
            return photo;
        }

        public Photos[] newArray(int size) {
            return new Photos[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.imageFull);
        parcel.writeString(this.imageL);
        parcel.writeString(this.imageM);
        parcel.writeString(this.imageS);
    }
}
