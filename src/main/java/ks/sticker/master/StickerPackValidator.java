package ks.sticker.master;

import android.content.Context;

import java.io.File;

/**
 * Checks a pack against what WhatsApp takes: 3 to 30 stickers, each file under 100 KB, and a tray
 * image file.
 */
public class StickerPackValidator {
    
    static final int MIN_STICKERS = 3;
    static final int MAX_STICKERS = 30;
    /**
     * 100 * 1024 = 102400 bytes.
     */
    static final long MAX_STICKER_SIZE = 100 * 1024;
    
    /**
     * True when the pack with that identifier loads and meets every rule; false otherwise, an
     * unknown identifier too.
     */
    public static boolean validate(Context context, String identifier) {
        // Loads the pack file anew, so an unreadable file throws instead of returning false.
        for (StickerPack pack : StickerPackStore.loadStickerPacks(context)) {
            if (pack.identifier.equals(identifier)) {
                // Counts only stickers whose files exist, since the store drops the others.
                int count = pack.getStickers().size();
                if (count < MIN_STICKERS || count > MAX_STICKERS) {
                    return false;
                }
                for (Sticker sticker : pack.getStickers()) {
                    // The limit is exclusive: a file of 102400 bytes fails and one of 102399
                    // passes.
                    if (sticker.size >= MAX_STICKER_SIZE) {
                        return false;
                    }
                }
                return new File(StickerPackStore.homeDir(context), pack.trayImageFile).exists();
            }
        }
        return false;
    }
}
