/*
 * Displays one sticker pack as a grid and lets the user pick photos from the device. Each photo
 * becomes a 512 by 512 WebP sticker file in a folder on external storage, and the screen then
 * reloads the pack and refreshes the grid, count and size. The pack arrives as a parcelable intent
 * extra in onCreate, and the picker result comes back in onActivityResult, which hands the paths
 * to ImportTask. ImportTask runs importSticker for each path off the main thread
 * (encodeStickerImage, nextStickerFileName, writeToFile), then rebuilds the adapter on the main
 * thread. Each onResume starts a ValidateTask for the pack, onPause cancels it, and the back key
 * opens a rating dialog instead of leaving directly.
 */
package ks.sticker.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationErrorReport;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fxn.pix.Pix;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.webp.libwebp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Shows the stickers of one sticker pack in a grid.
 * <p>
 * On scroll, {@link #scrollListener} shows the {@link #divider} when the list is scrolled away from the top and hides it otherwise.
 * <p>
 * On layout change {@link #layoutListener} sets the span count of {@link #layoutManager} from the width of the list and the sticker size.
 */
public class StickerPackDetailsActivity extends BaseStickerActivity {
    
    /**
     * Sample pack description in JSON: one pack with identifier "1", a tray image file and thirty
     * sticker entries named 1.webp to 30.webp, each with two emojis, while the contact and website
     * fields are empty strings.
     */
    public static String samplePackJson = "{\n" +
            "  \"android_play_store_link\": \"https://play.google.com/store/apps/details?id=ks.sticker.master\" ,\n" +
            "  \"ios_app_store_link\": \"\",\n" +
            "  \"sticker_packs\": [\n" +
            "    {\n" +
            "      \"identifier\": \"1\",\n" +
            "      \"name\": \"Sticker Pack-1\",\n" +
            "      \"publisher\": \"Sticker Master\",\n" +
            "      \"tray_image_file\": \"tray_icon.png\",\n" +
            "      \"publisher_email\":\"\",\n" +
            "      \"publisher_website\": \"\",\n" +
            "      \"privacy_policy_website\": \"\",\n" +
            "      \"license_agreement_website\": \"\",\n" +
            "      \"stickers\": [\n" +
            "        {\n" +
            "          \"image_file\": \"1.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"2.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"3.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"4.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"5.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"6.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"7.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"8.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"9.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"10.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"11.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"12.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"13.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"14.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"15.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"16.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"17.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"18.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"19.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"20.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"21.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"22.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"23.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"24.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"25.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"26.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"27.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"28.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"29.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        },\n" +
            "        {\n" +
            "          \"image_file\": \"30.webp\",\n" +
            "          \"emojis\": [\"☺\",\"☺\"]\n" +
            "        }\n" +
            "      ]\n" +
            "    }\n" +
            "  ]\n" +
            "}\n";
    private AdView adView;
    private RecyclerView stickerList;
    private StickerPackAdapter adapter;
    private View addToWhatsappButton;
    private TextView addButtonText;
    private View addImageButton;
    private View alreadyAddedText;
    /**
     * Built with one column in onCreate; updateSpanCount changes the column count once the list
     * has a width.
     */
    private GridLayoutManager layoutManager;
    /**
     * Column count last applied to layoutManager; its start value of 0 also makes updateSpanCount
     * ignore a zero result computed while the list still has no width.
     */
    private int spanCount;
    private View divider;
    /**
     * Set from the intent in onCreate and replaced by the first reloaded pack after each import,
     * so the add button and info menu act on whichever pack it holds at that moment.
     */
    private StickerPack stickerPack;
    
    /**
     * Kept so onPause can cancel the validation that onResume started.
     */
    private ValidateTask validateTask;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Columns are the list width divided by one sticker cell's size, rounded down by
            // integer division: a 1080 px list with 270 px cells gives 4 columns, and 1079 px
            // gives 3.
            updateSpanCount(stickerList.getWidth() / stickerList.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size));
        }
    };
    
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private void updateDividerVisibility(RecyclerView recyclerView) {
            // computeVerticalScrollOffset is 0 only when the first row sits at the top, so any
            // scroll down shows the divider.
            final boolean scrolledPastTop = recyclerView.computeVerticalScrollOffset() > 0;
            // The scroll listener is attached in onCreate before the divider is looked up, so this
            // check covers that gap.
            if (divider != null) {
                divider.setVisibility(scrolledPastTop ? View.VISIBLE : View.INVISIBLE);
            }
        }
        
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Updating on both state changes and each scroll step keeps the divider in step with
            // flings as well as drags.
            updateDividerVisibility(recyclerView);
        }
        
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateDividerVisibility(recyclerView);
        }
    };
    
    /**
     * Writes the whole buffer to filepath, replacing any file of that name, then reopens the file
     * read-write and wraps it in a descriptor from offset 0 with length -1, which
     * AssetFileDescriptor treats as unknown length. Any failure while writing or opening is
     * printed and gives null.
     */
    private AssetFileDescriptor writeToFile(String filepath, byte[] buffer) {
        File file = new File(filepath);
        try {
            // Closing the stream at the end of this block flushes and releases the file before it
            // is reopened below.
            try (BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(file))) {
                out.write(buffer);
                out.flush();
            }
            
            final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            return new AssetFileDescriptor(descriptor, 0, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Draws sourceImage on a new transparent maxWidth by maxHeight ARGB_8888 bitmap, scaled to
     * fill the width and centred vertically. A 1024 by 768 photo into 512 by 512 gets scale 0.5,
     * drawn height 384 and offset (512 - 384) / 2 = 64, leaving 64 empty rows above and below; a
     * 768 by 1024 photo gets scale 0.667, height 683 and offset -85, so equal parts fall off top
     * and bottom.
     */
    private static Bitmap fitBitmap(Bitmap sourceImage, int maxWidth, int maxHeight) {
        Bitmap bmOverlay = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        int image_height = sourceImage.getHeight();
        int image_width = sourceImage.getWidth();
        
        float scale = (float) maxWidth / image_width;
        
        Canvas canvas = new Canvas(bmOverlay);
        Matrix transformation = new Matrix();
        
        transformation.postTranslate(0, (maxHeight - (image_height * scale)) / 2);
        // preScale puts the scaling before the translation already set, so each point is scaled
        // first and then shifted by the offset, which is measured in scaled pixels.
        transformation.preScale(scale, scale);
        Paint paint = new Paint();
        // Filtering smooths the pixels when the image is resized.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(sourceImage, transformation, paint);
        
        return bmOverlay;
    }
    
    /**
     * Passes the current pack's identifier and name to the inherited addStickerPackToWhatsApp.
     */
    private void onAddClick(View view) {
        addStickerPackToWhatsApp(stickerPack.identifier, stickerPack.name);
    }
    
    /**
     * Opens StickerPackInfoActivity for the current pack; the id comes from the field and the
     * other values from the arguments, each under the extra key set here.
     */
    private void startInfoActivity(String web, String email, String policy, String tray) {
        Intent intent = new Intent(this, StickerPackInfoActivity.class);
        intent.putExtra("sticker_pack_id", stickerPack.identifier);
        intent.putExtra("sticker_pack_website", web);
        intent.putExtra("sticker_pack_email", email);
        intent.putExtra("sticker_pack_privacy_policy", policy);
        intent.putExtra("sticker_pack_tray_icon", tray);
        startActivity(intent);
    }
    
    /**
     * Runs on the ImportTask worker thread: encodes the picked image, picks the next free numbered
     * name in the home folder and writes the bytes there. A path that does not exist is skipped
     * with no message.
     */
    private void importSticker(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            byte[] data = encodeStickerImage(filename);
            // The folder is external storage plus the home_dir string, and the same path is built
            // again below so the name is chosen and written in one folder.
            String name = nextStickerFileName(Environment.getExternalStorageDirectory() + getString(R.string.home_dir));
            Log.i("test7", name);
            // nextStickerFileName signals a full folder with a text containing "limit" instead of
            // a file name.
            if (name.contains("limit")) {
                Log.i("test7-limit", name);
                // Toasts must be shown on the main thread, and this method runs on the worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StickerPackDetailsActivity.this, "Only 30 Images can be added to One Sticker Pack, You can delete old stickers from //sdcard/StickerMaster/", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // The descriptor is not used here, so it is closed at once.
                try (AssetFileDescriptor written = writeToFile(Environment.getExternalStorageDirectory() + getString(R.string.home_dir) + name, data)) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // Returns the first free name from 1.webp to 30.webp in the directory, which is made if missing
    private String nextStickerFileName(String home_dir) {
        File dir = new File(home_dir);
        dir.mkdirs();
        File[] files = dir.listFiles();
        // Without this return an empty folder would fall through the loops below, whose inner loop
        // never runs, and end in "limit reached".
        if (files.length == 0) {
            return "1.webp";
        }
        // For each candidate number j the inner loop either finds j.webp and breaks to the next j,
        // or reaches the last file with no match and returns j.webp. With files 1.webp, 2.webp and
        // 4.webp, j = 1 and j = 2 are found and 3.webp is returned; files with other names never
        // match, and the listing order does not matter.
        for (int j = 1; j <= StickerPackValidator.MAX_STICKERS; j++) {
            Log.i("j", j + "-");
            for (int i = 0; i < files.length; i++) {
                Log.i("j - i", j + " - " + files[i].getName());
                Log.i("test14", files[i].length() + "");
                if (files[i].getName().equals(j + ".webp")) {
                    break;
                } else {
                    if (i == files.length - 1) {
                        return j + ".webp";
                    }
                }
            }
        }
        // Reached only when every number up to MAX_STICKERS already has a file; importSticker
        // looks for "limit" in this text.
        return "limit reached";
    }
    
    /**
     * Imports the picked paths one at a time on a worker thread, then reloads the packs and
     * rebuilds the grid and labels on the main thread.
     */
    private class ImportTask extends AsyncTask<ArrayList<String>, Void, String> {
        
        
        @Override
        protected void onPreExecute() {
        
        }
        
        
        @Override
        protected String doInBackground(ArrayList<String>... params) {
            // An image that fails is printed and skipped, and the rest of the list still goes in.
            for (int i = 0; i < params[0].size(); i++) {
                try {
                    importSticker(params[0].get(i));
                    Log.i("test6", params[0].get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "Executed";
        }
        
        @Override
        protected void onPostExecute(String result) {
            Log.i("test9", "async_task_complete1");
            // Reloads the packs from storage so the files just written are included; the screen
            // then shows the first pack in the result, whichever pack it was opened with.
            ArrayList<StickerPack> packs = StickerPackStore.loadStickerPacks(StickerPackDetailsActivity.this);
            Log.i("test10", stickerPack.getStickers().size() + "");
            // The old pack's sticker list is emptied before the field points at the reloaded pack.
            stickerPack.getStickers().clear();
            stickerPack = packs.get(0);
            Log.i("test10", stickerPack.getStickers().size() + "");
            // A new adapter is built because the old one still holds the replaced pack.
            adapter = new StickerPackAdapter(getLayoutInflater(), R.drawable.sticker_error, getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size), getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding), stickerPack);
            adapter.refresh();
            stickerList.setAdapter(adapter);
            TextView count = findViewById(R.id.count);
            count.setText("Sticker Count : " + stickerPack.getStickers().size());
            // Counts from MIN_STICKERS to MAX_STICKERS inclusive show green; any other count shows
            // red with the range hint appended.
            if (stickerPack.getStickers().size() >= StickerPackValidator.MIN_STICKERS && stickerPack.getStickers().size() <= StickerPackValidator.MAX_STICKERS) {
                count.setTextColor(getResources().getColor(R.color.green));
            } else {
                count.setTextColor(getResources().getColor(R.color.red));
                count.setText(count.getText() + " [ Min - 3, Max - 30 ]");
            }
            
            TextView size = findViewById(R.id.pack_size);
            // getTotalSize is a byte count, which formatShortFileSize renders in short units for
            // the current locale.
            size.setText(Formatter.formatShortFileSize(StickerPackDetailsActivity.this, stickerPack.getTotalSize()));
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
        
        }
    }
    
    /**
     * Skipping equal values keeps the adapter from being refreshed on every layout pass.
     */
    private void updateSpanCount(int columnCount) {
        if (spanCount != columnCount) {
            layoutManager.setSpanCount(columnCount);
            spanCount = columnCount;
            if (adapter != null) {
                // The adapter is told to refresh so its cells follow the new column count.
                adapter.refresh();
            }
        }
    }
    
    /**
     * Turns an image file into WebP bytes for a 512 by 512 sticker: decode, fit with fitBitmap,
     * copy the raw pixels, reorder the colour bytes, encode at quality 100 and, if the result is
     * too large, encode again at a lower quality. A file BitmapFactory cannot decode yields null,
     * and the failure that follows is caught per path in ImportTask.
     */
    private byte[] encodeStickerImage(String filename) {
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        bitmap = fitBitmap(bitmap, 512, 512);
        // For ARGB_8888, getByteCount is width x height x 4, so 512 x 512 x 4 = 1,048,576 bytes,
        // and the buffer's array holds every pixel.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] bytearray = buffer.array();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Reverse the first three bytes of every 4-byte pixel
        for (int i = 0; i < bitmapHeight * 4; i++) {
            // With width 512, index i * 512 + j for i below 2048 and j stepping 0, 4 ... 508 lands
            // once on the start of each 4-byte group: 2048 x 128 = 262,144 = 512 x 512 pixels. The
            // pixel memory order R, G, B, A becomes B, G, R, A, the order WebPEncodeBGRA reads.
            for (int j = 0; j < bitmapWidth; j += 4) {
                // The three bytes are copied out first so the reversal never reads a byte it has
                // already overwritten.
                byte[] b = new byte[3];
                for (int k = 0; k < 3; k++) {
                    b[k] = bytearray[i * bitmapWidth + j + k];
                }
                for (int k = 0; k < 3; k++) {
                    bytearray[i * bitmapWidth + j + k] = b[2 - k];
                }
            }
        }
        // The row stride is width x 4 bytes, and full quality 100 is tried first.
        byte[] encodedData = libwebp.WebPEncodeBGRA(bytearray, bitmapWidth, bitmapHeight, bitmapWidth * 4, 100);
        Log.i("test4", bytearray.length + "");
        Log.i("test4", encodedData.length + "");
        // Below 99,000 bytes the full-quality encoding is kept as is.
        if (encodedData.length < 99000) {
            return encodedData;
        } else {
            // Quality falls in proportion to the overshoot as 9,900,000 / length, so 198,000 bytes
            // gives 50 and 132,000 gives 75; the second encoding is returned without checking its
            // size.
            double compressionFactor = (99.0 * 100000) / encodedData.length;
            return libwebp.WebPEncodeBGRA(bytearray, bitmapWidth, bitmapHeight, bitmapWidth * 4, (int) compressionFactor);
        }
    }
    
    /**
     * Builds a crash-type ApplicationErrorReport around a real exception and starts an activity
     * for ACTION_APP_ERROR with the report as the bug-report extra.
     */
    protected void reportCrash(Activity context) {
        try {
            // Throws on purpose so the report gets a real exception
            int a = 3 / 0;
        } catch (Exception ex) {
            ApplicationErrorReport report = new ApplicationErrorReport();
            report.packageName = report.processName = getApplication().getPackageName();
            report.time = System.currentTimeMillis();
            report.type = ApplicationErrorReport.TYPE_CRASH;
            report.systemApp = false;
            
            ApplicationErrorReport.CrashInfo crash = new ApplicationErrorReport.CrashInfo();
            crash.exceptionClassName = ex.getClass().getSimpleName();
            crash.exceptionMessage = ex.getMessage();
            
            // The full trace goes into stackTrace as text, and the top frame below fills the
            // fields that name where the exception was thrown.
            final StringWriter writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            
            crash.stackTrace = writer.toString();
            
            // Frame 0 is the innermost frame, which is the division in this method.
            StackTraceElement stack = ex.getStackTrace()[0];
            crash.throwClassName = stack.getClassName();
            crash.throwFileName = stack.getFileName();
            crash.throwLineNumber = stack.getLineNumber();
            crash.throwMethodName = stack.getMethodName();
            
            report.crashInfo = crash;
            
            Intent intent = new Intent(Intent.ACTION_APP_ERROR);
            intent.putExtra(Intent.EXTRA_BUG_REPORT, report);
            startActivity(intent);
        }
    }
    
    /**
     * Shows a rating dialog. When from contains "rate" it has only CANCEL; otherwise it adds EXIT,
     * which finishes this activity, and that button is the only way the back key leads out of the
     * screen.
     */
    public void showRateDialog(final String from) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Like the App?");
        if (from.contains("rate")) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_rate, null);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        // Any rating change closes the dialog: 3.5 stars or more opens this app's store page
        // through a market URI, and anything lower goes to reportCrash.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.i("rating", rating + "-" + getPackageName());
                if (rating >= 3.5) {
                    final String appPackageName = getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } else {
                    reportCrash(StickerPackDetailsActivity.this);
                }
                dialog.dismiss();
            }
        });
        dialog.setView(view);
        dialog.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code used by every Pix.start call in this class.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            // The picked image paths arrive as a string list in the result extras and are imported
            // on ImportTask's worker thread.
            ArrayList<String> paths = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
            Log.i("test4", paths.toString());
            new ImportTask().execute(paths);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The back key opens the dialog in its exit form instead of closing the activity.
        showRateDialog("exit");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Reads the pack and the up-button flag from the launching intent, wires the grid, count,
        // tray icon, size and buttons, then loads a banner ad. The pack extra must be present,
        // since its stickers are counted right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_pack_details);
        boolean showUpButton = getIntent().getBooleanExtra("show_up_button", false);
        stickerPack = getIntent().getParcelableExtra("sticker_pack");
        TextView packNameTextView = findViewById(R.id.pack_name);
        TextView countTextView = findViewById(R.id.count);
        ImageView packTrayIcon = findViewById(R.id.tray_image);
        TextView packSizeTextView = findViewById(R.id.pack_size);
        addToWhatsappButton = findViewById(R.id.add_to_whatsapp_button);
        addButtonText = findViewById(R.id.add_button_text);
        addImageButton = findViewById(R.id.add_image_button);
        alreadyAddedText = findViewById(R.id.already_added_text);
        layoutManager = new GridLayoutManager(this, 1);
        stickerList = findViewById(R.id.sticker_list);
        stickerList.setLayoutManager(layoutManager);
        // The global layout listener recomputes the column count each time the list is laid out,
        // so a change in width changes the grid.
        stickerList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        stickerList.addOnScrollListener(scrollListener);
        divider = findViewById(R.id.divider);
        adapter = new StickerPackAdapter(getLayoutInflater(), R.drawable.sticker_error, getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size), getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding), stickerPack);
        stickerList.setAdapter(adapter);
        countTextView.setText("Sticker Count : " + stickerPack.getStickers().size());
        // Same colour rule as after an import in ImportTask.
        if (stickerPack.getStickers().size() >= StickerPackValidator.MIN_STICKERS && stickerPack.getStickers().size() <= StickerPackValidator.MAX_STICKERS) {
            countTextView.setTextColor(getResources().getColor(R.color.green));
        } else {
            countTextView.setTextColor(getResources().getColor(R.color.red));
            countTextView.setText(countTextView.getText() + " [ Min - 3, Max - 30 ]");
        }
        packNameTextView.setText(stickerPack.name);
        packTrayIcon.setImageURI(StickerPackStore.getTrayImageUri(stickerPack.identifier, stickerPack.trayImageFile));
        packSizeTextView.setText(Formatter.formatShortFileSize(this, stickerPack.getTotalSize()));
        addToWhatsappButton.setOnClickListener(v -> onAddClick(v));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUpButton);
            // Title and up arrow both follow the flag the caller passed.
            getSupportActionBar().setTitle(showUpButton ? R.string.title_activity_sticker_pack_details_multiple_pack : R.string.title_activity_sticker_pack_details_single_pack);
        }
        
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's result comes back to onActivityResult under request code 11.
                Pix.start(StickerPackDetailsActivity.this, 11, 30);
            }
        });
        // Ads are initialised with the app id from resources before the banner's first request.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The info item is handled only while a pack is set; other items go to the base class.
        if (id == R.id.action_info && stickerPack != null) {
            // The tray image is passed on as its URI string.
            startInfoActivity(stickerPack.publisherWebsite, stickerPack.publisherEmail, stickerPack.privacyPolicyWebsite, StickerPackStore.getTrayImageUri(stickerPack.identifier, stickerPack.trayImageFile).toString());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops validation when the activity leaves the foreground; onResume starts a fresh task.
        if (validateTask != null && !validateTask.isCancelled()) {
            validateTask.cancel(true);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 9921 is handled: a grant opens the same picker as the add-image
        // button, and a denial or an empty result shows a toast.
        switch (requestCode) {
            case 9921:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Pix.start(this, 11, 30);
                } else {
                    Toast.makeText(StickerPackDetailsActivity.this, "Approve permissions to open Pix ImagePicker", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A new task is made every time, since an AsyncTask instance can run only once.
        validateTask = new ValidateTask(this);
        validateTask.execute(stickerPack);
    }
    
    /**
     * Validates a pack off the main thread. It holds the activity only through a weak reference,
     * so a running task does not keep it from being collected, and once it has been collected
     * validation returns false.
     */
    static class ValidateTask extends AsyncTask<StickerPack, Void, Boolean> {
        
        private final WeakReference<StickerPackDetailsActivity> activityRef;
        
        ValidateTask(StickerPackDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        protected final Boolean validate(StickerPack... stickerPacks) {
            StickerPack stickerPack = stickerPacks[0];
            StickerPackDetailsActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            // The activity serves as the context and the pack is checked by its identifier.
            return StickerPackValidator.validate(activity, stickerPack.identifier);
        }
        
        /**
         * Called on the main thread with the result; the body is empty, and it can be overridden
         * to act on it.
         */
        protected void onValidated(Boolean valid) {
        }
        
        @Override
        protected Boolean doInBackground(StickerPack... stickerPacks) {
            return validate(stickerPacks);
        }
        
        @Override
        protected void onPostExecute(final Boolean valid) {
            onValidated(valid);
        }
    }
}
