/*
 * Static one-line wrappers over framework calls for colors, notification channels, job work,
 * launch options and configuration; each forwards its arguments to one platform method or field
 * and keeps no state.
 */
package platform.api;

import android.app.ActivityOptions;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorSpace;

/**
 * Thin wrappers around platform API calls.
 */

public abstract class NotificationApi {
    /**
     * getComponent indexes the color's own color space, so index 0 is red only when that space is
     * an RGB one.
     */
    public static float getRedComponent(Color color) {
        return color.getComponent(0);
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void setRedLightColor(NotificationChannel channel) {
        // Color.RED is the opaque red ARGB int; it only shows if lights are also enabled on the
        // channel.
        channel.setLightColor(Color.RED);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /**
     * Index 1 is the second component of the color's space, green only for RGB spaces.
     */
    public static float getGreenComponent(Color color) {
        return color.getComponent(1);
    }

    public static NotificationChannel createNotificationChannel(final String channelId, final String name) {
        // IMPORTANCE_HIGH lets notifications in this channel make sound and appear as heads-up
        // alerts.
        return new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static JobWorkItem newJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void applyLaunchDisplayId(final ActivityOptions activityOptions, int displayId) {
       activityOptions.setLaunchDisplayId (displayId);
    }
    public static void enqueueJobWork(JobScheduler jobScheduler, JobInfo jobInfo,
                                                 JobWorkItem item) {
        // Adds the item to the job's work queue rather than scheduling a plain job.
        jobScheduler.enqueue(jobInfo, item);
    }

    public static void setColorMode(final Configuration configuration, final int colorMode) {
        // Writes the public field directly, replacing any earlier color mode bits.
        configuration.colorMode = colorMode;
    }
}
