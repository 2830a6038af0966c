/*
 * Hosts the main screen: a single content frame whose fragment the options menu swaps, and a
 * custom toolbar title kept in step through back-stack changes. Start-up launches the data loads
 * before placing the first fragment. On a fresh start without a timetable file, it opens
 * onboarding on top.
 */
package it.briderix.busuniversal

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.ui.AgeResponseHandler
import app.ui.AgenciesFragment
import app.ui.BusStopFragment
import app.ui.ManageFragment
import app.ui.MapFragment
import app.ui.RouteFetcher
import app.ui.TripPlannerFragment
import app.ui.data.ConfigCache
import app.ui.data.GtfsDatabase
import com.github.kittinunf.fuel.Fuel

/**
 * The launcher: toolbar, the content frame flContent, the manage tooltip and an options menu
 * opening the top-level screens. At start it reads the remote database metadata, the remote
 * config and the schedules service's age number.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toolbar's own title is hidden because toolbar_title_text_view stands in for it.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Manage names itself in the title; every other screen shows the app's name. The view is
        // kept, as the planner's expanded search takes it out of the toolbar.
        val title = findViewById<TextView>(R.id.toolbar_title_text_view)!!
        // Runs after every push or pop, so the title follows whichever fragment is now in
        // flContent.
        supportFragmentManager.addOnBackStackChangedListener {
            title.setText(if (supportFragmentManager.findFragmentById(R.id.flContent) is ManageFragment) R.string.manage_title else R.string.app_name)
        }

        val database = GtfsDatabase.get(applicationContext)
        database.syncFromFirebase()
        ConfigCache.holder.get(applicationContext)
        // The age request is asynchronous; AgeResponseHandler receives the config.sava preferences
        // along with the response.
        Fuel.get("${RouteFetcher.schedulesUrl()}/GetAge").responseString(AgeResponseHandler(getSharedPreferences("config.sava", MODE_PRIVATE)))

        // A null bundle means a fresh start. After recreation the FragmentManager restores
        // flContent itself, and replacing it again would discard the restored screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.flContent, BusStopFragment.newInstance(false)).commit()
            // Without a timetable the first steps come first.
            if (!database.hasDatabaseFile()) startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unknown items return through super from inside the when, so only known ones reach the
        // transaction.
        val fragment: Fragment = when (item.itemId) {
            R.id.menu_nearby -> BusStopFragment.newInstance(false)
            R.id.menu_favorites -> BusStopFragment.newInstance(true)
            R.id.menu_agencies -> AgenciesFragment()
            R.id.menu_map -> MapFragment()
            R.id.menu_planner -> TripPlannerFragment()
            R.id.menu_manage -> ManageFragment()
            else -> return super.onOptionsItemSelected(item)
        }
        // addToBackStack lets Back return to the previous screen, and the change fires the title
        // listener above.
        supportFragmentManager.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit()
        return true
    }
}
