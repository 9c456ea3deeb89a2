/*
 * Static helpers for API work: lowercase hex digests of UTF-8 text, null-tolerant reads of Gson
 * values, finding the API domain and a URL's MIME type, and filling ActiveAndroid models from JSON
 * by reflection. The only shared state is the constant digit table, which toHexString indexes and
 * sha1Hex reaches through it.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class APIHelper {

    /**
     * Indexed by a 4-bit value 0 to 15, giving lowercase digits.
     */
    final public static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns 40 hex characters, or null if SHA-1 or UTF-8 is unavailable; a null input throws.
     */
    public static String sha1Hex( final String string ) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // All bytes of the UTF-8 encoding are hashed, so multi-byte characters are fully covered.
            md.update(string.getBytes ("UTF-8"));
            return toHexString( md.digest() );
        } catch ( NoSuchAlgorithmException e ) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Two characters per byte, high nibble first: byte 0x0A gives "0a" and byte -1 gives "ff".
     */
    public static String toHexString(byte[] bytes){
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0 to 255; without it byte -1 stays int -1, and -1
            // >>> 4 is far beyond the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

	public static boolean isTrueBoolean(JsonElement value) {
		// False for an absent value or JSON null; Gson reads a non-boolean primitive as text, so
		// the string "true" gives true but the number 1 gives false.
		return value != null && !(value instanceof JsonNull) && value.getAsBoolean();
	}

    public static String getApiDomain(Context context) {

        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(context);
        // A stored nonzero customer ID selects that customer's domain; 0 or no entry falls back to
        // the manifest meta-data.
        int customerID = prefs.getInt("customerID", 0);

        if (customerID != 0) {
            CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(context);
            return customerInfo.domainName;
        }

        try {
            // GET_META_DATA is needed for metaData to be filled; null comes back if there is no
            // meta-data or the lookup fails.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle != null ? bundle.getString("API_DOMAIN") : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get Type of a file
     * @param url the address of the file
     * @return the type of a file
     */
    public static String getMimeType(String url){
        // When the platform finds no extension or no type for it, the text after the URL's last
        // dot is tried instead, e.g. "docs/my file.pdf", whose space the platform parser rejects,
        // still gives "pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null && url.lastIndexOf(".") != -1){
                String newExtension = url.substring(url.lastIndexOf(".") + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(newExtension);
            }
            return mimeType;
        }
        return null;
    }

    /**
     * Absent or JSON null gives 0; a numeric string such as "12" is parsed by Gson.
     */
    public static int getIntOrZero(JsonElement element) {
        return element != null && !(element instanceof JsonNull) ? element.getAsInt() : 0;
    }

    /**
     * Gives 32 lowercase hex characters; unlike sha1Hex, a missing algorithm or encoding throws
     * instead of returning null.
     */
    public static String md5Hex (String message) {
        byte[] md5Bytes;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5Bytes = md.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder returnVal = new StringBuilder(2 * md5Bytes.length);
        for (int i = 0; i < md5Bytes.length; i++) {
            int b = 0xFF & md5Bytes[i];
            // Integer.toHexString drops leading zeros, so byte 0x0A would give "a"; the padding
            // keeps two characters per byte.
            if (b < 0x10)
                returnVal.append('0');
            returnVal.append(Integer.toHexString(b));
        }
        return returnVal.toString();
    }

    public static String getStringOrEmpty (JsonElement element) {
        // Absent or JSON null gives ""; a number comes back as its text, e.g. 5 as "5".
        return element != null && !(element instanceof JsonNull) ? element.getAsString() : "";
    }

    /**
     * Copies each value of the JSON object into the model column whose field has the same name;
     * absent keys and JSON nulls leave the field as it is. Flags may come as 1/0 or true/false, and
     * a JSON array or object given for a text column is kept as its JSON text.
     */
    public static <T extends Model> T fillModel(T model, JsonObject json) {
        // Walks from the concrete class up to, but not including, Model, so columns declared in
        // intermediate superclasses are filled too.
        for (Class<?> type = model.getClass(); type != Model.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // The key is the Java field name, not any name set on the Column annotation.
                JsonElement value = json.get(field.getName());
                if (!field.isAnnotationPresent(Column.class) || value == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    if (fieldType == boolean.class) {
                        // A JSON boolean is used as is; otherwise the value is read as an int, so
                        // 1 gives true and 0 or 2 give false.
                        field.setBoolean(model, value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsInt() == 1);
                    } else if (fieldType == int.class) {
                        field.setInt(model, value.getAsInt());
                    } else if (fieldType == float.class) {
                        field.setFloat(model, value.getAsFloat());
                    } else {
                        field.set(model, value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                } catch (IllegalAccessException e) {
                    // An access failure after setAccessible becomes unchecked, so callers handle
                    // no checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        }
        return model;
    }
}
