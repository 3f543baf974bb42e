/*
 * Drives a form for creating or editing a service entry, sharing its state with other screens
 * through a view model scoped to the host activity. When the activity is created, the fragment
 * asks the view model for creation data, registers its observers, fills the fields if existing
 * data is present, and wires a date picker for the last-service date. Each signal from the view
 * model's validator runs the checks. A passing form is packed into a SaveServiceObject and handed
 * to the view model, and a failing one is reported through setGlobalError. On stop, the current
 * field values are stored in the view model as Data.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.fragments

import android.app.DatePickerDialog
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setGone
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServicesAddEditViewModel
import android.gpswox.com.gpswoxclientv3.models.services.Data
import android.gpswox.com.gpswoxclientv3.models.services.ExpirationByItem
import android.gpswox.com.gpswoxclientv3.models.services.SaveServiceObject
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_add_edit.*
import org.jetbrains.anko.selector

class AddEditServiceFragment : Fragment() {

    companion object {
        /**
         * Sentinel that the validation observer's when-expression yields when every check passes;
         * any other result is an error message.
         */
        const val STATUS_OK = "ok"
    }

    /**
     * Scoped to the activity, so every fragment in that activity gets the same instance;
     * activity!! throws if this is first read while the fragment is detached.
     */
    private val sharedViewModel: ServicesAddEditViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ServicesAddEditViewModel::class.java)
    }

    /**
     * Holds the unit's value key, such as "engine_hours", not its display title; validation
     * rejects it while blank.
     */
    internal var unitsOfExpirationByValue = ""
    var lastServiceIsDays = true
    /**
     * Starts as "0", so the blank check in validation passes for a new service until the date
     * picker or the edit-mode text watcher replaces it.
     */
    var lastServiceString = "0"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_edit, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        sharedViewModel.getServiceCreationData()
        setObservers()
        // Fills an edited service's fields, including the unit label that the creation-data
        // observer later matches against.
        checkForChecklist()
        setListeners()

        cvBtnLastService.setOnClickListener {
            // The picker opens on today's date.
            val c = Calendar.getInstance()
            // monthOfYear is zero-based, as Calendar.set expects, so it passes straight through;
            // day 5 with monthOfYear 2 formats as "05-03-" followed by the year.
            val dpd = DatePickerDialog(requireContext(), { view, year, monthOfYear, dayOfMonth ->
                run {

                    val formatterDate =
                        SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                    val calendar = Calendar.getInstance()
                    calendar.set(year, monthOfYear, dayOfMonth)
                    val date: String = formatterDate.format(calendar.time)

                    // Writes the date to both the label and the edit text, so saveAndSend reads it
                    // from etLastService.
                    setLastService(date)

                    lastServiceString = date
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))

            dpd.show()
        }
    }

    /**
     * Snapshots the form whenever the fragment stops; blank numeric fields become 0, and other
     * text goes through toInt, which throws for anything that is not a whole Int.
     */
    override fun onStop() {
        super.onStop()
        val name = etServiceName.text.toString()
        val email = etEmail.text.toString()
        val description = etDescription.text.toString()
        val interval = if (etInterval.text.toString().isBlank()) 0
        else etInterval.text.toString().toInt()
        val lastService = etLastService.text.toString()
        val expirationBy = unitsOfExpirationByValue
        val triggerWhenLeft = if (etWhenLeftTriggerEvent.text.toString().isBlank()) 0
        else etWhenLeftTriggerEvent.text.toString().toInt()
        val renewAfterExp = cbRenewAfterExpiration.isChecked

        val saveDataObj = Data(
            name = name,
            email = email,
            description = description,
            interval = interval,
            lastService = lastService,
            expirationBy = expirationBy,
            triggerEventLeft = triggerWhenLeft,
            renewAfterExpiration = renewAfterExp
        )
        sharedViewModel.setDataBeforeNavigating(saveDataObj)
    }

    private fun setObservers() {
        // Checks run in order and the first failure wins; an empty email fails isEmailValid, so an
        // email is always required.
        sharedViewModel.observeValidator().observe(viewLifecycleOwner, {
            val validationResult =
                when {
                    !isEmailValid(etEmail.text.toString()) -> getString(R.string.invalidEmail)
                    etServiceName.text.toString().isBlank() -> getString(R.string.nameMustBeSet)
                    unitsOfExpirationByValue.isBlank() -> getString(R.string.expiration_by_must_be_set)
                    lastServiceString.isBlank() -> getString(R.string.last_service_not_filed)
                    etInterval.text.toString().isBlank() -> getString(R.string.interval_must_be_set)
                    etWhenLeftTriggerEvent.text.toString().isBlank() -> getString(R.string.triger_when_left)
                    // Reached only after both blank checks, so both fields have text here;
                    // interval 10 with trigger 15 fails, while equal values pass.
                    etInterval.text.toString().toInt() < etWhenLeftTriggerEvent.text.toString()
                        .toInt() -> getString(R.string.trigger_event_when_left_be_lesser)
                    else -> STATUS_OK
                }
            if (validationResult == STATUS_OK)
                saveAndSend()
            else
                sharedViewModel.setGlobalError(validationResult)
        })

        // Builds the three unit choices with titles from the response and fixed value keys.
        sharedViewModel.observeServiceCreationData().observe(viewLifecycleOwner, { response ->
            val unitsOfExpiration = ArrayList<ExpirationByItem>()
            unitsOfExpiration.add(ExpirationByItem(response.expirationBy.days, "days"))
            unitsOfExpiration.add(
                ExpirationByItem(
                    response.expirationBy.engineHours,
                    "engine_hours"
                )
            )
            unitsOfExpiration.add(ExpirationByItem(response.expirationBy.odometer, "odometer"))

            // Match the currently shown title, or else the unit the form holds (an edited service's
            // own), falling back to days
            unitsOfExpirationByValue = unitsOfExpiration
                .firstOrNull { it.title == tvUnitsOfExpirationByValue.text }
                ?.value ?: sharedViewModel.observeExistingData().value?.expirationBy?.ifBlank { null } ?: "days"

            // Re-assigned each time creation data arrives, so the selector always lists the latest
            // titles.
            cvBtnExpirationBy.setOnClickListener {
                val chooseExpByTitle = getString(R.string.expiration_by)
                val unitsOfExpirationTitles = unitsOfExpiration.map { it.title }
                requireActivity().selector(
                    chooseExpByTitle,
                    unitsOfExpirationTitles
                ) { _, position ->
                    unitsOfExpirationByValue = unitsOfExpiration[position].value
                    setExpirationBy(unitsOfExpiration[position].title)
                    showNeededLayout(unitsOfExpiration[position])
                }
            }

            tvCurrentOdometerValue.text = response.odometerValue
            tvCurrentEngineHoursValue.text = response.engineHoursValue
        })
    }

    /**
     * The "days" unit takes its last service as a picked date; every other unit takes it as typed
     * input.
     */
    internal fun showNeededLayout(expirationByItem: ExpirationByItem) {
        if (expirationByItem.value == "days") {
            lastServiceIsDays = true
            containerInputLastService.setGone()
            cvBtnLastService.setVisible()
        } else {
            lastServiceIsDays = false
            containerInputLastService.setVisible()
            cvBtnLastService.setGone()
        }
    }

    /**
     * The name check is repeated here so a direct call still refuses a blank name.
     */
    private fun saveAndSend() {
        if (etServiceName.text.toString().isBlank()) {
            sharedViewModel.setGlobalError(getString(R.string.nameMustBeSet))
            return
        }

        val name = etServiceName.text.toString()
        val email = etEmail.text.toString()
        val description = etDescription.text.toString()
        // The save object takes numbers as strings, so blank fields become "0" rather than 0.
        val interval =
            if (etInterval.text.toString().isBlank()) "0"
            else etInterval.text.toString()
        // Holds a dd-MM-yyyy date for the days unit and typed text for other units.
        val lastService =
            if (etLastService.text.toString().isBlank()) "0"
            else etLastService.text.toString()
        val expirationBy = unitsOfExpirationByValue
        val triggerWhenLeft =
            if (etWhenLeftTriggerEvent.text.toString().isBlank()) "0"
            else etWhenLeftTriggerEvent.text.toString()
        val renewAfterExpiration = cbRenewAfterExpiration.isChecked

        val saveServiceObject = SaveServiceObject(
            name = name,
            expirationBy = expirationBy,
            interval = interval,
            triggerEventLeft = triggerWhenLeft,
            lastService = lastService,
            renewAfterExpiration = if (renewAfterExpiration) 1 else 0,
            email = email,
            description = description
        )
        sharedViewModel.saveAndSend(saveServiceObject)
    }

    private fun checkForChecklist() {
        // Existing data in the shared view model means an existing service is being edited; null
        // means a new one.
        val existingData = sharedViewModel.observeExistingData().value
        if (existingData != null) {
            prepareExistingData(existingData)
        } else {
            prepareAsNew()
        }
    }

    private fun prepareAsNew() {

    }

    private fun prepareExistingData(data: Data) {
        setName(data.name)
        setExpirationBy(data.expirationBy)
        setInterval(data.interval)
        setLastService(data.lastService)
        setDescription(data.description)
        setTriggerWhenLeft(data.triggerEventLeft)
        setEmail(data.email)
        setRenewAfterExpires(data.renewAfterExpiration)

        // Added only in edit mode, it keeps lastServiceString in step with typed text, so clearing
        // the field makes validation report the last service as missing.
        etLastService.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                lastServiceString = s.toString()
            }

        })
    }

    private fun setRenewAfterExpires(renewAfterExpiration: Boolean) {
        cbRenewAfterExpiration.isChecked = renewAfterExpiration
    }

    private fun setEmail(email: String) {
        etEmail.setText(email)
    }

    private fun setTriggerWhenLeft(triggerEventLeft: Int) {
        etWhenLeftTriggerEvent.setText(triggerEventLeft.toString())
    }

    private fun setDescription(description: String) {
        etDescription.setText(description)
    }

    private fun setLastService(lastService: String) {
        tvLastService.text = lastService
        etLastService.setText(lastService)
    }

    private fun setInterval(interval: Int) {
        etInterval.setText(interval.toString())
    }

    /**
     * Called with a stored value key and with selector titles; the label is capitalized, so "days"
     * shows as "Days", which the creation-data observer compares against the titles.
     */
    internal fun setExpirationBy(expirationBy: String) {
        if (expirationBy == "days") {
            cvBtnLastService.setVisible()
            containerInputLastService.setGone()
        } else {
            cvBtnLastService.setGone()
            containerInputLastService.setVisible()
        }
        tvUnitsOfExpirationByValue.text = expirationBy.capitalize()
    }

    private fun setName(name: String) {
        etServiceName.setText(name)
    }

    private fun setListeners() {

    }
}

/**
 * Uses the Android platform's email pattern; the whole string must match.
 */
fun isEmailValid(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
