/*
 * Dialog button listener with an empty body, shared through one INSTANCE, so pressing the button
 * runs no extra code.
 */
package app.ui;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
