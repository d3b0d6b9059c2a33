/*
 * Reuses MovieAdapter's views and binding but sets each new card's width from the screen size, so
 * about two cards fit across the horizontal row.
 */
package com.welderex.somalitv1;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContinueWatchingAdapter extends MovieAdapter {

    public ContinueWatchingAdapter(Context context, List<Movie> movieList) {
        super(context, movieList);
    }

    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MovieViewHolder holder = super.onCreateViewHolder(parent, viewType);

        int screenWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
        int margin = (int) (16 * parent.getContext().getResources().getDisplayMetrics().density);
        // For a screen 1080 px wide at density 3, the margin is 48 px and each card is 540 - 48 =
        // 492 px wide.
        int cardWidth = (screenWidth / 2) - margin;
        ViewGroup.LayoutParams layoutParams = holder.cardView.getLayoutParams();

        // When the card already has params, only the width changes and its height and other
        // settings are kept. A card without params gets new ones with wrap_content height.
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = cardWidth;
        }
        holder.cardView.setLayoutParams(layoutParams);
        return holder;
    }
}
