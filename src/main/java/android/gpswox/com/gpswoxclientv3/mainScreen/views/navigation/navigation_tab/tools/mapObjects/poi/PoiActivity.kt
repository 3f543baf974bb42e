/*
 * Lists the user's POIs and opens a bottom-sheet editor to add or edit one. The activity and
 * PoiAddEditFragment share one PoisSharedViewModel scoped to this activity, so picking a row only
 * has to set selectedPoi before the editor opens. onCreate wires the buttons, builds the list and
 * registers observers before it calls fetchUserPois, so the loader is hidden by whichever reply
 * comes first: a list or the "empty" message.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.utils.adapters.PoisAdapter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_poi.*

class PoiActivity : AppCompatActivity() {

    // Lazy, so the lookup runs on first use inside onCreate; it is keyed to this activity, and the
    // fragment's lookup with its host activity returns this same instance.
    private val sharedViewModel: PoisSharedViewModel by lazy {
        ViewModelProviders.of(this).get(PoisSharedViewModel::class.java)
    }

    private lateinit var adapter: PoisAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi)

        setNavigation()
        prepareRv()
        setObservers()
        initCalls()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initCalls() {
        sharedViewModel.fetchUserPois()
    }

    private fun setNavigation() {
        fabExit.setOnClickListener {
            finish()
        }

        fabAdd.setOnClickListener {
            openDetailDialog()
        }
    }

    private fun prepareRv() {
        // The first lambda is the edit path: it stores the POI it receives as selectedPoi, which
        // the editor observes to fill its fields. The second lambda passes its POI to
        // changeActiveStatus.
        adapter = PoisAdapter({
            sharedViewModel.selectedPoi = it
            openDetailDialog()
        },{
            sharedViewModel.changeActiveStatus(it)
        })

        rvPois.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvPois.adapter = adapter
    }

    private fun setObservers() {

        // Only "empty" hides the loader here; any other message becomes a short toast and leaves
        // the loader as it is.
        sharedViewModel.observeGlobalErrorMessage().observe(this, Observer {
            // "empty" signals that the user has no POIs yet
            if (it == "empty") {
                pbLoader.visibility = View.GONE
                tvNoPois.visibility = View.VISIBLE
            } else {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        })

        // Each new list hides the loader and is diffed into the adapter by submitList.
        sharedViewModel.observeUserPoisList().observe(this, Observer {
            pbLoader.visibility = View.GONE
            adapter.submitList(it)
        })
    }

    private fun openDetailDialog() {
        // A new fragment is created on each call. It opens in edit mode only if selectedPoi was
        // set first. fabAdd leaves selectedPoi unchanged, and onDismiss of the previous sheet set
        // it to null.
        val fragment = PoiAddEditFragment.newInstance()
        fragment.show(supportFragmentManager, "map_type_dialog_fragment")
    }

}
