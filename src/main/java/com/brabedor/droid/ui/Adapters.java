/*
 * Turns model lists into list rows. Base keeps the item list and, in getView, inflates a row once,
 * stores a Holder of its widgets under the R.id.holder tag, and passes that holder with the item
 * to each subclass's bind. Holder looks widgets up by several alternative ids, so one holder type
 * serves every row layout, and each subclass touches only the fields its layout supplies. Images
 * go through ImageLoader, which is given the width to sample for.
 */
package com.brabedor.droid.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabedor.droid.R;
import com.brabedor.droid.model.Episode;
import com.brabedor.droid.model.Genre;
import com.brabedor.droid.model.LibraryEntry;
import com.brabedor.droid.model.Release;
import com.brabedor.droid.model.Torrent;
import com.brabedor.droid.util.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The list adapters of the app. Each shares one row holder and one inflate path;
 * screens push new data with {@code setItems} or {@code addItems}.
 */
public final class Adapters {
    /**
     * Target width for poster thumbnails, 64 dp converted by Ui.dp; ImageLoader keys its memory
     * cache on url plus width, so both release lists share entries by using this one width.
     */
    static int posterWidth(Context context) {
        return Ui.dp(context, 64);
    }

    /**
     * Each adapter has exactly one layout, so any recycled convertView came from that layout and
     * the Holder cached on it fits.
     */
    public abstract static class Base<T> extends BaseAdapter {
        protected final Context context;
        protected final LayoutInflater inflater;
        protected final int layout;
        /**
         * Starts empty so getCount works before the first setItems.
         */
        protected List<T> items = new ArrayList<>();

        Base(Context context, int layout) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.layout = layout;
        }

        /**
         * Keeps the given list itself rather than a copy, so later addItems append into the
         * caller's list; null becomes a fresh empty list.
         */
        public void setItems(List<T> value) {
            items = value == null ? new ArrayList<T>() : value;
            notifyDataSetChanged();
        }

        /**
         * Appends to the current list and refreshes; a null argument throws from addAll, and a
         * list set through setItems that cannot grow rejects the append.
         */
        public void addItems(List<T> value) {
            items.addAll(value);
            notifyDataSetChanged();
        }

        public List<T> items() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        /**
         * Ids describe positions, not items, and change meaning after setItems.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Holder holder;
            // A new row is inflated without attaching it to the parent, because the list adds it
            // itself, and its widgets are looked up once; a recycled row reuses the holder stored
            // on its tag.
            if (view == null) {
                view = inflater.inflate(layout, parent, false);
                holder = new Holder(view);
                view.setTag(R.id.holder, holder);
            } else {
                holder = (Holder) view.getTag(R.id.holder);
            }
            bind(holder, getItem(position));
            return view;
        }

        /** @param holder row widgets resolved once per recycled view. */
        abstract void bind(Holder holder, T item);
    }

    /**
     * Widget references for one row. Each slot tries its alternative ids in order, e.g. image
     * takes poster, then preview, then image, so the first id the layout has wins; a slot is null
     * when the layout has none of them.
     */
    static final class Holder {
        final TextView title;
        final TextView meta;
        final TextView subtitle;
        final TextView extra;
        final ProgressBar progress;
        final ImageView image;

        Holder(View view) {
            ImageView cover = (ImageView) view.findViewById(R.id.poster);
            if (cover == null) {
                cover = (ImageView) view.findViewById(R.id.preview);
            }
            if (cover == null) {
                cover = (ImageView) view.findViewById(R.id.image);
            }
            image = cover;
            TextView heading = (TextView) view.findViewById(R.id.title);
            if (heading == null) {
                heading = (TextView) view.findViewById(R.id.name);
            }
            title = heading;
            meta = (TextView) view.findViewById(R.id.meta);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            TextView duration = (TextView) view.findViewById(R.id.duration);
            if (duration == null) {
                duration = (TextView) view.findViewById(R.id.total);
            }
            extra = duration;
            progress = (ProgressBar) view.findViewById(R.id.progress);
        }
    }

    public static final class Releases extends Base<Release> {
        public Releases(Context context) {
            super(context, R.layout.item_release);
        }

        @Override
        void bind(Holder holder, Release item) {
            holder.title.setText(item.name);
            Ui.setText(holder.meta, item.meta());
            Ui.setText(holder.subtitle, item.shortDescription());
            holder.subtitle.setMaxLines(3);
            holder.progress.setVisibility(View.GONE);
            ImageLoader.load(holder.image, item.thumbUrl(), posterWidth(context));
        }
    }

    /**
     * Serves two lists: with continueMode each row shows episode and watch progress with a visible
     * bar, otherwise the title's meta and episode text with the bar hidden.
     */
    public static final class Library extends Base<LibraryEntry> {
        final boolean continueMode;

        public Library(Context context, boolean continueMode) {
            super(context, R.layout.item_release);
            this.continueMode = continueMode;
        }

        @Override
        void bind(Holder holder, LibraryEntry item) {
            holder.title.setText(item.title);
            holder.subtitle.setMaxLines(1);
            // Both branches set the bar's visibility, so a recycled row never keeps the state of
            // the title drawn in it before.
            if (continueMode) {
                Ui.setText(holder.meta, item.episodeText());
                Ui.setText(holder.subtitle, item.progressText());
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(item.progressPercent());
            } else {
                Ui.setText(holder.meta, item.meta());
                Ui.setText(holder.subtitle, item.episodeText());
                holder.progress.setVisibility(View.GONE);
            }
            ImageLoader.load(holder.image, item.thumbUrl(), posterWidth(context));
        }
    }

    public static final class Episodes extends Base<Episode> {
        public Episodes(Context context) {
            super(context, R.layout.item_episode);
        }

        @Override
        void bind(Holder holder, Episode item) {
            holder.title.setText(item.title());
            Ui.setText(holder.subtitle, item.subtitle());
            Ui.setText(holder.meta, item.progressText);
            Ui.setText(holder.extra, item.durationText());
            // Previews are sampled for 128 dp, which gives a different cache key from a poster of
            // the same url.
            ImageLoader.load(holder.image, item.previewUrl(), Ui.dp(context, 128));
        }
    }

    /**
     * Text-only rows: no image is loaded.
     */
    public static final class Torrents extends Base<Torrent> {
        public Torrents(Context context) {
            super(context, R.layout.item_text);
        }

        @Override
        void bind(Holder holder, Torrent item) {
            holder.title.setText(item.title());
            Ui.setText(holder.meta, item.detail());
            Ui.setText(holder.subtitle, item.peers());
        }
    }

    public static final class Downloads extends Base<File> {
        public Downloads(Context context) {
            super(context, R.layout.item_text);
        }

        @Override
        void bind(Holder holder, File item) {
            holder.title.setText(item.getName());
            // Hidden on every bind; this adapter never shows the meta line.
            holder.meta.setVisibility(View.GONE);
            // Uses the device's date format from the user's settings.
            String date = DateFormat.getDateFormat(context).format(new Date(item.lastModified()));
            // The subtitle joins the file's byte length, formatted by Format.size, with that date.
            Ui.setText(holder.subtitle, Format.join(Format.size(item.length()), date));
        }
    }

    public static final class Genres extends Base<Genre> {
        public Genres(Context context) {
            super(context, R.layout.item_genre);
        }

        @Override
        void bind(Holder holder, Genre item) {
            holder.title.setText(item.displayName());
            Ui.setText(holder.extra, item.totalText());
            // Genre tiles are sampled for 120 dp.
            ImageLoader.load(holder.image, item.imageUrl(), Ui.dp(context, 120));
        }
    }

    private Adapters() {
    }
}
