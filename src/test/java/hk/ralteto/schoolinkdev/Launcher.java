package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here (README: mvn -B -q test -Dtest=Launcher), with the
 * school server's stand-in: MainActivity's first screen, the school picker, or with
 * -Dlauncher.user=USERNAME (a user of the seed, e.g. parent or teacher) the school picker's page
 * part played for that user's school, the sign-in, and the landing page. The window is drawn to
 * target/screen.png and the texts on the screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        AppStart start = new AppStart();
        MainActivity activity = start.start();
        // An empty value means no sign-in: only the first screen is shown.
        String username = System.getProperty("launcher.user", "");
        if (username.isEmpty()) {
            waitFor(() -> start.shown() != null && start.shown().getView() != null);
        } else {
            JsonObject user = seedUser(username);
            // Both the school and the password come from the user's entry in the seed.
            start.chooseSchool(user.get("customerID").getAsInt());
            start.signIn(username, user.get("password").getAsString());
            // Past the sign-in screen, with the next screen's view built: the landing page.
            waitFor(() -> !(start.shown() instanceof LoginFragment) && start.shown().getView() != null);
            start.awaitSync();
        }
        // Lets the landing page load what it asks the server for.
        for (int i = 0; i < 50; i++) {
            // Each call runs the main looper once. Fifty rounds with 20 ms sleeps give replies
            // from other threads about a second to arrive.
            waitFor(() -> true);
            Thread.sleep(20);
        }

        View window = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 1080 × 1920, whatever screen Robolectric emulates.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + start.shown().getClass().getSimpleName() + ", drawn to " + png.getPath());
        printTexts(window);
    }

    private static JsonObject seedUser(String username) throws Exception {
        // The seed must be on the test classpath. Without it, in is null and reading it throws.
        try (InputStream in = Launcher.class.getResourceAsStream("/standin-seed.json")) {
            for (JsonElement user : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                    return user.getAsJsonObject();
                }
            }
        }
        throw new IllegalArgumentException("No user " + username + " in the seed");
    }

    private static void printTexts(View view) throws Exception {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The closed drawer is beside the window.
        if (view.getVisibility() != View.VISIBLE || location[0] < 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            // This host draws no web pages: the title and buttons of the page the web view loaded.
            try (Response page = new OkHttpClient().newCall(new Request.Builder().url(shadowOf((WebView) view).getLastLoadedUrl()).build()).execute()) {
                // "." stops at line breaks and (.*?) stops at the first "</". A tag whose text
                // spans lines, or holds a nested tag, prints cut short or not at all.
                Matcher text = Pattern.compile("<(title|button)[^>]*>(.*?)</").matcher(page.body().string());
                while (text.find()) {
                    System.out.println("  [page " + text.group(1) + "] " + text.group(2));
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first in child order, so texts print in the order of the view tree.
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
