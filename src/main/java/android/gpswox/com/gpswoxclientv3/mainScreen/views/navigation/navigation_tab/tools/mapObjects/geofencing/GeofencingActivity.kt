/*
 * Lists the user's geofences and opens the add/edit sheet, which shares this activity's
 * GeofencingSharedViewModel. The list is rebuilt whenever the view model publishes geofences. A
 * save or delete in the sheet makes the view model fetch them again, so the list refreshes itself.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing

import android.gpswox.com.gpswoxclientv3.R
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** The user's geofences by name; a tap opens one in the add/edit sheet, the add button a new one. */
class GeofencingActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so fragments that ask the activity for it get the same instance.
     */
    private val sharedViewModel: GeofencingSharedViewModel by lazy {
        ViewModelProviders.of(this).get(GeofencingSharedViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geofencing)

        val list = findViewById<ListView>(R.id.lvGeofences)
        sharedViewModel.observeGeofences().observe(this, Observer { geofences ->
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, geofences.map { it.name })
            // The listener is set again with each new list, so a position always indexes the list
            // the adapter shows.
            list.setOnItemClickListener { _, _, position, _ ->
                sharedViewModel.setSelectedGeofence(geofences[position])
                openSheet()
            }
        })
        sharedViewModel.observeGlobalActivityError().observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })

        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener { openSheet() }
        findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener { finish() }

        sharedViewModel.fetchGeofences()
    }

    private fun openSheet() {
        GeofencingAddEditFragment.newInstance().show(supportFragmentManager, "geofencing_add_edit")
    }
}
