/*
 * Inflates an onboarding page whose layout id comes from the fragment arguments, and wires a
 * download button in the host activity to fetch the agency's transit database archive. A click
 * shows a horizontal progress dialog and starts the download with two callbacks. The progress
 * callback scales each reported value by 100. The completion callback either switches the same
 * dialog to an unzipping message and starts a background thread, or dismisses it and takes the
 * shared error path. An IOException thrown by the download call is posted to the main looper. The
 * error path deletes a local database file before showing an alert.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ui.data.GtfsDatabase;
import it.briderix.busuniversal.MyApplication;
import it.turutu.buslublin.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.IOException;

public final class OnboardingFragment extends Fragment {

  /**
   * Defaults to 0 and is set only when the arguments bundle contains the layoutResId key.
   */
  public int layoutResId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null && getArguments().containsKey("layoutResId")) {
      this.layoutResId = getArguments().getInt("layoutResId");
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(this.layoutResId, container, false);
  }

  /**
   * The button is looked up in the activity's view tree rather than in the inflated view, so it
   * must exist in the activity layout when this runs.
   */
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((Button) getActivity().findViewById(R.id.onboardingDownloadButton)).setOnClickListener(new DownloadClickListener(this));
  }

  @Override
  public void onDestroyView(){
    super.onDestroyView();
  }

  /**
   * Holds the fragment so the callbacks built on each click can reach its strings and activity.
   */
  public static final class DownloadClickListener implements View.OnClickListener {

    public final OnboardingFragment fragment;

    public DownloadClickListener(@NonNull OnboardingFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
      // The database's agencyName selects both the remote object and the local file name.
      GtfsDatabase database = GtfsDatabase.holder.get(MyApplication.getInstance());
      String fileUrl = "gs://transit-data.example/" + database.agencyName;
      StorageDownloader downloader = new StorageDownloader();
      ProgressDialog progressDialog = new ProgressDialog(fragment.getActivity());
      progressDialog.setMessage(fragment.getString(R.string.manage_database) + " - " + fragment.getString(R.string.manage_database_downloading));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // A null number format hides the current/max counter, leaving only the bar and percentage.
      progressDialog.setProgressNumberFormat(null);
      progressDialog.setProgress(0);
      progressDialog.show();
      try {
        // The archive is saved in the app files directory under the agency name, the same path
        // DownloadCompletionHandler later rebuilds as zipPath.
        downloader.downloadFile(fileUrl, MyApplication.getInstance().getFilesDir().toString(), database.agencyName, new ProgressUpdater(progressDialog), new DownloadCompletionHandler(this, progressDialog, database, fileUrl));
      } catch (IOException e) {
        // The exception is handed to the main looper so the dialog dismissal and the alert run on
        // the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new DownloadErrorReporter(this, e, progressDialog));
      }
    }
  }

    // On success unzips the downloaded archive, otherwise reports the failure.
    public static final class DownloadCompletionHandler extends Lambda<Unit> implements Function1<Boolean, Unit> {

      public final DownloadClickListener clickListener;

      public final ProgressDialog dialog;

      public final GtfsDatabase database;

      public final String url;

      /**
       * super(1) gives the Kotlin lambda base an arity of one, matching the single Boolean
       * argument.
       */
      public DownloadCompletionHandler(@NonNull DownloadClickListener clickListener, @NonNull ProgressDialog dialog, @NonNull GtfsDatabase database, @NonNull String url) {
        super(1);
        this.clickListener = clickListener;
        this.dialog = dialog;
        this.database = database;
        this.url = url;
      }

      @Override
      public Unit invoke(Boolean success) {
        if (success){
          // Reset because the same dialog is reused to show the unzip phase.
          dialog.setProgress(0);
          dialog.setMessage(clickListener.fragment.getString(R.string.manage_database) + " - " + clickListener.fragment.getString(R.string.manage_database_unzipping));
          String zipPath = MyApplication.getInstance().getFilesDir().toString()+"/"+ database.agencyName;
          String outputDir = MyApplication.getInstance().getFilesDir().toString()+"/";
          // The dialog is left open here; only the failure branch dismisses it.
          new DownloadThread(this, zipPath, outputDir).start();
        } else {
          Log.i("BUS_LUBLIN", "errore  " + url);
          this.dialog.dismiss();
          OnboardingFragment fragment = clickListener.fragment;
          showDownloadError(fragment, fragment.getString(R.string.database_download_error));
        }
        return Unit.INSTANCE;
      }
    }

    /**
     * Shows the exception's localized message as the alert text after dismissing the dialog.
     */
    public static final class DownloadErrorReporter implements Runnable {

      public final DownloadClickListener clickListener;

      public final IOException e;

      public final ProgressDialog dialog;

      @Override
      final public void run() {
        Log.i("BUS_LUBLIN", "errore  " + e.getLocalizedMessage());
        this.dialog.dismiss();
        OnboardingFragment.showDownloadError(clickListener.fragment, e.getLocalizedMessage());
      }

      public DownloadErrorReporter( @NonNull DownloadClickListener clickListener,  @NonNull IOException e,  @NonNull ProgressDialog dialog) {
        this.clickListener = clickListener;
        this.e = e;
        this.dialog = dialog;
      }
    }

    /**
     * Turns download progress callbacks into dialog percentages.
     */
    public static final class ProgressUpdater extends Lambda<Unit> implements Function1<Float, Unit> {

      public final ProgressDialog progressDialog;

      public ProgressUpdater( @NonNull ProgressDialog progressDialog) {
        super(1);
        this.progressDialog = progressDialog;
      }

      @Override
      public Unit invoke(Float value) {
        ProgressDialog dialog = this.progressDialog;
        float downloadProgress = value;
        // Multiplies by 100 and truncates toward zero, e.g. 0.457 becomes 45.
        int progress = (int)(downloadProgress * (float)100);
        dialog.setProgress(progress);

        return Unit.INSTANCE;
      }
    }

  // Deletes the local database file and shows the download error to the user.
  public static final void showDownloadError(OnboardingFragment fragment, final String string) {
    // The deleted file has a fixed name that does not depend on agencyName, and the delete result
    // is not checked.
    String file = MyApplication.getInstance().getFilesDir().toString()+"/gtfs_lublin.db";
    new File(file).delete();
    // Built on the fragment's activity with a Material alert theme; the positive button uses the
    // shared DismissClickListener instance.
    new AlertDialog.Builder( fragment.getActivity(), android.R.style.Theme_Material_Dialog_Alert)
            .setMessage(string)
            .setTitle(R.string.database_download_error_title)
            .setPositiveButton("Ok", DismissClickListener.INSTANCE)
            .show();
  }

  public static final int DEFAULT_VALUE    = 0;
}
