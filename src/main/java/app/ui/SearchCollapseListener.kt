/*
 * Returning true lets the search action view expand, and returning false from the collapse hook
 * vetoes the collapse, so the address search stays open.
 */
package app.ui

import android.view.MenuItem

/** Keeps the planner's address search open: the action view may expand but never collapses. */
class SearchCollapseListener(val fragment: TripPlannerFragment) : MenuItem.OnActionExpandListener {
    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean = false
}
