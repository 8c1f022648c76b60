/*
 * Drives the sticker details screen and its sticker pack provider under Robolectric, checking the
 * hand-over to WhatsApp, the validator's limits and the background validation tied to resume and
 * pause. Each test first writes sticker files through Launcher, then starts the activity or calls
 * the validator directly. The provider is reached only through the authority that the add intent
 * carries, so the queries see what a receiving app would see. The last test swaps AsyncTask's
 * executor to hold queued work and reads the activity's private task field by reflection.
 */
package ks.sticker.master;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppTest {
    
    @Test
    public void addToWhatsAppHandsThePackOverThroughTheProvider() throws Exception {
        Launcher.putStickers(5);
        StickerPackDetailsActivity activity = Launcher.start().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.tray_image)).getDrawable());
        activity.findViewById(R.id.add_to_whatsapp_button).performClick();
        // The button click must start an intent carrying the pack id, the pack name and the
        // provider authority.
        Intent intent = Launcher.next(activity);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("1", intent.getStringExtra("sticker_pack_id"));
        assertEquals("Sticker Pack-1", intent.getStringExtra("sticker_pack_name"));
        
        // Builds the base URI from the authority extra rather than a fixed authority, so the test
        // follows the same route as the receiving app.
        String provider = "content://" + intent.getStringExtra("sticker_pack_authority") + "/";
        ContentResolver resolver = activity.getContentResolver();
        // The metadata path with no id lists every pack, and one row means the home folder yields
        // a single pack.
        try (Cursor all = resolver.query(Uri.parse(provider + "metadata"), null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
        try (Cursor metadata = resolver.query(Uri.parse(provider + "metadata/1"), null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals(1, metadata.getCount());
            assertEquals("Sticker Pack-1", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray_icon.png", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(Uri.parse(provider + "stickers/1"), null, null, null, null)) {
            assertEquals(5, stickers.getCount());
            // With five stickers written, the last row's file is 5.webp, so rows keep the
            // numbering order.
            assertTrue(stickers.moveToLast());
            assertEquals("5.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            assertEquals("☺,☺", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        // Streams one sticker through the provider and compares it byte for byte with 3.webp on
        // disk.
        try (InputStream in = resolver.openInputStream(Uri.parse(provider + "stickers_asset/1/3.webp"))) {
            assertArrayEquals(Files.readAllBytes(new File(Launcher.home(), "3.webp").toPath()), in.readAllBytes());
        }
    }
    
    @Test
    public void validatorRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Launcher.putStickers(2);
        // Two stickers are below the minimum of 3 and three pass, while pack id "2" fails because
        // only pack "1" exists.
        assertFalse(StickerPackValidator.validate(context, "1"));
        Launcher.putStickers(3);
        assertTrue(StickerPackValidator.validate(context, "1"));
        assertFalse(StickerPackValidator.validate(context, "2"));
        // Overwriting 2.webp with 102400 zero bytes must make an otherwise valid pack fail.
        Files.write(new File(Launcher.home(), "2.webp").toPath(), new byte[100 * 1024]);
        assertFalse(StickerPackValidator.validate(context, "1"));
        // Adds a 31.webp entry to the sample JSON and writes 31 files, more than the maximum of 30
        // that StartTest's count line shows.
        Files.write(new File(Launcher.home(), "contents.json").toPath(), StickerPackDetailsActivity.samplePackJson
                .replace("\"stickers\": [", "\"stickers\": [{\"image_file\": \"31.webp\", \"emojis\": []},").getBytes("UTF-8"));
        Launcher.putStickers(31);
        assertFalse(StickerPackValidator.validate(context, "1"));
    }
    
    @Test
    public void resumeValidatesInTheBackgroundAndPauseCancels() throws Exception {
        Launcher.putStickers(3);
        ActivityController<StickerPackDetailsActivity> controller = Launcher.start();
        List<Runnable> background = new ArrayList<>();
        // Queued tasks go into the list instead of running, so the test decides when validation
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller.pause().resume();
        AsyncTask<?, ?, Boolean> task = validateTask(controller.get());
        assertEquals(1, background.size());
        // Runs the queued validation by hand, and with three stickers its result is true.
        background.remove(0).run();
        assertTrue(task.get());
        
        // This resume's task stays queued, so pausing before it runs must leave it cancelled.
        controller.pause().resume();
        task = validateTask(controller.get());
        controller.pause();
        assertTrue(task.isCancelled());
    }
    
    /**
     * Reads the private validateTask field, which holds the task that the latest resume started.
     */
    @SuppressWarnings("unchecked")
    private static AsyncTask<?, ?, Boolean> validateTask(StickerPackDetailsActivity activity) throws ReflectiveOperationException {
        Field field = StickerPackDetailsActivity.class.getDeclaredField("validateTask");
        field.setAccessible(true);
        return (AsyncTask<?, ?, Boolean>) field.get(activity);
    }
}
