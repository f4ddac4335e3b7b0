/*
 * Binds each cursor row by moving the one shared cursor to the row's position and then reading its
 * title, pubdate, summary and thumb columns. Clicks on the row and on its share button go through
 * one listener that tells them apart by view id and passes the repositioned cursor with the
 * position. The thumbnail height is fixed once per holder from its width and the aspect ratio
 * given to the constructor.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Rows of a channel's items: title, date, the summary where the row layout has one, the thumbnail
 * when media is shown, and a share button.
 */
public class ChannelAdapter extends CursorRecyclerAdapter {

    public interface OnItemOpenListener {
        void onItemOpen(Cursor item, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor item, int position);
    }

    private final Context context;
    private final OnItemOpenListener openListener;
    private final OnItemShareListener shareListener;
    private final int itemLayout;
    private final boolean showMedia;
    /**
     * Thumbnail height per width, from a ratio such as "16:9".
     */
    private final float heightRatio;

    public ChannelAdapter(Context context, OnItemOpenListener openListener, OnItemShareListener shareListener,
                          int itemLayout, boolean showMedia, String imageAspectRatio) {
        this.context = context;
        this.openListener = openListener;
        this.shareListener = shareListener;
        this.itemLayout = itemLayout;
        this.showMedia = showMedia;
        String[] ratio = imageAspectRatio.split(":");
        // Height per width, e.g. "16:9" gives 9 / 16 = 0.5625. A ratio without a colon throws
        // ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        heightRatio = Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(itemLayout, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(row);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // A negative position means the row is no longer bound to data, so the click is
                // dropped.
                if (position < 0) {
                    return;
                }
                Cursor item = getCursor();
                // The listener gets the adapter's own cursor, not a copy, and it stays on this row
                // only until the next bind or click moves it.
                item.moveToPosition(position);
                if (view.getId() == R.id.share_button) {
                    shareListener.onItemShare(item, position);
                } else {
                    openListener.onItemOpen(item, position);
                }
            }
        };
        row.setOnClickListener(click);
        row.findViewById(R.id.share_button).setOnClickListener(click);
        ViewGroup.LayoutParams params = row.findViewById(R.id.thumbnail).getLayoutParams();
        // A positive layout width is used as it is; MATCH_PARENT, WRAP_CONTENT and 0 use the
        // parent's width instead, e.g. 1080 px at 0.5625 gives 607 px.
        params.height = (int) ((params.width > 0 ? params.width : parent.getWidth()) * heightRatio);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Cursor item = getCursor();
        item.moveToPosition(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.title)).setText(item.getString(item.getColumnIndexOrThrow("title")));
        String pubDate = item.getString(item.getColumnIndexOrThrow("pubdate"));
        // parse returns null for text not in the database format, and the raw pubdate text is
        // shown then.
        Date date = DateFormats.parse(pubDate);
        ((TextView) row.findViewById(R.id.date)).setText(
                date != null ? DateFormats.formatRelative(date, new Date()) : pubDate);
        TextView summary = row.findViewById(R.id.summary);
        // Row layouts without a summary view skip that column.
        if (summary != null) {
            summary.setText(item.getString(item.getColumnIndexOrThrow("summary")));
        }
        ImageView thumbnail = row.findViewById(R.id.thumbnail);
        String thumb = item.getString(item.getColumnIndexOrThrow("thumb"));
        if (showMedia && thumb != null && !thumb.equals("")) {
            thumbnail.setVisibility(View.VISIBLE);
            Glide.with(context).load(thumb).centerCrop().into(thumbnail);
        } else {
            // Clearing cancels a load still pending for a recycled view, so an earlier row's image
            // cannot appear in a row that has none.
            Glide.clear(thumbnail);
            thumbnail.setVisibility(View.GONE);
        }
    }
}
