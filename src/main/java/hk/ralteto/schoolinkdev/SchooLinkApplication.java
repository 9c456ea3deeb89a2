/*
 * Sets up process-wide libraries and holds a few lazily created shared objects. attachBaseContext,
 * which the platform calls before onCreate, installs multidex and configures crash reporting.
 * onCreate then prepares time zone data, the ActiveAndroid database, the HTTP clients, the image
 * loader and emoji fonts. Customer info and the analytics tracker are built on first request and
 * cached. onTerminate clears the customer cache, shuts down the executor and releases the
 * database.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.provider.FontRequest;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.FontRequestEmojiCompatConfig;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import hk.schoolink.skhycmcj.BuildConfig;
import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class SchooLinkApplication extends MultiDexApplication {

    /**
     * Single-threaded scheduled executor created in onCreate, so work scheduled on it runs one
     * task at a time.
     */
    public ScheduledExecutorService executor;
    public Tracker mTracker;
    public CustomerInfo customerInfo = null;

    /**
     * Null means not loaded yet, so if getDefaultCustomer returns null the lookup is tried again
     * on the next call; onTerminate clears the cache.
     */
    public CustomerInfo getCustomerInfo() {
        if (customerInfo == null) {
            customerInfo = CustomerInfo.getDefaultCustomer(this);
        }

        return customerInfo;
    }

    /** The school's app setting has its own background (and home grid items) instead of the plain ones. */
    public boolean isCustomAppBackground() {
        AppSetting setting = AppSetting.defaultSetting();
        // A missing setting counts as no custom background.
        return setting != null && setting.customAppBackground;
    }

    @Override
    public void attachBaseContext(Context base) {
        // MultiDex.install runs first so classes in the secondary dex files can load during the
        // rest of startup.
        MultiDex.install(base);
        super.attachBaseContext(base);

        // Configure ACRA to send crash reports over HTTP
        CoreConfigurationBuilder builder1 = new CoreConfigurationBuilder(this);
        // Reports carry values from this app's BuildConfig and are sent as JSON.
        builder1.withBuildConfigClass(BuildConfig.class).withReportFormat(StringFormat.JSON);
        // Reports go by HTTP PUT with basic auth. A 5 s connect or 20 s socket timeout drops the
        // report instead of keeping it for a later attempt.
        builder1.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .withUri("http://acra.example:5984/acra-reports/_design/acra-storage/_update/report")
                .withBasicAuthLogin("YOUR_ACRA_LOGIN")
                .withBasicAuthPassword("YOUR_ACRA_PASSWORD")
                .withHttpMethod(HttpSender.Method.PUT)
                .withConnectionTimeout(5000)
                .withSocketTimeout(20000)
                .withDropReportsOnTimeout(true)
                .withEnabled(true);
        ACRA.init(this, builder1);
    }

    synchronized public Tracker getTracker() {
        // synchronized on the application makes the null check and the creation one step, so
        // concurrent callers share a single tracker.
        if (mTracker == null) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false, and a network that is still connecting counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Joda time zone data
        JodaTimeAndroid.init(this);

        // Opens ActiveAndroid with the configuration DatabaseManager builds; onTerminate disposes
        // it.
        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

        // Initialize Real HTTP Client
        APIHttpClient.getInstance();
        APIHttpClient.init(this);

        // Initialize Rest Instance
        RestClient.getRestInstance();
        APIHttpClient.init(this);

        // Initialize ACRA
        if (!ACRA.INSTANCE.isInitialised()) {
            // ACRA is normally already set up in attachBaseContext, so this default init runs only
            // when that did not take effect, avoiding a second initialization.
            ACRA.init(this);
        }

        // Scheduled executor
        executor = Executors.newSingleThreadScheduledExecutor();

        // Image loader singleton
        Context context = getApplicationContext();
        // By default images are cached in memory and on disk, and EXIF orientation is applied when
        // decoding.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // LIFO serves the newest request first. Only one size of each image is kept in memory, and
        // disk cache files are named by the MD5 of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3) // Default
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        // The emoji font is downloaded from the Google Play services font provider, whose signing
        // certificates are listed in the resource array. setReplaceAll draws every emoji with this
        // font, not only those the system font lacks.
        FontRequest fontRequest = new FontRequest("com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);
        EmojiCompat.Config config1 = new FontRequestEmojiCompatConfig(getApplicationContext(), fontRequest);
        config1.setReplaceAll(true);
        EmojiCompat.init(config1);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        customerInfo = null;

        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();

        // Dispose the Active Android Database
        ActiveAndroid.dispose();
    }
}
