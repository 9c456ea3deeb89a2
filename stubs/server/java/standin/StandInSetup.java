package standin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Shadows;

/**
 * Set-up for the school server's stand-in (beside {@link StandInServer}), used by the tests and the
 * launcher: makes this JVM trust the stand-in's certificate, and points the app's settings at it.
 *
 * Under Robolectric, OkHttp 3.14 runs on its ConscryptPlatform: a client takes its trust manager
 * from the default TrustManagerFactory (Conscrypt's PKIX) when it is built, and that factory reads
 * the javax.net.ssl.trustStore key store. So trust must be in place before the app builds its
 * client (APIHttpClient, in Application.onCreate): call {@link #startForApp} first, e.g. from a
 * Test&lt;Application&gt; class, which Robolectric creates instead of the manifest's application.
 */
public final class StandInSetup {

    private StandInSetup() {
    }

    /** Starts (or resets) the stand-in, trusts it and points the app's settings at it. */
    public static StandInServer startForApp(Context context) throws IOException {
        StandInServer server = StandInServer.start();
        trust(server);
        pointApp(context, server);
        return server;
    }

    /**
     * Adds the stand-in's certificate to the JVM's trust store (a copy of the one in use, or of the
     * JDK's), so that each TLS client built afterwards trusts it.
     */
    public static synchronized void trust(StandInServer server) throws IOException {
        try {
            String current = System.getProperty("javax.net.ssl.trustStore");
            boolean ours = current != null && current.contains("standin-trust");
            File source = ours ? new File(current) : new File(System.getProperty("java.home"), "lib/security/cacerts");
            KeyStore store = KeyStore.getInstance(ours ? "PKCS12" : KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(source)) {
                store.load(in, ours ? "changeit".toCharArray() : null);
            }
            store.setCertificateEntry("standin-" + server.hostPort, server.certificate.certificate());
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            KeyStore copy = KeyStore.getInstance("PKCS12");
            copy.load(null, null);
            for (String alias : java.util.Collections.list(store.aliases())) {
                if (store.isCertificateEntry(alias)) copy.setCertificateEntry(alias, store.getCertificate(alias));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                copy.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // HttpsURLConnection (the image loader's) keeps the default factory it first made: it trusts this one too.
            TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            managers.init(copy);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, managers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Points the manifest's settings API_DOMAIN, OAUTH_DOMAIN and MQTT_SERVER_URI at the stand-in
     * (Robolectric's package manager keeps the meta-data; the app reads it when it starts, and
     * APIHttpClient.init reads API_DOMAIN again).
     */
    public static void pointApp(Context context, StandInServer server) {
        ApplicationInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("API_DOMAIN", server.hostPort);
        info.metaData.putString("OAUTH_DOMAIN", server.hostPort);
        info.metaData.putString("MQTT_SERVER_URI", server.brokerUri);
    }
}
