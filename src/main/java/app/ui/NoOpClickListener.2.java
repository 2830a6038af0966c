package app.ui;

import android.content.DialogInterface;

/**
 * Stateless, so one shared instance serves every dialog; clicking does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // NOP
    }

}
