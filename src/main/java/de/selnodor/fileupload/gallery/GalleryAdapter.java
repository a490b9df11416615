/*
 * Shows galleries in a RecyclerView, one inflated row per gallery that displays its name.
 * onCreateViewHolder and onBindViewHolder delegate to createHolder and bindViewHolder, which build
 * and fill GalleryViewHolder rows. The click listener passed in is shared by every holder, and
 * each row reports taps and long presses with its gallery and current adapter position.
 * setGalleries replaces the whole list and redraws everything.
 */
package de.selnodor.fileupload.gallery;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selnodor.fileupload.R;
import de.selnodor.fileupload.Resources2;
import de.selnodor.fileupload.model.Gallery;

import java.util.ArrayList;
import java.util.List;

public final class GalleryAdapter extends RecyclerView.Adapter {
    private final GalleryClickListener listener;
    /**
     * Starts empty, so getItemCount returns zero before setGalleries is first called.
     */
    private List<Gallery> galleries = new ArrayList();
    /**
     * Sized to match galleries, and setGalleries reallocates it each time the list is replaced so
     * the two lengths agree.
     */
    private boolean[] selected = new boolean[galleries.size()];

    public GalleryAdapter(GalleryClickListener callback) {
        super();
        this.listener = callback;
    }

    
    public void bindViewHolder(GalleryViewHolder holder, int i) {
        holder.bind(galleries.get(i));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder, the only place holders are made here, returns a
        // GalleryViewHolder.
        bindViewHolder(((GalleryViewHolder) viewHolder), i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    
    public GalleryViewHolder createHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_gallery, parent, false);
        return new GalleryViewHolder(itemView, this.listener);
    }

    @Override
    public int getItemCount() {
        return this.galleries.size();
    }

    public final void setGalleries(List<Gallery> items) {
        // The caller's list is kept by reference, and notifyDataSetChanged rebinds every visible
        // row at once.
        galleries = items;
        selected = new boolean[galleries.size()];
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes when a gallery moves to another position.
        return position;
    }

    public static final class GalleryViewHolder extends RecyclerView.ViewHolder {
        private final GalleryClickListener listener;

        public GalleryViewHolder(View itemView, GalleryClickListener callback) {
            super(itemView);
            this.listener = callback;
        }

        public final GalleryClickListener getListener() {
            return this.listener;
        }

        @SuppressLint("SetTextI18n")
        public final void bind(final Gallery gallery) {
            TextView galleryName = (TextView) itemView.findViewById(Resources2.Id.gallery_name);
            galleryName.setText(gallery.getName());

            // set on click actions
            itemView.findViewById(Resources2.Id.gallery_click_overlay).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // getAdapterPosition is read at click time, so it gives the row's
                            // current position, while the gallery is the one captured when the row
                            // was last bound.
                            getListener().onGalleryClick(gallery, getAdapterPosition());
                        }
                    });

            itemView.findViewById(Resources2.Id.gallery_click_overlay).setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View it) {
                            getListener().onGalleryLongClick(gallery, getAdapterPosition());
                            // Returning true consumes the long press, so no ordinary click fires
                            // after it.
                            return true;
                        }
                    });
        }
    }

    public interface GalleryClickListener {

        void onGalleryClick(Gallery gallery, int position);
        void onGalleryLongClick(Gallery gallery, int position);
    }
}
