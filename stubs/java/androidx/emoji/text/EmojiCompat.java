package androidx.emoji.text;

// Stand-in for androidx.emoji's EmojiCompat, which no registry here serves: an emoji renderer
// that downloads its font from Google Play services. This plain stand-in keeps the configuration
// it is given and draws nothing; the system's own emoji show instead.

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        // Replaces on each call. EmojiCompat keeps its first.
        instance = new EmojiCompat(config);
        return instance;
    }

    public abstract static class Config {
        boolean replaceAll;

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
