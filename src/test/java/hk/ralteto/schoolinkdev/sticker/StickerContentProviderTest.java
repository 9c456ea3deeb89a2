/*
 * Drives the sticker content provider through Android's ContentResolver under Robolectric,
 * addressing it by URIs built from the package's sticker authority. The first test starts the app
 * as a parent and opens the sticker page from the side menu. It then calls the page's
 * addStickerPackToWhatsApp bridge with the first pack from the server's /sticker/index data.
 * Finally it checks the WhatsApp intent and the metadata, sticker and asset data the provider
 * serves. The second test seeds a pack straight into StickerCache and checks getType, empty
 * results and unknown paths without starting the app. Only the first test sets start, and the
 * @After hook depends on that.
 */
package hk.ralteto.schoolinkdev.sticker;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Fixtures;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.sticker.StickerWebFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.schoolink.skhycmcj.R;

/** The sticker packs that the app hands to WhatsApp through its content provider. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {

    /**
     * Every query, getType and open below goes through this resolver, which routes the content
     * URIs to the provider under the authority below.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Must equal the sticker_pack_authority extra that the app puts on the WhatsApp intent, as the
     * first test asserts.
     */
    private final String authority = RuntimeEnvironment.getApplication().getPackageName() + ".stickercontentprovider";
    private AppStart start;

    @After
    public void restoreTheWorkManager() {
        // JUnit makes a fresh instance for each test, so start stays null in
        // urisAreMatchedByTheirShape and the work manager is restored only after a test that built
        // an AppStart.
        if (start != null) {
            AppStart.restoreWorkManager();
        }
    }

    private Uri uri(String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }

    /**
     * Position of the first side-menu row whose menuType is 260, or -1 while no such row is loaded
     * yet; waitFor polls it until the result is non-negative.
     */
    private static int stickerRow(MenuListFragment menu) {
        for (int i = 0; i < menu.menuItems.size(); i++) {
            if (((MobileSideMenu) menu.menuItems.get(i)).menuType == 260) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aPackAddedOnTheStickerPageIsServedWithItsStickersAndFiles() throws Exception {
        // The school, its user types and a default Parent user are saved before start(), so the
        // main activity opens with them already in place.
        start = new AppStart();
        JsonObject school = start.app.server.pageData("/selectCustomer/index").getAsJsonArray().get(0).getAsJsonObject();
        CustomerInfo.saveCustomerInfo(school, 0);
        AppUserTypes.handleJSONArray(start.app, school.getAsJsonArray("appUserTypes"));
        AppUser.updateDefaultUser(Fixtures.userJson(102, 2, "Parent"));
        MainActivity activity = start.start();

        // The side menu's sticker entry opens the sticker page.
        MenuListFragment menu = (MenuListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        waitFor(() -> stickerRow(menu) >= 0);
        // The row is looked up again because the waitFor lambda keeps no result; the click passes
        // no view and an id of 0.
        menu.onListItemClick(menu.getListView(), null, stickerRow(menu), 0);
        // Waiting for a loaded URL as well as the fragment ensures the webView exists and holds a
        // page before the bridge is called on it.
        waitFor(() -> start.shown() instanceof StickerWebFragment && shadowOf(((StickerWebFragment) start.shown()).webView).getLastLoadedUrl() != null);

        // The page hands its first pack to the app.
        String[] answer = new String[1];
        ((StickerWebFragment) start.shown()).webView.call("addStickerPackToWhatsApp",
                start.app.server.pageData("/sticker/index").getAsJsonArray().get(0).toString(), result -> answer[0] = result);
        // Checked straight after call, so the result callback must already have run by then; the
        // bridge answers with the string "true".
        assertEquals("true", answer[0]);
        // Pops the activity intent that the bridge call started: WhatsApp's enable-sticker-pack
        // action carrying the pack id and this provider's authority.
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.getAction());
        assertEquals("school-pack", add.getStringExtra("sticker_pack_id"));
        assertEquals(authority, add.getStringExtra("sticker_pack_authority"));

        // What WhatsApp then reads through the provider.
        try (Cursor packs = resolver.query(uri("metadata"), null, null, null, null)) {
            // One pack was added, so the metadata list holds exactly one row.
            assertEquals(1, packs.getCount());
            packs.moveToFirst();
            assertEquals("school-pack", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("School pack", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(uri("stickers/school-pack"), null, null, null, null)) {
            // The pack has two stickers; the last row is thanks.webp, whose emojis come back
            // joined by a comma.
            assertEquals(2, stickers.getCount());
            stickers.moveToLast();
            assertEquals("thanks.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            assertEquals("🙏,😊", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        // (Left open: closing a descriptor needs java.io opened to Robolectric, which this JVM doesn't.)
        InputStream file = resolver.openInputStream(uri("stickers_asset/school-pack/thanks.webp"));
        // A non-empty read shows that the asset path resolves to that sticker's file within the
        // pack.
        assertTrue(file.readAllBytes().length > 0);
        // Awaits AppStart's sync before the test ends and restoreTheWorkManager runs.
        start.awaitSync();
    }

    @Test
    public void urisAreMatchedByTheirShape() throws Exception {
        // Seeds pack p directly into StickerCache, with tray.png as its icon and a single sticker
        // a.webp, so this test needs no app start.
        StickerCache.setCache("p", "{\"identifier\":\"p\",\"name\":\"P\",\"iconFileName\":\"tray.png\",\"iconUrl\":\"https://localhost:1/tray.png\","
                + "\"stickers\":[{\"fileName\":\"a.webp\",\"fileUrl\":\"https://localhost:1/a.webp\",\"emojis\":[]}]}");

        // A bare metadata path has a directory type, metadata/<id> an item type and stickers/<id>
        // a directory type, each ending in the path's kind.
        assertEquals("vnd.android.cursor.dir/vnd." + authority + ".metadata", resolver.getType(uri("metadata")));
        assertEquals("vnd.android.cursor.item/vnd." + authority + ".metadata", resolver.getType(uri("metadata/p")));
        assertEquals("vnd.android.cursor.dir/vnd." + authority + ".stickers", resolver.getType(uri("stickers/p")));
        // Asset paths get their MIME type from the file: a.webp is image/webp and tray.png is
        // image/png.
        assertEquals("image/webp", resolver.getType(uri("stickers_asset/p/a.webp")));
        assertEquals("image/png", resolver.getType(uri("stickers_asset/p/tray.png")));
        // A pack nobody added has no rows, and a file outside the pack is none.
        try (Cursor pack = resolver.query(uri("metadata/q"), null, null, null, null);
             Cursor stickers = resolver.query(uri("stickers/q"), null, null, null, null)) {
            // Pack q was never cached, so both cursors are empty and their counts sum to 0.
            assertEquals(0, pack.getCount() + stickers.getCount());
        }
        // b.webp is not among pack p's files, so the provider returns null instead of a
        // descriptor.
        assertNull(resolver.openFileDescriptor(uri("stickers_asset/p/b.webp"), "r"));
        // Any other path is unknown.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("packs/p"), null, null, null, null));
        // An asset path without its file-name segment is rejected just like packs/p above.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri("stickers_asset/p")));
    }
}
