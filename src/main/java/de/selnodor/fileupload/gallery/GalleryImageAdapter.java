/*
 * Lists the files of one gallery in a RecyclerView, each row showing the file name and a line with
 * its timestamp, size and hit count. onCreateViewHolder and onBindViewHolder hand off to
 * createHolder and bindViewHolder, which inflate and fill GalleryImageViewHolder rows. The
 * constructor's listener is passed to every holder, which reports clicks and long presses with the
 * entry and its adapter position. setImages swaps in a new list and refreshes the whole view.
 */
package de.selnodor.fileupload.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selnodor.fileupload.R;
import de.selnodor.fileupload.Resources2;
import de.selnodor.fileupload.model.FolderEntry;

import java.util.ArrayList;
import java.util.List;

public final class GalleryImageAdapter extends RecyclerView.Adapter
{
    private final GalleryImageClickListener listener;
    private List<FolderEntry> images = new ArrayList();
    /**
     * Allocated with one slot per entry; setImages reallocates it each time a new list arrives.
     */
    private boolean[] selected = new boolean[images.size()];

    public GalleryImageAdapter(GalleryImageClickListener callback)
    {
        listener = callback;
    }

    
    public void bindViewHolder(GalleryImageViewHolder holder, int i)
    {
        holder.bind(images.get(i));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
    {
        // The cast succeeds because createHolder, the only factory here, returns a
        // GalleryImageViewHolder.
        bindViewHolder(((GalleryImageViewHolder) viewHolder), i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createHolder(viewGroup, i);
    }
    
    public GalleryImageViewHolder createHolder(ViewGroup parent, int i)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_gallery_image, parent, false);
        return new GalleryImageViewHolder(itemView, this.listener);
    }

    @Override
    public int getItemCount()
    {
        return this.images.size();
    }

    public final void setImages(List<FolderEntry> items)
    {
        // The list is held by reference, not copied.
        this.images = items;
        selected = new boolean[images.size()];
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the item id, so ids follow rows rather than entries.
        return position;
    }

    public interface GalleryImageClickListener {

        void onImageClick(FolderEntry image, int position);
        void onImageLongClick(FolderEntry image, int position);

    }

    public static final class GalleryImageViewHolder extends RecyclerView.ViewHolder {
        private final GalleryImageClickListener listener;

        public GalleryImageViewHolder(View itemView, GalleryImageClickListener callback) {
            super(itemView);
            listener = callback;
        }

        public final GalleryImageClickListener getListener() { return listener; }

        public final void bind(final FolderEntry image) {
            TextView imageInfo = (TextView) itemView.findViewById(Resources2.Id.gallery_image_info);
            imageInfo.setText(image.getName());
            TextView timestampSizeHits = (TextView) itemView.findViewById(Resources2.Id.gallery_image_timestamp_size_hits);
            // Timestamp, size and hits are concatenated with '  |  ' separators and a trailing '
            // Hits', so a hit count of 7 ends the line with '7 Hits'.
            timestampSizeHits.setText(image.getTimestamp() + "  |  " + image.getSizeMb() + "  |  " + image.getHits() + " Hits");
            // set on click actions
            itemView.findViewById(Resources2.Id.gallery_image_click_overlay).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The position comes from getAdapterPosition at the moment of the tap,
                            // while the entry is the one captured at bind time.
                            getListener().onImageClick(image, getAdapterPosition());
                        }
                    });

            itemView.findViewById(Resources2.Id.gallery_image_click_overlay).setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View it) {
                            getListener().onImageLongClick(image, getAdapterPosition());
                            // True marks the long press as handled, which keeps a click from
                            // following it.
                            return true;
                        }
                    });
        }
    }
}
