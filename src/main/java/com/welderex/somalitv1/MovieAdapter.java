/*
 * Shows a list of Movie in a RecyclerView, one item_movie row per entry with its title. The
 * adapter keeps the caller's list reference, so later changes to that list appear only after the
 * adapter is notified.
 */
package com.welderex.somalitv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieViewHolder> {
    private final Context context;
    private final List<Movie> movieList;

    public MovieAdapter(Context context, List<Movie> movieList) {
        this.context = context;
        this.movieList = movieList;
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the row's XML layout params, while
        // RecyclerView still adds the view itself.
        return new MovieViewHolder(LayoutInflater.from(context).inflate(R.layout.item_movie, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, so get does not run past
        // the list.
        holder.title.setText(movieList.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return movieList.size();
    }

    /**
     * Looks up the card and title views once per row, so rebinding a recycled row skips
     * findViewById.
     */
    public static class MovieViewHolder extends RecyclerView.ViewHolder {
        public final CardView cardView;
        final TextView title;

        MovieViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            title = itemView.findViewById(R.id.movieTitle);
        }
    }
}
