package androidx.emoji.text;

// Stand-in for androidx.emoji's FontRequestEmojiCompatConfig (not served here): the EmojiCompat
// configuration that names a downloadable emoji font. See EmojiCompat.

import android.content.Context;

import androidx.core.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    final Context context;
    final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }
}
