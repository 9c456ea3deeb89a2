/*
 * Reads facts about the running app and device from the Android PackageManager and shared
 * preferences: the version name, an ordering of dotted version strings, the push channel to use,
 * the stored udid and the manifest's broker address. getPushProvider chains the two availability
 * probes in a fixed order, so a device that passes both is reported as "hcm-device".
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

public class SystemHelper {
    /**
     * isHuaweiServicesAvailable can return true only when the app runs under one of these package
     * names.
     */
    public static final String[] platformPackages = {"hk.schoolink.platform", "hk.schoolink.ralteto"};

    /**
     * Returns -1, 0 or 1. Equal leading components are skipped by string comparison, then the
     * first differing pair is compared as integers: "1.10.2" vs "1.9" gives 1 because 10 > 9. When
     * one list is a prefix of the other, the longer one wins: "1.2.1" vs "1.2" gives 1. A
     * non-numeric differing component throws NumberFormatException.
     */
    public static Integer compareVersions(String version1, String version2) {
        String[] components1 = version1.split("\\.");
        String[] components2 = version2.split("\\.");

        int i = 0;
        while (i < components1.length && i < components2.length &&
                components1[i].equals(components2[i])) {
            i++;
        }

        if (i < components1.length && i < components2.length) {
            return Integer.signum(Integer.valueOf(components1[i]).compareTo(Integer.valueOf(components2[i])));
        } else {
            return Integer.signum(components1.length - components2.length);
        }
    }

    public static String getVersionName(FragmentActivity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package becomes an unchecked exception, so
            // callers never receive null from this method.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The order of the checks sets the priority. "android-mqtt" is returned when neither probe
     * finds its package.
     */
    public static String getPushProvider(Context context) {
        if (isHuaweiServicesAvailable(context)) {
            return "hcm-device";
        } else if (isGooglePlayAvailable(context)) {
            return "android-gcm";
        } else {
            return "android-mqtt";
        }
    }

    public static String getUdid(Context context) {
        return PreferenceHelper.getSharedPreferences(context).getString("udid", null);
    }

    /**
     * The MQTT push topic of this device is its udid, which registerUserDevice stores; null before
     * the device is registered.
     */
    public static String getPushTopicId(Context context) {
        return getUdid(context);
    }

    /**
     * The push and chat broker, from the manifest meta-data MQTT_SERVER_URI (e.g.
     * "tcp://host:1883"); null when it is absent.
     */
    public static String getMqttServerUri(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString("MQTT_SERVER_URI") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Probes two package names in turn and returns true if either is installed. A
     * NameNotFoundException from a probe counts as the package being absent.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            try {
                context.getPackageManager().getPackageInfo("com.google.market", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Two gates apply: the app's own package must be in platformPackages, and only then is the
     * other package probed. Any other package name returns false without a lookup.
     */
    public static boolean isHuaweiServicesAvailable(Context context) {
        if (Arrays.asList(platformPackages).contains(context.getPackageName())) {
            try {
                context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return false;
    }
}
