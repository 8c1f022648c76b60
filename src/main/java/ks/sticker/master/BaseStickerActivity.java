package ks.sticker.master;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * Hands a pack to WhatsApp and holds the options menu of the pack screens.
 */
public abstract class BaseStickerActivity extends AppCompatActivity {
    
    /**
     * Request code for the add-pack intent; its result comes back to onActivityResult with 200.
     */
    static final int ADD_PACK = 200;
    
    /**
     * Asks WhatsApp to add the pack, which it then reads through StickerContentProvider.
     */
    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        // WhatsApp reads these extra keys. The authority must equal the provider's, because
        // WhatsApp loads the pack's metadata and files through it.
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPackName);
        startActivityForResult(intent, ADD_PACK);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the inflated toolbar items shown.
        getMenuInflater().inflate(R.menu.toolbar, menu);
        return true;
    }
}
