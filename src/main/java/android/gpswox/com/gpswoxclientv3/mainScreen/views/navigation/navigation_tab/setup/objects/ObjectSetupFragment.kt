/*
 * Shows the object setup screen and opens a detail dialog for whichever of its three cards is
 * tapped. onCreateView inflates the layout and keeps it in rootView, and onActivityCreated then
 * gets the view model and wires the card listeners, which need rootView to exist already. Each
 * listener passes a fixed type code (1, 2 or 3) to openFragmentDialog, which hands it to
 * DetailedSetupListFragmentDialog.newInstance and shows the result.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.objects

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.DetailedSetupListFragmentDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders

class ObjectSetupFragment : Fragment() {
    companion object {
        fun newInstance(): ObjectSetupFragment {
            return ObjectSetupFragment()
        }
    }

    /**
     * Set in onCreateView; because it is lateinit, reading it before then throws.
     */
    private lateinit var rootView: View
    private lateinit var viewModel: ObjectSetupViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.object_setup_fragment, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment through ViewModelProviders.
        viewModel = ViewModelProviders.of(this).get(ObjectSetupViewModel::class.java)
        setListeners()
    }

    private fun setListeners() {
    //Setup the click listeners for all the buttons "openFragmentDialog" method which takes param based on the type
        rootView.findViewById<CardView>(R.id.cvBtnObjectsGroups).setOnClickListener {
            openFragmentDialog(1)
        }
        rootView.findViewById<CardView>(R.id.cvBtnDrivers).setOnClickListener {
            openFragmentDialog(2)
        }
        rootView.findViewById<CardView>(R.id.cvBtnEvents).setOnClickListener {
            openFragmentDialog(3)
        }
    }

    //Opens the DetailedSetupListFragment Dialog to show the data in detail based on type of the Item
    private fun openFragmentDialog(type: Int) {
        val detailScreen = DetailedSetupListFragmentDialog.newInstance(type)
        // fragmentManager is null when the fragment is not attached, and then the tap shows
        // nothing instead of failing.
        val fragmentTransaction: FragmentTransaction? = fragmentManager?.beginTransaction()
        if (fragmentTransaction != null) {
            detailScreen.show(fragmentTransaction, "detailedScreen")
        }
    }

}
