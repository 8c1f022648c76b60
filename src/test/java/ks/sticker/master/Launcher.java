/*
 * Test helper shared by the test classes. It locates the home folder, seeds numbered WebP
 * stickers, starts the app through EntryActivity into the details screen, fetches started Intents,
 * and renders the details screen as text for comparison. Files must be seeded before start,
 * because the entry screen loads the packs during its setup.
 */
package ks.sticker.master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, reads what the details screen shows, and puts stickers in
 * the home folder.
 */
class Launcher {
    
    static File home() {
        // Must name the folder the app's home_dir resource points to, or the tests check files the
        // app never reads.
        return new File(Environment.getExternalStorageDirectory(), "StickerMaster");
    }
    
    /** Writes 1.webp to count.webp, each a small WebP of its own colour. */
    static void putStickers(int count) throws IOException {
        home().mkdirs();
        for (int i = 1; i <= count; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(home(), i + ".webp"))) {
                Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                // The red channel is i*8, so sticker 3 is rgb(24,100,200). Up to 31 stickers the
                // value stays below 256, which covers the 30-sticker limit.
                bitmap.eraseColor(Color.rgb(i * 8, 100, 200));
                bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
            }
        }
    }
    
    static ActivityController<StickerPackDetailsActivity> start() {
        // The screens' AsyncTasks run their background work at once, so no test races them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // Carries the manifest's launch action and category. buildActivity below pairs it with
        // EntryActivity explicitly.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs onCreate, which starts the details screen with the first pack and finishes
        // the entry activity.
        Activity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        // next(entry) yields the Intent carrying the sticker_pack extra. visible() attaches the
        // window so the grid lays out the cells that screen() counts.
        return Robolectric.buildActivity(StickerPackDetailsActivity.class, next(entry)).setup().visible();
    }
    
    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Turns a missing start into a clear assertion failure instead of a later
        // NullPointerException.
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return intent;
    }
    
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
    
    /**
     * Prints what the details screen shows and checks it against the expected lines, and the size
     * line against the stickers' files added up.
     */
    static void assertScreen(String expected, StickerPackDetailsActivity activity) {
        // Expected size is the sum of the .webp files only, which leaves out the pack file and a
        // tray image not ending in .webp. It is formatted the same way as the screen's size line.
        String size = Formatter.formatShortFileSize(activity, Arrays.stream(home().listFiles((dir, name) -> name.endsWith(".webp"))).mapToLong(File::length).sum());
        String screen = screen(activity);
        // Printed so the rendered screen can be read in the test output even when the assert
        // passes.
        System.out.println(screen + "\nsize: " + text(activity, R.id.pack_size) + "\n");
        assertEquals(expected, screen);
        assertEquals(size, text(activity, R.id.pack_size));
    }
    
    private static String screen(StickerPackDetailsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        // Compared against the green and red resources. Any other colour adds no suffix to the
        // count line.
        int color = ((TextView) activity.findViewById(R.id.count)).getCurrentTextColor();
        // getChildCount counts laid-out cells rather than the adapter's item count, so it relies
        // on the visible() call in start.
        return "title: " + activity.getSupportActionBar().getTitle() + "\npack name: " + text(activity, R.id.pack_name)
                + "\ncount: " + text(activity, R.id.count) + (color == activity.getResources().getColor(R.color.green) ? " (green)" : color == activity.getResources().getColor(R.color.red) ? " (red)" : "")
                + "\ngrid: " + list.getChildCount() + " stickers in " + ((GridLayoutManager) list.getLayoutManager()).getSpanCount() + " columns";
    }
}
