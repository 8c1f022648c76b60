/*
 * Tests image import into the details screen under Robolectric. Pictures are written to the
 * Pictures folder and fed in either through the Pix picker screen or straight into
 * onActivityResult. The tests then check the WebP files that appear in the home folder: naming
 * into the lowest free number, scaling onto a 512x512 canvas, re-encoding large output, a missing
 * home folder, the 30-sticker limit and the permission request. Launcher seeds stickers and starts
 * the app. The main looper is idled after each result so posted work finishes before the asserts
 * run.
 */
package ks.sticker.master;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.fxn.pix.Pix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    
    /**
     * The one permission the add button checks. Granting it on the application makes the click
     * open the picker instead of asking.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
    private static String picture(String name, Bitmap bitmap) throws IOException {
        // Each picture is written as a lossless PNG to the shared Pictures folder, where the
        // picker lists it. The path is returned for importPaths.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
    
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor sets every pixel, alpha included, so Color.GREEN gives a fully opaque
        // picture.
        bitmap.eraseColor(color);
        return bitmap;
    }
    
    /** Lossy WebP keeps a flat colour within a few steps a channel. */
    private static void assertColor(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 pick out each 8-bit channel. Each channel may differ by at most
        // 8: expected 0x00 passes with an actual value up to 0x08.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(expected >>> shift & 0xff, actual >>> shift & 0xff, 8);
        }
    }
    
    private static void importPaths(StickerPackDetailsActivity activity, String... paths) {
        // Request code 11 is the one the permission test shows the activity using for Pix. Handing
        // the paths straight to onActivityResult skips the picker screen.
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, new ArrayList<>(Arrays.asList(paths))));
        // Runs whatever the result handler posted. Launcher.start made AsyncTask work run inline,
        // so one idle finishes the import.
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    /**
     * Colours with equal red and blue: Robolectric's bitmaps hold B,G,R,A in memory where a device
     * holds R,G,B,A, so the two swap here.
     */
    @Test
    public void pickedImagesBecomeStickersInTheFirstFreeNames() throws Exception {
        Launcher.putStickers(2);
        // Leaves only 2.webp, so the free names are 1 and 3. The first picked picture must land in
        // 1.webp and the second in 3.webp.
        new File(Launcher.home(), "1.webp").delete();
        picture("a_wide.png", filled(1024, 512, Color.GREEN));
        picture("b_square.png", filled(200, 200, Color.MAGENTA));
        picture("c_tall.png", filled(300, 600, Color.GRAY));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        StickerPackDetailsActivity activity = Launcher.start().get();
        
        activity.findViewById(R.id.add_image_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Pix picker = Robolectric.buildActivity(Pix.class, pick.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // All three pictures written above appear in the picker, even though only two are then
        // chosen.
        assertEquals(3, list.getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        picker.findViewById(android.R.id.button1).performClick();
        // Delivers the picker's result code and Intent to the details screen, as the system would
        // after the picker finishes.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        
        Bitmap wide = BitmapFactory.decodeFile(new File(Launcher.home(), "1.webp").getPath());
        assertEquals(512, wide.getWidth());
        assertEquals(512, wide.getHeight());
        // 1024x512 becomes 512x256, centred between transparent bands.
        assertEquals(0, Color.alpha(wide.getPixel(256, 60)));
        assertColor(Color.GREEN, wide.getPixel(256, 256));
        // A square picture scaled to fill the whole 512x512 canvas has no bands, so even row 10 is
        // magenta.
        assertColor(Color.MAGENTA, BitmapFactory.decodeFile(new File(Launcher.home(), "3.webp").getPath()).getPixel(256, 10));
        assertTrue(new File(Launcher.home(), "1.webp").length() < 100 * 1024);
        // Stickers 1, 2 and 3 now exist, so the grid shows three cells and the count is green.
        Launcher.assertScreen("title: Sticker Pack\npack name: Sticker Pack-1\ncount: Sticker Count : 3 (green)\ngrid: 3 stickers in 3 columns", activity);
    }
    
    @Test
    public void encodingOf99000BytesOrMoreIsRedoneAtLowerQuality() throws Exception {
        // Noise of 64 levels a channel encodes to about 198 KB at quality 100 and 49 KB at 49.
        Bitmap noise = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // Seed 1 gives the same noise each run, which keeps the encoded sizes in the comment above
        // repeatable.
        Random random = new Random(1);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                // Each channel takes one of 64 levels, 0 to 63.
                noise.setPixel(x, y, Color.rgb(random.nextInt(64), random.nextInt(64), random.nextInt(64)));
            }
        }
        importPaths(Launcher.start().get(), picture("noise.png", noise));
        // Passes only if the importer re-encoded, since quality 100 alone would give about 198 KB.
        assertTrue(new File(Launcher.home(), "1.webp").length() < 99000);
    }
    
    @Test
    public void emptyOrMissingHomeFolderTakesTheFirstName() throws Exception {
        StickerPackDetailsActivity activity = Launcher.start().get();
        // The files are emptied after start, so the screen has already loaded its packs and the
        // import alone must cope with the empty folder.
        for (File file : Launcher.home().listFiles()) {
            file.delete();
        }
        importPaths(activity, picture("a.png", filled(64, 64, Color.GREEN)));
        assertTrue(new File(Launcher.home(), "1.webp").exists());
        for (File file : Launcher.home().listFiles()) {
            file.delete();
        }
        // File.delete removes only an empty folder, which is why the loop above runs first. The
        // import must then recreate the folder.
        Launcher.home().delete();
        importPaths(activity, picture("a.png", filled(64, 64, Color.GREEN)));
        assertTrue(new File(Launcher.home(), "1.webp").exists());
    }
    
    @Test
    public void fullPackShowsTheLimitAndWritesNothing() throws Exception {
        // Fills the pack to 30, the validator's MAX_STICKERS, before any import.
        Launcher.putStickers(30);
        StickerPackDetailsActivity activity = Launcher.start().get();
        String[] before = Launcher.home().list();
        importPaths(activity, picture("a.png", filled(64, 64, Color.RED)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only 30 Images can be added"));
        // The folder's names are unchanged, so the refused import wrote no file.
        assertArrayEquals(before, Launcher.home().list());
    }
    
    @Test
    public void permissionResultOpensThePickerOrAsksForApproval() {
        StickerPackDetailsActivity activity = Launcher.start().get();
        activity.findViewById(R.id.add_image_button).performClick();
        // Without the permission granted, the click requests it with code 9921 instead of opening
        // the picker.
        assertEquals(9921, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears the started-activity queue so the null check below sees only what the denied
        // result starts.
        shadowOf(activity).clearNextStartedActivities();
        
        activity.onRequestPermissionsResult(9921, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Approve permissions to open Pix ImagePicker", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With the permission granted on the application, a granted result must open Pix with
        // request code 11.
        activity.onRequestPermissionsResult(9921, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Pix.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(11, pick.requestCode);
    }
}
