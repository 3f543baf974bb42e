/*
 * Connects the bottom navigation to the history nav host, shows each error message as a toast, and
 * passes the period from the intent to the activity-scoped view model. The screens that read the
 * loaded data get it from that view model.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity.DeviceHistoryData
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

/** A device's history for the period in the "data" extra: timeline, map and message log. */
class HistoryDetailsActivity : BaseActivity() {

    /**
     * The view model is scoped to the activity, so fragments that ask the activity for it get this
     * same instance.
     */
    private val sharedViewModel: HistoryDetailsViewModel by lazy {
        ViewModelProviders.of(this).get(HistoryDetailsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_details)

        val navHost = supportFragmentManager.findFragmentById(R.id.historyNavHost) as NavHostFragment
        findViewById<BottomNavigationView>(R.id.bnHistory).setupWithNavController(navHost.navController)

        sharedViewModel.observeErrorMessage().observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
        // The "data" extra holds the period as JSON. start ignores repeat calls, so a recreated
        // activity does not load everything again.
        sharedViewModel.start(Gson().fromJson(intent.getStringExtra("data"), DeviceHistoryData::class.java))
    }
}
