package hk.ralteto.schoolinkdev.sticker;

import com.google.gson.Gson;

/**
 * Reads the sticker pack JSON kept in StickerCache; its keys are StickerPack's and Sticker's field
 * names (stickers: [{fileName, fileUrl, emojis: [...]}]).
 */
class ContentFileParser {

    static StickerPack parseStickerPack(String json) {
        // Gson matches keys to field names: absent keys leave fields null or false, and unknown
        // keys are ignored.
        return new Gson().fromJson(json, StickerPack.class);
    }
}
