/*
 * Tests two paths of the details screen: the info menu item, which hands the pack's publisher
 * values to the info screen, and the rating dialog, shown on back press and by showRateDialog.
 * Each test starts the app through Launcher and follows started Intents with Launcher.next.
 */
package ks.sticker.master;

import android.app.AlertDialog;
import android.app.ApplicationErrorReport;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoAndRatingTest {
    
    @Test
    public void infoItemOpensTheInfoScreenWithThePacksValues() throws Exception {
        JSONObject json = new JSONObject(StickerPackDetailsActivity.samplePackJson);
        // Adds the three publisher fields to the first pack. Writing the file before start means
        // the loader reads this version rather than writing the sample.
        json.getJSONArray("sticker_packs").getJSONObject(0).put("publisher_website", "https://example.com")
                .put("publisher_email", "me@example.com").put("privacy_policy_website", "https://example.com/privacy");
        Launcher.home().mkdirs();
        Files.write(new File(Launcher.home(), "contents.json").toPath(), json.toString().getBytes("UTF-8"));
        StickerPackDetailsActivity activity = Launcher.start().get();
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to inflate into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_info)));
        
        // Builds the info screen from the exact Intent the details screen started, so the extras
        // are checked from end to end.
        StickerPackInfoActivity info = Robolectric.buildActivity(StickerPackInfoActivity.class, Launcher.next(activity)).setup().get();
        assertEquals("https://example.com", Launcher.text(info, R.id.website));
        assertEquals("me@example.com", Launcher.text(info, R.id.email));
        assertEquals("https://example.com/privacy", Launcher.text(info, R.id.privacy_policy));
        assertNotNull(((ImageView) info.findViewById(R.id.tray_image)).getDrawable());
    }
    
    @Test
    public void rateDialogBranches() {
        StickerPackDetailsActivity activity = Launcher.start().get();
        // Back press shows the rating question instead of finishing at once.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Like the App?", shadowOf(dialog).getTitle());
        // The negative button only closes the dialog. Idling runs the dismissal before isShowing
        // is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        
        activity.showRateDialog("rate");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In the "rate" variant the positive button is hidden, so the stars alone decide what
        // happens next.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        // A rating of 4 opens the store page for this package and closes the dialog.
        assertEquals(Uri.parse("market://details?id=ks.sticker.master"), Launcher.next(activity).getData());
        assertFalse(dialog.isShowing());
        
        activity.showRateDialog("rate");
        ((RatingBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ratingBar)).setRating(2);
        // A rating of 2 instead starts an app-error Intent whose report names ArithmeticException.
        Intent crash = Launcher.next(activity);
        assertEquals(Intent.ACTION_APP_ERROR, crash.getAction());
        ApplicationErrorReport report = crash.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
        assertEquals("ArithmeticException", report.crashInfo.exceptionClassName);
        
        activity.onBackPressed();
        // On the back-press dialog the positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
