/*
 * Binds each stop to a reusable row holder and wires its clicks. The row goes to the picker or
 * shows its routes, number and name open the times screen, and the star works through
 * FavoriteClickListener. Routes load asynchronously. Each holder remembers the position it was
 * last bound to, so a reply that arrives after the holder has been recycled is stored on its stop
 * but not shown.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.data.FavoritesStore
import app.ui.data.GtfsDatabase
import app.ui.data.currentDateTimeUpdated
import app.util.inflate
import it.briderix.busuniversal.model.Stop
import it.turutu.buslublin.R

/**
 * Rows of stops: number, name, distance, favourites star and, once tapped, the stop's routes with
 * their next time. In edit mode (the favourites list, displayedStops being FavoritesStore's list)
 * the star removes the row; with a picker, tapping a row hands the stop to it.
 */
class StopsAdapter(
    @JvmField val displayedStops: ArrayList<Stop>,
    private val editable: Boolean,
    private val listener: StopActionListener,
    private val picker: OnStopSelectedListener? = null,
) : RecyclerView.Adapter<StopsAdapter.StopViewHolder>() {

    /** Number/name tapped (opens the stop's times); a route tapped (StopRoutesAdapter's click). */
    interface StopActionListener : StopRoutesAdapter.OnStopRouteClickListener {
        fun onStopClick(root: View, stop: Stop, numberTv: TextView, nameTv: TextView)
    }

    interface OnStopSelectedListener {
        fun onStopSelected(stop: Stop)
    }

    /**
     * One handler, built with this adapter, is shared by every holder the adapter creates.
     */
    private val onRemoveRequested = ItemRemovalHandler(this)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StopViewHolder(parent.inflate(R.layout.stops_item), listener, editable, onRemoveRequested)

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        val stop = displayedStops[position]
        holder.bind(stop, position)
        // The click listener is set again on every bind because holders are reused; the lambda
        // captures this bind's stop.
        holder.itemView.setOnClickListener(if (picker != null) View.OnClickListener { picker.onStopSelected(stop) } else StopRoutesClickListener(holder, stop))
    }

    override fun getItemCount() = displayedStops.size

    class StopViewHolder(
        itemView: View,
        @JvmField val listener: StopActionListener,
        @JvmField val editable: Boolean,
        @JvmField val onRemoveRequested: ItemRemovalHandler,
    ) : RecyclerView.ViewHolder(itemView) {
        @JvmField val rootView: View = itemView
        private val routesView: RecyclerView = itemView.findViewById<RecyclerView>(R.id.stopsItemRoutesRecyclerView)!!
        private var boundPosition = RecyclerView.NO_POSITION

        fun bind(stop: Stop, position: Int) {
            boundPosition = position
            val number = itemView.findViewById<TextView>(R.id.stopsItemNumberTextView)!!
            val name = itemView.findViewById<TextView>(R.id.stopsItemNameTextView)!!
            number.text = stop.number
            name.text = stop.name
            // Transition names include the position, for example number-4, so each row's views
            // have unique names for the shared-element move.
            number.transitionName = "number-$position"
            name.transitionName = "name-$position"
            // A negative distance leaves the text blank; a distance of 120 shows as "120 m".
            itemView.findViewById<TextView>(R.id.stopsItemDistanceTextView)!!.text = if (stop.distance >= 0) "${stop.distance} m" else ""
            val favorites = FavoritesStore.get(itemView.context.applicationContext)
            val star = itemView.findViewById<ImageButton>(R.id.stopsItemFavoritesButton)!!
            // In edit mode every row is a favourite, so the star is full without asking the store.
            star.setBackgroundResource(if (editable || favorites.isFavorite(stop.id)) R.drawable.ic_star_full else R.drawable.ic_star_empty)
            star.setOnClickListener(FavoriteClickListener(this, position, favorites, stop))
            number.setOnClickListener(StopTimesClickListener(this, stop))
            name.setOnClickListener(StopTimesClickListener(this, stop))
            // Hidden first so a reused holder doesn't keep showing the previous stop's routes.
            routesView.visibility = View.GONE
            // a stop tapped before (or a favourite saved with its routes) gets fresh times
            if (stop.routeList != null) bindRoutes(stop)
        }

        /** Loads the stop's routes with their next planned times and shows them under the row. */
        fun bindRoutes(stop: Stop) {
            // The position is captured now, because the reply comes later and the holder may have
            // been rebound by then.
            val index = boundPosition
            GtfsDatabase.get(itemView.context.applicationContext).loadRoutes(stop.id, currentDateTimeUpdated().toDate()) { routes ->
                Handler(Looper.getMainLooper()).post {
                    // A null reply becomes an empty list. The list is stored even if this row now
                    // shows another stop, so the next bind of this stop reloads its routes through
                    // the routeList check.
                    stop.routeList = routes ?: ArrayList()
                    // For example, a holder bound at 3 is recycled to 7 before the reply arrives.
                    // 7 does not equal 3, so the row keeps stop 7's view.
                    if (boundPosition == index) {
                        routesView.visibility = View.VISIBLE
                        routesView.layoutManager = LinearLayoutManager(itemView.context)
                        routesView.adapter = StopRoutesAdapter(index, stop.routeList, listener)
                    }
                }
            }
        }
    }
}
