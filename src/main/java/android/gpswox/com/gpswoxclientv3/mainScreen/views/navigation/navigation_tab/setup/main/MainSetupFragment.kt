/*
 * Drives a settings screen where the user picks units of distance, capacity and altitude, the week
 * start day, the timezone and the app language, and opens a daylight-saving dialog. onCreateView
 * inflates the layout and wires the language button, then onActivityCreated subscribes to lists
 * published by an activity-scoped SetupSharedViewModel. Each non-empty list is reordered so the
 * saved entry comes first, that entry is applied, and its card opens a chooser whose pick goes
 * through setUnits. setUnits shows the title and writes the id back into
 * sharedViewModel.setupSaveObject. A new language is passed to the application instance, and the
 * app is relaunched once the sheet closes.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.main

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.MainApplication
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.main.dst.DstDialog
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.DSTData
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.Timezone
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.UnitsOfAltitude
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.UnitsOfCapacity
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.UnitsOfDistance
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.WeekStartDay
import android.gpswox.com.gpswoxclientv3.utils.adapters.LanguageSelectAdapter
import android.gpswox.com.gpswoxclientv3.utils.custom_props.BottomSheetListView
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.alexandroid.shpref.ShPref
import org.jetbrains.anko.selector

class MainSetupFragment : Fragment() {
    companion object {
        fun newInstance() = MainSetupFragment()
        /**
         * Built once, when the companion is first used, and shared by every instance of the
         * fragment; the language picker reports the chosen language to it.
         */
        val mInstance = MainApplication().mMainApplicationInstance()
    }

    private val viewModel by lazy {
        ViewModelProviders.of(this)
            .get(MainSetupViewModel::class.java)
    }

    /**
     * Scoped to the host activity, so ids written into setupSaveObject here are seen by any other
     * code that gets SetupSharedViewModel from the same activity. activity!! throws if the
     * fragment is detached; the first access is in setObservers, after onActivityCreated.
     */
    private val sharedViewModel by lazy {
        ViewModelProviders.of(activity!!)
            .get(SetupSharedViewModel::class.java)
    }

    /**
     * Kept because getView() returns null until onCreateView returns, and prepareLanguageSelection
     * runs before that.
     */
    lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.main_setup_fragment, container, false)
        prepareLanguageSelection()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // viewLifecycleOwner exists only after onCreateView. The observers are removed when the
        // view is destroyed, so a recreated view registers a fresh set instead of piling up
        // duplicates.
        setObservers()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachClickToCopyText()
    }

    private fun setObservers() {
        sharedViewModel.observeUnitsOfDistanceData().observe(viewLifecycleOwner, Observer {
            // Null or empty lists are skipped because each prepare method reads element 0, which
            // would throw on an empty list.
            if (it != null && it.isNotEmpty())
                prepareUnitsOfDistanceSelection(it)
        })

        sharedViewModel.observeUnitsOfCapacityData().observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty())
                prepareUnitsOfCapacitySelection(it)
        })

        sharedViewModel.observeUnitsOfAltitudeData().observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty())
                prepareUnitsOfAltitudeSelection(it)
        })

        sharedViewModel.observeWeekStartDayData().observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty())
                prepareWeekStartDaySelection(it)
        })

        sharedViewModel.observeTimezoneData().observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty())
                prepareTimezonesSelection(it)
        })


        sharedViewModel.observeDstData().observe(viewLifecycleOwner, Observer {
            // The check is on dstTypes, but the data itself is not handed on: prepareDstData only
            // binds the button, and the dialog is created with no arguments.
            if (it != null && it.dstTypes.isNotEmpty())
                prepareDstData(it)
        })
    }

    private fun prepareDstData(dstData: DSTData) {
        // view!! is safe here only because the observer is tied to the view lifecycle, so the view
        // exists whenever it fires.
        view!!.findViewById<CardView>(R.id.cvBtnDaylightSavingTime)
            .setOnClickListener {
                // The fragment manager may be gone, in which case nothing is shown
                DstDialog.newInstance().show(fragmentManager?.beginTransaction() ?: return@setOnClickListener, "dstDialog")
            }
    }


    private fun prepareTimezonesSelection(timezonesList: MutableList<Timezone>) {
        // A stored timezone_id of 0 means nothing is saved yet; the list then keeps the server
        // order.
        val timezoneId = sharedViewModel.setupSaveObject.timezone_id

        // The saved entry is moved to the front and shown as current
        if (timezoneId != 0 && timezonesList.size > 1)
            // The sort key is a Boolean, and false sorts before true. sortBy is stable, so only
            // the match moves to the front. For example, ids [3, 7, 9] with a saved 7 give keys
            // [true, false, true], and the list becomes [7, 3, 9]. If nothing matches, the order
            // does not change.
            timezonesList.sortBy { it.id != timezoneId }

        // setUnits writes back to setupSaveObject. If the saved id was not in the list, the first
        // entry replaces it.
        setUnits(timezonesList[0])
        // Titles are mapped after sorting, so a chooser index points to the same entry in
        // timezonesList. If the observer fires again, both the list and the click listener are
        // rebuilt together.
        val timezoneStringsList = timezonesList.map { timezone -> timezone.title }

        view!!.findViewById<CardView>(R.id.cvBtnTimezone).setOnClickListener {
            requireActivity().selector(
                getString(R.string.timezone),
                timezoneStringsList
            ) { _, index ->
                setUnits(timezonesList[index])
            }
        }
    }

    private fun prepareWeekStartDaySelection(weekStartDayList: MutableList<WeekStartDay>) {
        val weekDay = sharedViewModel.setupSaveObject.week_start_day

        // Uses the same ordering as the timezones: a week_start_day of 0 counts as unsaved, and
        // the matching id moves to the front.
        if (weekDay != 0 && weekStartDayList.size > 1)
            weekStartDayList.sortBy { it.id != weekDay }

        setUnits(weekStartDayList[0])
        val weekStartDayListStrings = weekStartDayList.map { item -> item.title }

        view!!.findViewById<CardView>(R.id.cvBtnWeekdaysStartDay).setOnClickListener {
            requireActivity().selector(
                getString(R.string.weekdays),
                weekStartDayListStrings
            ) { _, index ->
                setUnits(weekStartDayList[index])
            }
        }
    }

    private fun prepareUnitsOfDistanceSelection(unitsOfDistanceList: MutableList<UnitsOfDistance>) {
        val unitsDistanceId = sharedViewModel.setupSaveObject.unit_of_distance

        // Distance ids are strings, so an empty string stands for unsaved here instead of 0.
        if (unitsDistanceId != "" && unitsOfDistanceList.size > 1)
            unitsOfDistanceList.sortBy { it.id != unitsDistanceId }

        setUnits(unitsOfDistanceList[0])
        val unitsOfDistanceListStrings = unitsOfDistanceList.map { dist -> dist.title }

        view!!.findViewById<CardView>(R.id.cvBtnUnitsOfDistance).setOnClickListener {
            requireActivity().selector(
                getString(R.string.units_of_distance),
                unitsOfDistanceListStrings
            ) { _, index ->
                setUnits(unitsOfDistanceList[index])
            }
        }
    }

    private fun prepareUnitsOfCapacitySelection(listFuelUnits: MutableList<UnitsOfCapacity>) {
        val capacity = sharedViewModel.setupSaveObject.unit_of_capacity

        // Uses the same ordering for capacity: an empty saved id leaves the list unsorted, and the
        // first entry is applied.
        if (capacity != "" && listFuelUnits.size > 1)
            listFuelUnits.sortBy { it.id != capacity }

        setUnits(listFuelUnits[0])
        val fuelUnitsListStrings = listFuelUnits.map { fuelUnit -> fuelUnit.title }

        view!!.findViewById<CardView>(R.id.cvBtnUnitsOfCapacity).setOnClickListener {
            requireActivity().selector(
                getString(R.string.units_of_capacity),
                fuelUnitsListStrings
            ) { _, index ->
                setUnits(listFuelUnits[index])
            }
        }
    }

    private fun prepareUnitsOfAltitudeSelection(heightTypes: MutableList<UnitsOfAltitude>) {
        val heightUnitId = sharedViewModel.setupSaveObject.unit_of_altitude

        // Uses the same ordering for altitude: the saved id moves to the front only when it is
        // non-empty and there are at least two entries.
        if (heightUnitId != "" && heightTypes.size > 1)
            heightTypes.sortBy { it.id != heightUnitId }

        setUnits(heightTypes[0])
        val heightTypesListStrings = heightTypes.map { heightType -> heightType.title }

        view!!.findViewById<CardView>(R.id.cvBtnUnitsOfAltitude).setOnClickListener {
            requireActivity().selector(
                getString(R.string.units_of_altitude),
                heightTypesListStrings
            ) { _, index ->
                setUnits(heightTypes[index])
            }
        }
    }


    /**
     * Dispatches on the runtime type, and any type not listed is ignored without error. It is
     * called both for the initial entry and for chooser picks. It needs the view to exist because
     * of view!!.
     */
    fun setUnits(unit: Any) {
        when (unit) {
            is UnitsOfDistance -> {
                Log.i("fdsfsdf", unit.value.toString())
                // Only distance is also written to ShPref. Other code reading
                // "speed_unit_selected" therefore sees the change at once, while the other choices
                // live only in setupSaveObject.
                ShPref.put("speed_unit_selected", unit.value)
                view!!.findViewById<TextView>(R.id.tvUnitsOfDistanceValue).text = unit.title
                sharedViewModel.setupSaveObject.unit_of_distance = unit.id
            }
            is UnitsOfAltitude -> {
                view!!.findViewById<TextView>(R.id.tvUnitsOfAltitudeValue).text = unit.title
                sharedViewModel.setupSaveObject.unit_of_altitude = unit.id
            }
            is UnitsOfCapacity -> {
                view!!.findViewById<TextView>(R.id.tvUnitsOfCapacityValue).text = unit.title
                sharedViewModel.setupSaveObject.unit_of_capacity = unit.id
            }
            is WeekStartDay -> {
                view!!.findViewById<TextView>(R.id.tvWeekdaysValue).text =
                    unit.title
                sharedViewModel.setupSaveObject.week_start_day = unit.id
            }
            is Timezone -> {
                view!!.findViewById<TextView>(R.id.tvTimezoneValue).text = unit.title
                sharedViewModel.setupSaveObject.timezone_id = unit.id
            }
        }
    }


    private fun prepareLanguageSelection() {
        rootView.findViewById<CardView>(R.id.cvBtnLanguage).setOnClickListener {
            // The list is rebuilt on each click, so isSelected reflects the language in effect
            // when the sheet opens.
            val langList = OthersHelpers.getLanguagesList(context!!)
            val dialog = BottomSheetDialog(context!!)
            val sheetView =
                this.layoutInflater.inflate(R.layout.dialog_languages_select, null)

            val adapter = LanguageSelectAdapter(this.layoutInflater, langList)
            // The same list instance backs both the adapter and the click handler, so pos indexes
            // the row that was tapped.
            sheetView.findViewById<BottomSheetListView>(R.id.lvLanguage).adapter = adapter
            dialog.setContentView(sheetView)

            sheetView.findViewById<BottomSheetListView>(R.id.lvLanguage)
                .setOnItemClickListener { _, _, pos, _ ->
                    if (langList[pos].isSelected)
                        return@setOnItemClickListener
                    mInstance.onLanguageChanged(langList[pos])
                    // The listener is attached only after a real change and before dismiss().
                    // Closing the sheet without picking therefore does not relaunch, and a pick
                    // relaunches only after the sheet has closed.
                    dialog.setOnDismissListener {
                        recreateApp()
                    }
                    dialog.dismiss()
                }
            dialog.show()
        }
    }

    private fun attachClickToCopyText() {
    }

    private fun recreateApp() {
        // This is the package's launcher intent, resolved through the package manager. It is null
        // if the package has no launcher activity or the fragment has no context.
        val intent =
            context?.packageManager?.getLaunchIntentForPackage(requireContext().packageName)
        // CLEAR_TOP clears any activities above an existing instance of the launch activity in the
        // task, so the screen is rebuilt under the new language.
        intent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (intent != null) {
            startActivity(intent)
        } else {
            // Without a launch intent nothing restarts; the new language only tells the user it
            // applies after a manual restart.
            Toast.makeText(
                requireActivity(),
                "Application language will be changed after full application restart",
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }
}
