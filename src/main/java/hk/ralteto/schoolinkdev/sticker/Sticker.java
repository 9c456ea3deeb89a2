/*
 * Holds one sticker's file name, download URL, emoji list and version, and can be passed through a
 * Parcel. writeToParcel and the Parcel constructor must handle the four fields in the same order,
 * and CREATOR calls that constructor when a Parcel is unpacked.
 */
package hk.ralteto.schoolinkdev.sticker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class Sticker implements Parcelable {

    public final String fileName;
    public final String fileUrl;
    public final ArrayList emojis;

    /**
     * The field constructor does not set this, so it stays 0 until assigned; it is still carried
     * through the parcel.
     */
    public long version;

    public Sticker(String fileName, String fileUrl, ArrayList emojis) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.emojis = emojis;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(fileUrl);
        dest.writeStringList(emojis);
        dest.writeLong(version);
    }

    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public Sticker(Parcel in) {
        this.fileName = in.readString();
        this.fileUrl = in.readString();
        this.emojis = in.createStringArrayList();
        this.version = in.readLong();
    }
}
