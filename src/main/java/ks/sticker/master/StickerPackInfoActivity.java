/*
 * Copies four string extras from the starting Intent into the tray image and three text views of
 * the info layout. It loads nothing itself, so the caller must supply every extra.
 */
package ks.sticker.master;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a pack's tray image and its publisher's website, email and privacy policy as links.
 */
public class StickerPackInfoActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null. The tray extra is parsed as a URI, such as one from
        // StickerPackStore.getTrayImageUri.
        setContentView(R.layout.sticker_pack_info);
        ((ImageView) findViewById(R.id.tray_image)).setImageURI(Uri.parse(getIntent().getStringExtra("sticker_pack_tray_icon")));
        ((TextView) findViewById(R.id.website)).setText(getIntent().getStringExtra("sticker_pack_website"));
        ((TextView) findViewById(R.id.email)).setText(getIntent().getStringExtra("sticker_pack_email"));
        ((TextView) findViewById(R.id.privacy_policy)).setText(getIntent().getStringExtra("sticker_pack_privacy_policy"));
    }
}
