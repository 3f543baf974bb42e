/*
 * Shows the ruler tool's distance text and a delete button on top of the map. It reads from and
 * writes to the activity-scoped shared view model. Observers and listeners are attached in
 * onActivityCreated, after both the view and the activity exist.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapUtilities

import android.gpswox.com.gpswoxclientv3.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton

class RulerFragment : Fragment() {
    private lateinit var rootView: View
    private val sharedViewModel: MapUtilitiesSharedViewModel by lazy {
        // activity!! throws if the fragment is detached. The first read comes from setObservers,
        // after the activity exists.
        ViewModelProviders.of(activity!!).get(MapUtilitiesSharedViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_ruler, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
        setListeners()
    }

    private fun setListeners() {
        rootView.findViewById<FloatingActionButton>(R.id.fabDelete).setOnClickListener {
            // Only asks the view model to clear; this fragment keeps no marker list itself.
            sharedViewModel.clearMarkers()
        }
    }

    private fun setObservers() {
        // viewLifecycleOwner ends this observer when the fragment's view is destroyed.
        sharedViewModel.observeDistance().observe(viewLifecycleOwner, Observer {
            // A non-null value is shown through its toString after "Distance: ", and null switches
            // to the prompt below.
            var txtDistance = "Distance: $it"
            if (it == null) {
                txtDistance = "Select at least 2 points"
            }
            rootView.findViewById<TextView>(R.id.tvDistance).text = txtDistance
        })
    }
}
