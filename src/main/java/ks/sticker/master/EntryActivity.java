package ks.sticker.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: loads the packs and opens the first one's details screen.
 */
public class EntryActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The details screen of the first pack is shown without an up button.
        Intent intent = new Intent(this, StickerPackDetailsActivity.class);
        intent.putExtra("show_up_button", false);
        // An empty pack list throws here, so the pack file must hold at least one pack.
        intent.putExtra("sticker_pack", StickerPackStore.loadStickerPacks(this).get(0));
        startActivity(intent);
        // Finishing leaves only the details screen on the back stack.
        finish();
    }
}
