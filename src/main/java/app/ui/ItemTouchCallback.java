package app.ui;

/**
 * Callbacks for moving and dismissing list items.
 */
public interface ItemTouchCallback {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
