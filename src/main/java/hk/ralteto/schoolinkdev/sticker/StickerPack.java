package hk.ralteto.schoolinkdev.sticker;

import java.util.List;

/**
 * A sticker pack as the provider hands it to a messaging app: the pack's metadata, its tray icon
 * (iconFileName, downloaded from iconUrl) and its stickers.
 */
class StickerPack {
    /**
     * The field names are the JSON keys ContentFileParser reads, so renaming one stops that key
     * from being read.
     */
    public String identifier;
    public String name;
    public String publisher;
    public String iconFileName;
    public String iconUrl;
    public String androidPlayStoreLink;
    public String iosAppDownloadLink;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String imageDataVersion;
    public boolean willNotCacheStickers;
    public List<Sticker> stickers;
}
