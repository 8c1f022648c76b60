/*
 * Stand-in for the Pix image picker library, which is not served as a package: a plain list of the
 * image files in external storage's DCIM and Pictures folders, of which the user checks up to the
 * given number and confirms with Done; the result holds their absolute paths under the extra
 * IMAGE_RESULTS.
 */
package com.fxn.pix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Pix extends Activity {
    
    /** The result extra that holds the picked paths. */
    public static final String IMAGE_RESULTS = "image_results";
    private static final String MAX = "max";
    private final ArrayList<String> paths = new ArrayList<>();
    
    /**
     * Asks the activity for storage permission with request code 9921 where it is not granted, else
     * starts the picker for result with up to max images.
     */
    public static void start(Activity activity, int requestCode, int max) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9921);
        } else {
            activity.startActivityForResult(new Intent(activity, Pix.class).putExtra(MAX, max), requestCode);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library, which opens a camera view with a gallery, this stub lists only image
        // files already in these two folders.
        addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(paths);
        final int max = getIntent().getIntExtra(MAX, 1);
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > max) {
                list.setItemChecked(position, false);
            }
        });
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(v -> {
            ArrayList<String> picked = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < paths.size(); i++) {
                if (checked.get(i)) {
                    picked.add(paths.get(i));
                }
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, picked));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list);
        setContentView(layout);
    }
    
    private void addImages(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addImages(file);
            } else if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|webp|gif|bmp)")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }
}
