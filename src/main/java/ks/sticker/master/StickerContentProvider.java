/*
 * Answers content queries by matching the URI to one of four codes. query builds an in-memory
 * cursor: metadata rows carry a pack's ten descriptive columns, and sticker rows carry a file name
 * and joined emojis. openAssetFile serves files from the home folder, getType reports the MIME
 * kind, and every write is refused. Each query reloads the packs through StickerPackStore, so
 * edits to the pack file show up on the next query without any caching.
 */
package ks.sticker.master;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the packs to WhatsApp: metadata (all packs, or one by identifier), stickers/&lt;identifier&gt;
 * and stickers_asset/&lt;identifier&gt;/&lt;file&gt;, read from StickerPackStore and the home folder.
 */
public class StickerContentProvider extends ContentProvider {
    
    public static final String AUTHORITY = "ks.sticker.master.stickercontentprovider";
    static final String STICKERS_ASSET = "stickers_asset";
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET_CODE = 4;
    /**
     * With NO_MATCH as the root code, match returns -1 for any URI not added below, which query
     * and openAssetFile then reject.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        // "*" matches exactly one path segment. So metadata/abc selects pack abc, while
        // metadata/abc/x matches nothing.
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // Takes two segments, the pack identifier and the file name. openAssetFile uses only the
        // last one, so the identifier segment does not choose a folder.
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        // Asset URIs and unmatched URIs (-1) are rejected here. Files are read only through
        // openAssetFile.
        if (code != METADATA && code != METADATA_SINGLE_PACK && code != STICKERS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // MatrixCursor takes each row by position, so this column order must stay in step with the
        // arrays passed to addRow below.
        MatrixCursor cursor = new MatrixCursor(code == STICKERS ? new String[]{"sticker_file_name", "sticker_emoji"}
                : new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
                "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website"});
        for (StickerPack pack : StickerPackStore.loadStickerPacks(getContext())) {
            // For METADATA every pack passes. For the other two codes the last segment must equal
            // the identifier: stickers/abc keeps only pack abc, and an unknown identifier yields
            // an empty cursor rather than an error.
            if (code != METADATA && !pack.identifier.equals(uri.getLastPathSegment())) {
                continue;
            }
            if (code == STICKERS) {
                for (Sticker sticker : pack.getStickers()) {
                    // Emojis are joined with commas, so a list of "a" and "b" becomes "a,b" and an
                    // empty list becomes "".
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            } else {
                // The tray column carries the file name from the pack file, not a URI.
                cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile, pack.androidPlayStoreLink, pack.iosAppStoreLink,
                        pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite, pack.licenseAgreementWebsite});
            }
        }
        return cursor;
    }
    
    /**
     * Opens the file named last in a stickers_asset URI read-only from the home folder.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE) {
            throw new FileNotFoundException("Not a sticker asset: " + uri);
        }
        // Only the last segment is used, so stickers_asset/x/1.webp resolves to home/1.webp.
        File file = new File(StickerPackStore.homeDir(getContext()), uri.getLastPathSegment());
        // The mode argument is not consulted: the file always opens read-only. A missing file
        // makes ParcelFileDescriptor.open throw FileNotFoundException. Start 0 with UNKNOWN_LENGTH
        // exposes the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
    
    @Override
    public String getType(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == STICKERS_ASSET_CODE) {
            // Only a name ending in lowercase ".png" gives image/png. Every other name, for
            // example 3.webp, gives image/webp.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
        }
        // Only a single-pack metadata URI is an item type; the others are directory types. For
        // example, stickers/abc gives vnd.android.cursor.dir/vnd. plus the authority plus
        // ".stickers".
        return (code == METADATA_SINGLE_PACK ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.") + AUTHORITY + (code == STICKERS ? ".stickers" : ".metadata");
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only. insert, update and delete all throw.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
