package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.IOException;

public final class DownloadThread extends Thread
{
    /**
     * handler supplies the progress dialog, the download URL that names the archive in errors, and
     * the fragment used to report errors.
     */
    public DownloadThread ( final OnboardingFragment.DownloadCompletionHandler handler, final String zipPath, final String  destPath ) {
        this.parentHolder = handler;
        this.zipPath = zipPath;
        this.destPath = destPath;

    }

    public final OnboardingFragment.DownloadCompletionHandler parentHolder;
    public final String zipPath;
    public final String destPath;

    // forwards the download progress (0..1) to the progress dialog
    final class ProgressCallback implements Function1 < Float, Unit >
    {
        @Override
        public Unit invoke ( Float progress )
        {
            // Truncates to a whole percent, so 0.456 becomes 45.
            parentHolder.dialog.setProgress ( (int) (progress * 100) );
            return Unit.INSTANCE;
        }
    }

    final class CompletionCallback implements Function1 < Boolean, Unit >
    {
        @Override
        public Unit invoke ( Boolean success )
        {
            // The metadata is saved before the completion runnable is posted. On failure only the
            // runnable is posted.
            if ( success )
            {
                parentHolder.database.saveMetadata ();
            }
            new Handler ( Looper.getMainLooper ()).post ( new DownloadCompleteRunnable ( parentHolder ) );
            return Unit.INSTANCE;
        }
    }


    @Override
    public void run ()
    {
        try
        {
            app.util.Extensions.unzip ( zipPath, parentHolder.url, destPath,
                    new ProgressCallback (), new CompletionCallback ());
        }
        catch ( final IOException exception )
        {
            // The dialog and the fragment are touched only on the main thread, so error handling
            // is posted to the main looper. The localized message can be null.
            new Handler ( Looper.getMainLooper ()).post ( new Runnable ()
            {
                public final void run ()
                {
                    Log.i ("BUS_LUBLIN", "errore  " + parentHolder.url );
                    parentHolder.dialog.dismiss ();
                    OnboardingFragment fragment = parentHolder.clickListener.fragment;
                    final String message = exception.getLocalizedMessage ();
                    OnboardingFragment.showDownloadError (fragment, message);
                }


            } );

        }
    }



}
