package ks.sticker.master;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sticker packs from the pack file contents.json in the home folder. A missing home
 * folder, pack file or tray image is first made from StickerPackDetailsActivity.samplePackJson and
 * the placeholder in res/raw.
 */
public class StickerPackStore {
    
    static final String CONTENTS_FILE = "contents.json";
    
    /**
     * The folder that holds the pack file, the tray image and the stickers, the same path that
     * StickerPackDetailsActivity writes the stickers to.
     */
    static File homeDir(Context context) {
        // The resource is appended to the path without a separator, so it must begin with one,
        // e.g. "/StickerMaster" gives <external storage>/StickerMaster.
        return new File(Environment.getExternalStorageDirectory() + context.getString(R.string.home_dir));
    }
    
    /**
     * Each pack keeps, in file order, only the stickers whose file is in the home folder, with that
     * file's size.
     */
    public static ArrayList<StickerPack> loadStickerPacks(Context context) {
        File home = homeDir(context);
        File contents = new File(home, CONTENTS_FILE);
        try {
            // The result is ignored. An existing folder is fine, and a failure shows up as an
            // IOException on the write or read below.
            home.mkdirs();
            if (!contents.exists()) {
                // The sample is written only when no pack file exists. An existing but malformed
                // file is never replaced and ends in IllegalStateException.
                Files.write(contents.toPath(), StickerPackDetailsActivity.samplePackJson.getBytes(StandardCharsets.UTF_8));
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(contents.toPath()), StandardCharsets.UTF_8));
            JSONArray packsJson = json.getJSONArray("sticker_packs");
            ArrayList<StickerPack> packs = new ArrayList<>();
            for (int i = 0; i < packsJson.length(); i++) {
                JSONObject packJson = packsJson.getJSONObject(i);
                JSONArray stickersJson = packJson.getJSONArray("stickers");
                List<Sticker> stickers = new ArrayList<>();
                for (int j = 0; j < stickersJson.length(); j++) {
                    JSONObject stickerJson = stickersJson.getJSONObject(j);
                    // A sticker whose file is missing is dropped without error, and its emojis are
                    // not read.
                    File file = new File(home, stickerJson.getString("image_file"));
                    if (file.exists()) {
                        List<String> emojis = new ArrayList<>();
                        JSONArray emojisJson = stickerJson.getJSONArray("emojis");
                        for (int k = 0; k < emojisJson.length(); k++) {
                            emojis.add(emojisJson.getString(k));
                        }
                        Sticker sticker = new Sticker(file.getName(), emojis);
                        sticker.size = file.length();
                        stickers.add(sticker);
                    }
                }
                // identifier, name, tray_image_file, stickers, image_file and emojis are required
                // and throw JSONException if absent. The optional keys give "" when absent.
                StickerPack pack = new StickerPack(packJson.getString("identifier"), packJson.getString("name"), packJson.optString("publisher"), packJson.getString("tray_image_file"),
                        packJson.optString("publisher_email"), packJson.optString("publisher_website"), packJson.optString("privacy_policy_website"), packJson.optString("license_agreement_website"), stickers);
                // Both links come from the top level of the pack file, so every pack gets the same
                // ones.
                pack.androidPlayStoreLink = json.optString("android_play_store_link");
                pack.iosAppStoreLink = json.optString("ios_app_store_link");
                File tray = new File(home, pack.trayImageFile);
                // The placeholder is copied only when no tray file exists and never overwrites
                // one.
                if (!tray.exists()) {
                    try (InputStream in = context.getResources().openRawResource(R.raw.tray_icon)) {
                        Files.copy(in, tray.toPath());
                    }
                }
                packs.add(pack);
            }
            return packs;
        } catch (IOException | JSONException e) {
            // Both read and parse failures surface as an unchecked exception to the caller.
            throw new IllegalStateException("Could not read " + contents, e);
        }
    }
    
    /**
     * The content provider's URI for a file of the pack, which WhatsApp and the screens load the
     * image through.
     */
    public static Uri getTrayImageUri(String identifier, String file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(StickerContentProvider.AUTHORITY)
                .appendPath(StickerContentProvider.STICKERS_ASSET).appendPath(identifier).appendPath(file).build();
    }
}
