/*
 * Click listeners for the Manage screen's rows. Generic rows and the trip row report an int code
 * to a listener the adapter passes in. The trip cancel button ends the trip itself, and the
 * database row runs a download. That download chains three stages: the storage download with
 * progress, an unzip on a new thread, and a main-looper post that drops the old database handle
 * and rebinds the row. Every failure goes through one fail lambda on the main thread.
 */
package app.ui

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.data.ActiveTrip
import app.ui.data.GtfsDatabase
import app.util.unzip
import it.briderix.busuniversal.MyApplication
import it.turutu.buslublin.R
import java.io.IOException

/** A generic Manage row: reports its code (ManageFragment's `when`, 2..6) to the adapter's listener. */
class ManageItemClickListener(val code: Int, val index: Int, val listener: (Int) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        listener(code)
    }
}

/** The trip row: reports code 1 to the adapter's listener. */
class TripRowClickListener(val listener: (Int) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        listener(1)
    }
}

/** The trip row's cancel button: ends the active trip and rebinds the row. */
class TripCancelListener(val holder: ManageAdapter.TripViewHolder, val activeTrip: ActiveTrip) : View.OnClickListener {
    override fun onClick(v: View) {
        activeTrip.cancelAnnounce()
        // Redraws the row at its current position so it shows the cancelled trip. A holder no
        // longer attached has a null bindingAdapter and skips the redraw.
        holder.bindingAdapter?.notifyItemChanged(holder.bindingAdapterPosition)
    }
}

/**
 * The database row's download button, as the onboarding download: the archive gs://…/<agency name> into filesDir
 * with the row's progress bar, unzipped to gtfs_lublin.db, the metadata saved, then the row rebinds. A failure
 * goes to DatabaseViewHolder.showDownloadError (no database file stays).
 */
class DatabaseDownloadListener(
    val holder: ManageAdapter.DatabaseViewHolder, val database: GtfsDatabase, val resources: Resources
) : View.OnClickListener {
    override fun onClick(v: View) {
        val row = holder.itemView
        val progressBar = row.findViewById<ProgressBar>(R.id.manageDatabaseProgressBar)!!
        row.findViewById<TextView>(R.id.manageDatabaseStatusTextView)!!.text =
            resources.getString(R.string.manage_database_downloading)
        // The button stays disabled for the whole run, so a second tap can't start a parallel
        // download. fail turns it back on.
        v.isEnabled = false
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        val main = Handler(Looper.getMainLooper())
        val fail = { message: String? ->
            main.post {
                v.isEnabled = true
                ManageAdapter.DatabaseViewHolder.showDownloadError(holder, message ?: resources.getString(R.string.database_download_error))
            }
            Unit
        }
        val dir = MyApplication.getInstance().filesDir.toString()
        val url = "gs://transit-data.example/" + database.agencyName
        // Progress arrives as a fraction: 0.42 becomes 42 on the bar. The update is posted because
        // unzip calls this lambda from its worker thread.
        val showProgress = { p: Float -> main.post { progressBar.progress = (p * 100).toInt() }; Unit }
        try {
            StorageDownloader().downloadFile(url, dir, database.agencyName, showProgress) { success ->
                if (!success) fail(null) else Thread {
                    // Unzipping runs on its own thread. An IOException from it reaches fail and
                    // re-enables the button.
                    try {
                        unzip("$dir/${database.agencyName}", url, "$dir/", showProgress) {
                            database.saveMetadata()
                            main.post {
                                // Closing and clearing the old handle makes the next query open
                                // the freshly unzipped file. The row is then rebound at its
                                // current position.
                                database.database?.close()
                                database.database = null
                                holder.bindingAdapter?.notifyItemChanged(holder.bindingAdapterPosition)
                            }
                        }
                    } catch (e: IOException) {
                        fail(e.localizedMessage)
                    }
                }.start()
                Unit
            }
        } catch (e: IOException) {
            fail(e.localizedMessage)
        }
    }
}
