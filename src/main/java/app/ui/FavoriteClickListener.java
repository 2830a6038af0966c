/*
 * Handles taps on a stop row's favorite star. In edit mode the tap asks the holder to remove the
 * row at this position. Otherwise it toggles the stop in the shared FavoritesStore, saves the list
 * and swaps the star icon to match.
 */
package app.ui;

import android.view.View;

import app.ui.StopsAdapter.StopViewHolder;
import app.ui.data.FavoritesStore;
import kotlin.jvm.internal.Intrinsics;
import it.briderix.busuniversal.model.Stop;
import it.turutu.buslublin.R;

import java.util.ArrayList;

public final class FavoriteClickListener implements View.OnClickListener {
    public final StopViewHolder holder;
    public final int position;
    public final FavoritesStore favoritesManager;
    public final Stop stop;

    @Override
    public final void onClick(View view) {
        // Edit mode takes precedence, so the favorite state is neither read nor changed on this
        // path.
        if (this.holder.editable) {
            this.holder.onRemoveRequested.invoke(Integer.valueOf(this.position));
        } else if (this.favoritesManager.isFavorite(this.stop.id)) {
            String stopId = this.stop.id;
            Intrinsics.checkNotNullParameter(stopId, "stopId");
            // drop every favorite with this stop id, then persist the list
            ArrayList<Stop> matching = new ArrayList<>();
            // Matches are collected first and removed afterwards, so the list is not changed while
            // it is being iterated; duplicate entries with the same id all go.
            for (Stop favorite : favoritesManager.favorites) {
                if (Intrinsics.areEqual(favorite.id, stopId)) {
                    matching.add(favorite);
                }
            }
            // Saving is skipped when no entry matched, but the star below is still set to empty.
            if (matching.size() > 0) {
                favoritesManager.favorites.removeAll(matching);
                favoritesManager.saveFavorites();
            }
            Intrinsics.checkNotNullExpressionValue(view, "view");
            view.findViewById(it.briderix.busuniversal.R.id.stopsItemFavoritesButton).setBackgroundResource(R.drawable.ic_star_empty);
        } else {
            Intrinsics.checkNotNullParameter(stop, "stop");
            // the favorites list is capped; the stop is only added below the cap
            if (favoritesManager.favorites.size() < favoritesManager.maxFavorites) {
                // Below the cap the stop is appended and saved at once; at the cap nothing is
                // saved and the icon stays empty, so the tap has no visible effect.
                favoritesManager.favorites.add(stop);
                favoritesManager.saveFavorites();
                Intrinsics.checkNotNullExpressionValue(view, "view");
                view.findViewById(it.briderix.busuniversal.R.id.stopsItemFavoritesButton).setBackgroundResource(R.drawable.ic_star_full);
            }
        }
    }

    public FavoriteClickListener(StopViewHolder stopViewHolder, int position, FavoritesStore favoritesStore, Stop stop) {
        this.holder = stopViewHolder;
        this.position = position;
        this.favoritesManager = favoritesStore;
        this.stop = stop;
    }
}
