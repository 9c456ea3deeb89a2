/*
 * Serves sticker pack metadata, sticker lists and sticker image files to other apps through a
 * read-only ContentProvider. onCreate registers four URI patterns on the shared uriMatcher under
 * the authority from StickerHelper. query answers the first three patterns with cursors built from
 * StickerCache rows whose contentJson is parsed by ContentFileParser. openFile answers the fourth
 * by downloading the matching image into the cache directory through downloadFile, and getType
 * maps the same four codes to MIME types.
 */
package hk.ralteto.schoolinkdev.sticker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.models.sticker.StickerCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StickerContentProvider extends ContentProvider {

    /**
     * Static, so every instance shares it; it is filled only in onCreate, so before that match
     * returns NO_MATCH for any URI.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public final boolean onCreate() {
        final String authority = StickerHelper.getAuthority(this.getContext());
        // The check runs before any pattern is registered, so a failing authority leaves the
        // matcher empty.
        if (!authority.startsWith(this.getContext().getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + this.getContext().getPackageName());
        }
        //the call to get the metadata for the sticker packs.
        uriMatcher.addURI(authority, "metadata", 1);

        //the call to get the metadata for single sticker pack. * represent the identifier
        uriMatcher.addURI(authority, "metadata/*", 2);

        //gets the list of stickers for a sticker pack, * represent the identifier.
        uriMatcher.addURI(authority, "stickers/*", 3);

        // Asset files: pack identifier, then file name, for example stickers_asset/abc/01.webp.
        // Only openFile and getType handle this code; query throws for it.
        uriMatcher.addURI(authority, "stickers_asset/*/*", 4);
        return true;
    }

    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final int code = uriMatcher.match(uri);
        // All packs: the metadata row of each cached pack.
        if (code == 1) {
            // Each StickerCache row becomes one pack. For each, the method calls itself with the
            // identifier appended, so .../metadata plus abc gives .../metadata/abc, which matches
            // code 2, and the resulting one-row cursors are merged. With no cached rows the merged
            // cursor has no rows.
            List<StickerCache> caches = new Select().from(StickerCache.class).execute();
            Cursor[] packs = new Cursor[caches.size()];
            for (int i = 0; i < packs.length; i++) {
                packs[i] = query(Uri.withAppendedPath(uri, caches.get(i).identifier), projection, selection, selectionArgs, sortOrder);
            }
            return new MergeCursor(packs);
        } else if (code == 2) {
            String fetchIdentifier = uri.getLastPathSegment();
            StickerCache cache = StickerCache.getCache(fetchIdentifier);
            // Each builder.add below fills the column at the same position in this header, so
            // adding or moving a column means changing both lists together.
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "sticker_pack_icon_url", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers"});
            // A missing cache or a parse error throws inside this try and is caught, so the caller
            // gets the header with no row rather than an exception.
            try {
                StickerPack stickerPack = ContentFileParser.parseStickerPack(cache.contentJson);
                if (stickerPack != null) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    builder.add(stickerPack.identifier);
                    builder.add(stickerPack.name);
                    builder.add(stickerPack.publisher);
                    builder.add(stickerPack.iconFileName);
                    builder.add(stickerPack.iconUrl);
                    builder.add(stickerPack.androidPlayStoreLink);
                    builder.add(stickerPack.iosAppDownloadLink);
                    builder.add(stickerPack.publisherEmail);
                    builder.add(stickerPack.publisherWebsite);
                    builder.add(stickerPack.privacyPolicyWebsite);
                    builder.add(stickerPack.licenseAgreementWebsite);
                    builder.add(stickerPack.imageDataVersion);
                    builder.add(stickerPack.willNotCacheStickers ? 1 : 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } else if (code == 3) {
            String fetchIdentifier = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_file_url", "sticker_emoji"});
            // Unlike code 2, a missing cache is checked directly here and yields an empty cursor
            // without reaching the catch.
            StickerCache cache = StickerCache.getCache(fetchIdentifier);
            if (cache != null) {
                try {
                    StickerPack stickerPack = ContentFileParser.parseStickerPack(cache.contentJson);
                    if (stickerPack != null) {
                        for (Sticker sticker : stickerPack.stickers) {
                            // Emojis are joined into one column, so a list of "a" and "b" becomes
                            // "a,b".
                            cursor.addRow(new Object[]{sticker.fileName, sticker.fileUrl, TextUtils.join(",", sticker.emojis)});
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public final String getType(@NonNull Uri uri) {
        final int code = uriMatcher.match(uri);
        String type;
        switch (code) {
            case 1:
                type = "vnd.android.cursor.dir/vnd." + StickerHelper.getAuthority(this.getContext()) + ".metadata";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd." + StickerHelper.getAuthority(this.getContext()) + ".metadata";
                break;
            case 3:
                type = "vnd.android.cursor.dir/vnd." + StickerHelper.getAuthority(this.getContext()) + ".stickers";
                break;
            case 4:
                // Any URI string containing .webp, anywhere and not only in the file name, is
                // reported as image/webp; everything else under this code is image/png.
                if (uri.toString().contains(".webp")) {
                    type = "image/webp";
                } else {
                    type = "image/png";
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public final ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        // Any other URI, including ones matching codes 1 to 3, falls through to the null at the
        // end.
        if (uriMatcher.match(uri) == 4) {
            final List<String> segments = uri.getPathSegments();
            // Expects three segments: "stickers_asset", the identifier and the file name.
            if (segments.size() == 3) {
                final String fileName = segments.get(2);
                final String fetchIdentifier = segments.get(1);
                if (TextUtils.isEmpty(fetchIdentifier))
                    throw new IllegalArgumentException("identifier is empty, uri: " + uri);
                if (TextUtils.isEmpty(fileName))
                    throw new IllegalArgumentException("file name is empty, uri: " + uri);
                // As in query code 2, a missing cache or a parse failure lands in the catch below,
                // and the method then returns null.
                final StickerCache cache = StickerCache.getCache(fetchIdentifier);
                try {
                    StickerPack stickerPack = ContentFileParser.parseStickerPack(cache.contentJson);
                    if (stickerPack != null) {
                        // The icon is checked first, then each sticker in pack order. The first
                        // matching file name is downloaded, and a name found in neither place
                        // returns null.
                        if (fileName.equals(stickerPack.iconFileName)) {
                            return downloadFile(stickerPack.iconFileName, stickerPack.iconUrl);
                        }
                        for (Sticker s : stickerPack.stickers) {
                            if (fileName.equals(s.fileName)) {
                                return downloadFile(s.fileName, s.fileUrl);
                            }
                        }
                    }
                } catch (Exception e) {
                    // IOExceptions thrown by downloadFile are caught here too, so the caller sees
                    // null rather than an error.
                    e.printStackTrace();
                }
            } else {
                throw new IllegalArgumentException("path segments should be 3, uri is: " + uri);
            }
        }
        return null;
    }

    public final ParcelFileDescriptor downloadFile(String name, String url) throws IOException {
        // Downloads synchronously on the calling thread, using a new client for each call, and
        // returns a read-only descriptor on the saved copy.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        Response response;
        response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            File cacheDir = getContext().getCacheDir();
            File cacheFile = new File(cacheDir, name);
            // Canonical paths resolve ".." parts, so a name such as ../x that would land outside
            // the cache directory is rejected before anything is written. Appending the separator
            // stops a sibling directory whose name merely starts with the cache path from passing.
            if (!cacheFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + name);
            }
            // The whole body is held in memory and written in one call. An existing file of the
            // same name is overwritten, and names are not scoped by pack identifier.
            FileOutputStream fos = new FileOutputStream(cacheFile);
            fos.write(response.body().bytes());
            fos.close();

            return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            // Any status outside 200 to 299 becomes an IOException, which openFile catches.
            throw new IOException("Failed to download file: " + response);
        }
    }

    @Override
    public final boolean refresh(@NonNull Uri uri, @Nullable Bundle args, @Nullable CancellationSignal cancellationSignal) {
        return true;
    }
}
