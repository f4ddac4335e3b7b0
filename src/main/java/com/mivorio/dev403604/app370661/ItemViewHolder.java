package com.mivorio.dev403604.app370661;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder of the list screens' rows.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
