/*
 * Lets the user choose the colors of a device's arrow for four states (moving, stopped, engine
 * idle, offline) and then save them. The activity-scoped IconSelectViewModel holds the shared
 * state: it supplies the list of colors and the arrow colors already set, and it receives each
 * choice. onCreateView inflates the layout, and onActivityCreated attaches two observers. One
 * fills in the button labels, and the other wires each button to a selector dialog. A choice is
 * stored in the view model and shown on its button at once, and the save button asks the view
 * model to persist all four choices.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.views

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.viewmodels.IconSelectViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import org.jetbrains.anko.selector

class ArrowFragment : Fragment() {

    private lateinit var rootView: View
    /**
     * Taken from the host activity, so it is the same instance that other fragments of that
     * activity use; it must not be read before the fragment is attached, because activity!! would
     * throw.
     */
    internal val viewModel: IconSelectViewModel by lazy {
        ViewModelProviders.of(activity!!).get(IconSelectViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_arrow, container, false)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The buttons get click listeners only once a color list is emitted, so until then tapping
        // them does nothing; a later emission sets new listeners that replace the earlier ones.
        viewModel.arrowColorsList.observe(viewLifecycleOwner, Observer(::setListeners))
        // Fills the button labels from the colors already in use.
        viewModel.observeArrowInfoFromIntent().observe(viewLifecycleOwner, Observer {
            updateButtonsText(it)
        })


    }

    /**
     * A null model leaves the labels untouched; otherwise each label is its state prefix plus the
     * capitalized color, so "red" for moving becomes "(Moving) Red".
     */
    private fun updateButtonsText(arrowsColorsModel: ArrowsColorsModel?) {
        arrowsColorsModel?.let { model ->
            view!!.findViewById<Button>(R.id.btnColorMoving).text =
                "(Moving) ${model.icon_moving.capitalize()}"
            view!!.findViewById<Button>(R.id.btnColorStopped).text =
                "(Stopped) ${model.icon_stopped.capitalize()}"
            view!!.findViewById<Button>(R.id.btnColorEngineIdle).text =
                "(Engine Idle) ${model.icon_engine.capitalize()}"
            view!!.findViewById<Button>(R.id.btnColorOffline).text =
                "(Offline) ${model.icon_offline.capitalize()}"
        }
    }


    private fun setListeners(colorsList: List<String>) {
        colorsList.onEach {
            it.capitalize()
        }
        view!!.findViewById<Button>(R.id.btnColorMoving).setOnClickListener {
            // The dialog reports the tapped position i, which indexes the same list that was
            // shown; for example, the entry "Green" sends "green" to the view model and sets the
            // label to "(Moving) Green".
            requireActivity().selector(
                "Moving Color",
                colorsList
            ) { dialogInterface, i ->
                viewModel.setDeviceMovingColor(colorsList[i].toLowerCase())
                view!!.findViewById<Button>(R.id.btnColorMoving).text =
                    "(Moving) ${colorsList[i]}"
            }
        }

        view!!.findViewById<Button>(R.id.btnColorStopped).setOnClickListener {
            requireActivity().selector(
                "Stopped Color",
                colorsList
            ) { dialogInterface, i ->
                viewModel.setDeviceStoppedColor(colorsList[i].toLowerCase())
                view!!.findViewById<Button>(R.id.btnColorStopped).text =
                    "(Stopped) ${colorsList[i]}"
            }
        }

        view!!.findViewById<Button>(R.id.btnColorEngineIdle).setOnClickListener {
            requireActivity().selector(
                "Engine idle Color",
                colorsList
            ) { dialogInterface, i ->
                viewModel.setDeviceEngineIdleColor(colorsList[i].toLowerCase())
                view!!.findViewById<Button>(R.id.btnColorEngineIdle).text =
                    "(Engine Idle) ${colorsList[i]}"
            }
        }

        view!!.findViewById<Button>(R.id.btnColorOffline).setOnClickListener {
            requireActivity().selector(
                "Offline Color",
                colorsList
            ) { dialogInterface, i ->
                viewModel.setDeviceOfflineColor(colorsList[i].toLowerCase())
                view!!.findViewById<Button>(R.id.btnColorOffline).text =
                    "(Offline) ${colorsList[i]}"
            }
        }

        // Only asks the view model to save; the color choices were already pushed to it one by one
        // as they were made.
        view!!.findViewById<Button>(R.id.btnSaveArrowColorSelect).setOnClickListener {
            viewModel.saveArrowsSelections()
        }
    }


}
