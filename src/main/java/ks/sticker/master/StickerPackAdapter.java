/*
 * Fills a RecyclerView grid with a pack's stickers, one square ImageView each. Cells get their
 * size and padding once, when created. Each bind decodes the sticker's file from the home folder
 * again, so a file replaced on disk shows after refresh rebinds the cells.
 */
package ks.sticker.master;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * One image cell of the given size and padding for each sticker of the pack, with the error image
 * where the sticker's file can't be shown.
 */
public class StickerPackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private final LayoutInflater layoutInflater;
    private final int errorResource;
    private final int cellSize;
    private final int cellPadding;
    private final StickerPack stickerPack;
    
    public StickerPackAdapter(LayoutInflater layoutInflater, int errorResource, int cellSize, int cellPadding, StickerPack stickerPack) {
        this.layoutInflater = layoutInflater;
        this.errorResource = errorResource;
        this.cellSize = cellSize;
        this.cellPadding = cellPadding;
        this.stickerPack = stickerPack;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = (ImageView) layoutInflater.inflate(R.layout.sticker_image_item, parent, false);
        // Overrides whatever size the layout resource gives, making each cell cellSize square,
        // padding included.
        view.getLayoutParams().width = cellSize;
        view.getLayoutParams().height = cellSize;
        view.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to hold
        // the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        // position indexes the pack's list directly. The list must not change size unless the
        // adapter is told, or the index can run past its end.
        File file = new File(StickerPackStore.homeDir(view.getContext()), stickerPack.getStickers().get(position).imageFileName);
        // Decodes the whole file on the main thread at every bind. decodeFile returns null for a
        // missing or undecodable file, which picks the error image.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            view.setImageResource(errorResource);
        } else {
            view.setImageBitmap(bitmap);
        }
    }
    
    @Override
    public int getItemCount() {
        return stickerPack.getStickers().size();
    }
    
    public void refresh() {
        // Rebinds every cell, which re-reads each file. No per-item change is computed.
        notifyDataSetChanged();
    }
}
