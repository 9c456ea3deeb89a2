package hk.ralteto.schoolinkdev.fragments.sticker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;
import hk.ralteto.schoolinkdev.sticker.StickerHelper;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class StickerWebFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String token) {
        // A null token means no token arrived, so the page is not loaded rather than built with
        // "null" in the query.
        if (token == null) {
            return;
        }

        AppUser user = AppUser.getDefaultUser();

        // The token goes into the query unencoded; the user ID is formatted with %d, so userID
        // must be an integer type.
        String url = OAuthManager.getOAuthDomain(application)+String.format("/sticker/index?access_token=%s&defaultUserID=%d", token, user.userID);
        webView.loadUrl(url);
    }

    /**
     * The page's call to add a sticker pack (StickerPack's JSON) to WhatsApp: the pack is kept in
     * StickerCache, which StickerContentProvider serves to WhatsApp, and WhatsApp is asked to add
     * it. Answers "true", or "false" where WhatsApp is not installed.
     */
    @JavascriptInterface
    public void addStickerPackToWhatsApp(Object json, CompletionHandler handler) {
        JSONObject pack = (JSONObject) json;
        StickerCache.setCache(pack.optString("identifier"), pack.toString());
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
                .putExtra("sticker_pack_id", pack.optString("identifier"))
                .putExtra("sticker_pack_authority", StickerHelper.getAuthority(application))
                .putExtra("sticker_pack_name", pack.optString("name"));
        try {
            startActivity(intent);
            handler.complete("true");
        } catch (ActivityNotFoundException e) {
            handler.complete("false");
        }
    }
}
