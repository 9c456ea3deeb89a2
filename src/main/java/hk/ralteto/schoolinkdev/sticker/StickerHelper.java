/*
 * Builds the provider authority by appending a fixed suffix to the package name.
 */
package hk.ralteto.schoolinkdev.sticker;

import android.content.Context;

public class StickerHelper {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".stickercontentprovider";
    }
}
