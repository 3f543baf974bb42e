/*
 * Shows a full-screen dialog where the user picks an SMS gateway request method and fills in that
 * method's settings, writing every choice into setupSaveObject on the activity-scoped
 * SetupSharedViewModel. When the observed SmsGatewayData arrives, one radio button is added per
 * request method. Picking a method clears the dynamic container, inflates that method's form and
 * rebinds the save button. The save handler copies the form fields into setupSaveObject and then
 * calls saveSelectedType, which records the method id and dismisses. Forms are prefilled from
 * setupSaveObject first and fall back to the server-supplied smsGatewayParams.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.sms.sms_gateway

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.RequestMethodSelect
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.SmsGatewayData
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.selector

class SmsGatewayFragmentDialog : DialogFragment() {

    /**
     * Set in onCreateView, and every helper looks up views through it, so no helper may run before
     * the view is inflated.
     */
    private lateinit var rootView: View
    /**
     * Scoped to the host activity, so this dialog and the other setup screens share one
     * setupSaveObject. Because it is lazy, activity!! is only evaluated on first use, which is in
     * onActivityCreated, while the fragment is attached.
     */
    private val sharedViewModel: SetupSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SetupSharedViewModel::class.java)
    }

    companion object {
        /**
         * Takes no arguments because the dialog reads all of its data from the shared view model.
         */
        fun newInstance(): SmsGatewayFragmentDialog {
            return SmsGatewayFragmentDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations
        rootView = inflater.inflate(R.layout.fragment_smsgateway_dialog, container, false)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, once the dialog has its window, so the window fills the screen in both
        // directions together with the theme returned by getTheme.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogStyle
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Setup runs on each emission of the gateway data and is tied to the view lifecycle, so
        // observation stops when the dialog's view is destroyed.
        sharedViewModel.observeSmsGatewayData().observe(viewLifecycleOwner, Observer {
            setupSelectionTypes(it)
            setupNavigationListener()
        })
    }

    private fun setupNavigationListener() {
        // Closing here skips saveSelectedType, so request_method keeps whatever value it had
        // before the dialog opened.
        rootView.findViewById<FloatingActionButton>(R.id.fabCloseSmsGatewayDialog).setOnClickListener {
            dismiss()
        }
    }

    private fun setupSelectionTypes(smsGatewayData: SmsGatewayData) {
        // The save button is only shown once data exists, and its click handler is assigned per
        // method in onTypeSelected.
        rootView.findViewById<FloatingActionButton>(R.id.fabSmsGatewaySave).show()
        for (requestMethod in smsGatewayData.requestMethodSelect) {
            val rb = RadioButton(context)
            rb.text = requestMethod.title
            // A generated id lets RadioGroup.check select this button, because buttons are created
            // in code and have no layout id.
            rb.id = View.generateViewId()
            rb.buttonTintList = ContextCompat.getColorStateList(context!!,
                    R.color.primary)
            // Preselects the saved method: if request_method equals this method's id, the enable
            // box is ticked, the button is checked and its form is built straight away. For
            // example, with methods server, get and post and a saved "post", only the third
            // iteration does this.
            sharedViewModel.setupSaveObject.request_method.let {type ->
                if (type != null) {
                    if(type == requestMethod.id){
                        rootView.findViewById<CheckBox>(R.id.cbEnableSmsGateway).isChecked = true
                        rb.isChecked = true
                        onTypeSelected(requestMethod,smsGatewayData)
                    }
                }
            }
            // Clearing the group and then checking this button leaves exactly one button selected.
            // The form is rebuilt on every click, which discards any unsaved edits in the previous
            // form.
            rb.setOnClickListener {
                rootView.findViewById<RadioGroup>(R.id.rbGroupSmsGateway).clearCheck()
                rootView.findViewById<RadioGroup>(R.id.rbGroupSmsGateway).check(rb.id)
                onTypeSelected(requestMethod,smsGatewayData)
            }
            rootView.findViewById<RadioGroup>(R.id.rbGroupSmsGateway).addView(rb)
        }
    }

    /**
     * Removing all views first means only the chosen method's form is visible. Each branch
     * replaces the save button's click handler with one that saves that method. An id matched by
     * no branch leaves the container empty and sets no new handler.
     */
    private fun onTypeSelected(type: RequestMethodSelect, smsGatewayData: SmsGatewayData){
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).removeAllViews()

        when(type.id){
            "server" -> {
                rootView.findViewById<FloatingActionButton>(R.id.fabSmsGatewaySave).setOnClickListener {
                    saveSelectedType("server")
                }
            }
            "get" -> showGetLayout(smsGatewayData)
            "post" -> showPostContainer(smsGatewayData)
            "app" -> showSmsGatewayAppSection(smsGatewayData)
            "plivo" -> showPlivoLayout(smsGatewayData)
        }
    }

    /**
     * With the enable box unticked, request_method is stored as empty whatever type was passed.
     * Any fields the caller copied before this call stay in setupSaveObject either way.
     */
    private fun saveSelectedType(type: String) {
        if(!rootView.findViewById<CheckBox>(R.id.cbEnableSmsGateway).isChecked) {
            sharedViewModel.setupSaveObject.request_method = ""
        }else{
            sharedViewModel.setupSaveObject.request_method = type
        }
        dismiss()
    }

    /**
     * Builds the POST form from three inflated parts: the encoding picker, the optional auth
     * section and the URL/headers section. They are inflated without being attached, so they can
     * be prefilled before being added.
     */
    private fun showPostContainer(smsGatewayData: SmsGatewayData) {
        val encodingView = layoutInflater.inflate(R.layout.sms_gateway_encoding_include, rootView.findViewById(R.id.llSmsGatewayDynamicContainer), false)
        encodingView.findViewById<CardView>(R.id.cvBtnEncodingSelect).setOnClickListener {
            val list = smsGatewayData.encodingSelect
            // The selector lists titles, and the chosen index maps back into the same list, so the
            // label shows the title while setupSaveObject stores the matching id. The encoding
            // label is not prefilled from saved data here.
            requireActivity().selector(getString(R.string.encoding), list.map { it.title }) { _, index ->
                encodingView.findViewById<TextView>(R.id.tvEncoding).text = list[index].title
                sharedViewModel.setupSaveObject.encoding = list[index].id
            }
        }

        val authView = layoutInflater.inflate(R.layout.sms_gateway_auth_include, rootView.findViewById(R.id.llSmsGatewayDynamicContainer), false)
        // Ticking the auth box shows the credential fields, and unticking it hides them with GONE.
        authView.findViewById<CheckBox>(R.id.cbEnableAuth).setOnCheckedChangeListener { _, isChecked ->
            authView.findViewById<LinearLayout>(R.id.llAuthFieldsContainer).visibility = if(isChecked) View.VISIBLE else View.GONE
        }

        val mainGetSetView = layoutInflater.inflate(R.layout.sms_gateway_get_set_main_include, rootView.findViewById(R.id.llSmsGatewayDynamicContainer), false)

        sharedViewModel.setupSaveObject.let{
            // Saved credentials win only when username and password are both non-null and
            // non-empty. Otherwise server params are used when both are non-empty. For example, a
            // saved username with an empty password falls through to the server values.
            if (it.username != null && it.username != "" && it.password != null && it.password != ""){
                authView.findViewById<CheckBox>(R.id.cbEnableAuth).isChecked = true
                authView.findViewById<LinearLayout>(R.id.llAuthFieldsContainer).visibility = View.VISIBLE

                authView.findViewById<TextInputEditText>(R.id.etAuthUsername).setText(it.username)
                authView.findViewById<TextInputEditText>(R.id.etAuthPassword).setText(it.password)

            }else if(smsGatewayData.smsGatewayParams.username != "" && smsGatewayData.smsGatewayParams.password != ""){
                authView.findViewById<CheckBox>(R.id.cbEnableAuth).isChecked = true
                authView.findViewById<LinearLayout>(R.id.llAuthFieldsContainer).visibility = View.VISIBLE

                authView.findViewById<TextInputEditText>(R.id.etAuthUsername).setText(smsGatewayData.smsGatewayParams.username)
                authView.findViewById<TextInputEditText>(R.id.etAuthPassword).setText(smsGatewayData.smsGatewayParams.password)
            }

            // Saved headers and URL are used whenever both are non-null, even if they are empty.
            // The server fallback needs non-null customHeaders and a non-empty smsGatewayUrl.
            if (it.custom_headers != null && it.sms_gateway_url != null ){
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayHeaders).setText(it.custom_headers)
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayUrl).setText(it.sms_gateway_url)
            }else if(smsGatewayData.smsGatewayParams.customHeaders != null && smsGatewayData.smsGatewayUrl != ""){
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayHeaders).setText(smsGatewayData.smsGatewayParams.customHeaders)
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayUrl).setText(smsGatewayData.smsGatewayUrl)
            }
        }

        // The order of these addView calls sets the on-screen order: encoding, auth, then URL and
        // headers.
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(encodingView)
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(authView)
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(mainGetSetView)
        // All four text fields are copied whether or not the auth box is ticked, so credentials
        // typed and then hidden are still stored.
        rootView.findViewById<FloatingActionButton>(R.id.fabSmsGatewaySave).setOnClickListener {
            sharedViewModel.setupSaveObject.username = authView.findViewById<TextInputEditText>(R.id.etAuthUsername).text.toString()
            sharedViewModel.setupSaveObject.password = authView.findViewById<TextInputEditText>(R.id.etAuthPassword).text.toString()
            sharedViewModel.setupSaveObject.custom_headers = mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayHeaders).text.toString()
            sharedViewModel.setupSaveObject.sms_gateway_url = mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayUrl).text.toString()
            saveSelectedType("post")
        }
    }

    /**
     * Builds the same form as POST without the encoding picker, and saves it as "get".
     */
    private fun showGetLayout(smsGatewayData: SmsGatewayData) {
        val authView = layoutInflater.inflate(R.layout.sms_gateway_auth_include, rootView.findViewById(R.id.llSmsGatewayDynamicContainer), false)

        authView.findViewById<CheckBox>(R.id.cbEnableAuth).setOnCheckedChangeListener { _, isChecked ->
            authView.findViewById<LinearLayout>(R.id.llAuthFieldsContainer).visibility = if(isChecked) View.VISIBLE else View.GONE
        }

        val mainGetSetView = layoutInflater.inflate(R.layout.sms_gateway_get_set_main_include, rootView.findViewById(R.id.llSmsGatewayDynamicContainer), false)

        // Uses the same prefill priority as the POST form: saved credentials and URL first, then
        // the server params.
        sharedViewModel.setupSaveObject.let{
            if (it.username != null && it.username != "" && it.password != null && it.password != ""){
                authView.findViewById<CheckBox>(R.id.cbEnableAuth).isChecked = true
                authView.findViewById<LinearLayout>(R.id.llAuthFieldsContainer).visibility = View.VISIBLE

                authView.findViewById<TextInputEditText>(R.id.etAuthUsername).setText(it.username)
                authView.findViewById<TextInputEditText>(R.id.etAuthPassword).setText(it.password)

            }else if(smsGatewayData.smsGatewayParams.username != "" && smsGatewayData.smsGatewayParams.password != ""){
                authView.findViewById<CheckBox>(R.id.cbEnableAuth).isChecked = true
                authView.findViewById<LinearLayout>(R.id.llAuthFieldsContainer).visibility = View.VISIBLE

                authView.findViewById<TextInputEditText>(R.id.etAuthUsername).setText(smsGatewayData.smsGatewayParams.username)
                authView.findViewById<TextInputEditText>(R.id.etAuthPassword).setText(smsGatewayData.smsGatewayParams.password)
            }

            if (it.custom_headers != null && it.sms_gateway_url != null ){
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayHeaders).setText(it.custom_headers)
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayUrl).setText(it.sms_gateway_url)
            }else if(smsGatewayData.smsGatewayParams.customHeaders != null && smsGatewayData.smsGatewayUrl != ""){
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayHeaders).setText(smsGatewayData.smsGatewayParams.customHeaders)
                mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayUrl).setText(smsGatewayData.smsGatewayUrl)
            }
        }
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(authView)
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(mainGetSetView)

        // Copies all four fields into setupSaveObject, as the POST save does, before recording
        // "get".
        rootView.findViewById<FloatingActionButton>(R.id.fabSmsGatewaySave).setOnClickListener {
            sharedViewModel.setupSaveObject.username = authView.findViewById<TextInputEditText>(R.id.etAuthUsername).text.toString()
            sharedViewModel.setupSaveObject.password = authView.findViewById<TextInputEditText>(R.id.etAuthPassword).text.toString()
            sharedViewModel.setupSaveObject.custom_headers = mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayHeaders).text.toString()
            sharedViewModel.setupSaveObject.sms_gateway_url = mainGetSetView.findViewById<TextInputEditText>(R.id.etSmsGatewayUrl).text.toString()
            saveSelectedType("get")
        }
    }

    /**
     * Plivo credentials are prefilled from saved values only when all three are non-null.
     * Otherwise they come from server params, but only when all three of those are non-empty.
     */
    private fun showPlivoLayout(smsGatewayData: SmsGatewayData) {
        val plivoView = layoutInflater.inflate(R.layout.sms_gateway_plivo, rootView.findViewById(R.id.llSmsGatewayDynamicContainer),false)

        sharedViewModel.setupSaveObject.let{
            if (it.auth_id != null && it.auth_token != null && it.senders_phone != null){
                plivoView.findViewById<TextInputEditText>(R.id.etAuthID).setText(it.auth_id)
                plivoView.findViewById<TextInputEditText>(R.id.etAuthToken).setText(it.auth_token)
                plivoView.findViewById<TextInputEditText>(R.id.etSendersPhoneNumber).setText(it.senders_phone)
            }else if(smsGatewayData.smsGatewayParams.authId != "" && smsGatewayData.smsGatewayParams.authToken != "" && smsGatewayData.smsGatewayParams.sendersPhone != ""){
                plivoView.findViewById<TextInputEditText>(R.id.etAuthID).setText(smsGatewayData.smsGatewayParams.authId)
                plivoView.findViewById<TextInputEditText>(R.id.etAuthToken).setText(smsGatewayData.smsGatewayParams.authToken)
                plivoView.findViewById<TextInputEditText>(R.id.etSendersPhoneNumber).setText(smsGatewayData.smsGatewayParams.sendersPhone)
            }
        }
        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(plivoView)

        // The checks are nested: auth_id is stored if it is non-empty, auth_token only if auth_id
        // was also stored, and senders_phone only if both were. For example, an id "x", an empty
        // token and a phone "123" update only auth_id. Fields left empty keep their previous
        // values, and saveSelectedType runs in every case.
        rootView.findViewById<FloatingActionButton>(R.id.fabSmsGatewaySave).setOnClickListener {
            if(plivoView.findViewById<TextInputEditText>(R.id.etAuthID).text.toString() != "" ){
                sharedViewModel.setupSaveObject.auth_id = plivoView.findViewById<TextInputEditText>(R.id.etAuthID).text.toString()
                if(plivoView.findViewById<TextInputEditText>(R.id.etAuthToken).text.toString() != "" ){
                    sharedViewModel.setupSaveObject.auth_token = plivoView.findViewById<TextInputEditText>(R.id.etAuthToken).text.toString()
                    if(plivoView.findViewById<TextInputEditText>(R.id.etSendersPhoneNumber).text.toString() != "" ){
                        sharedViewModel.setupSaveObject.senders_phone = plivoView.findViewById<TextInputEditText>(R.id.etSendersPhoneNumber).text.toString()
                    }
                }
            }
            saveSelectedType("plivo")
        }
    }

    private fun showSmsGatewayAppSection(smsGatewayData: SmsGatewayData) {
        val appView = layoutInflater.inflate(R.layout.sms_gateway_app, rootView.findViewById(R.id.llSmsGatewayDynamicContainer),false)
        // The queue count label is only changed when the count is above zero. For a count of zero,
        // it keeps the visibility set in the layout.
        if(smsGatewayData.smsQueueCount > 0){
            appView.findViewById<TextView>(R.id.tvQueueCount).text = "Sms queue count: " + smsGatewayData.smsQueueCount
            appView.findViewById<TextView>(R.id.tvQueueCount).visibility = View.VISIBLE
        }

        appView.findViewById<Button>(R.id.btnSmsGatewayClearQueue).setOnClickListener {
        }

        appView.findViewById<Button>(R.id.btnSmsGatewayTestSms).setOnClickListener {
        }

        rootView.findViewById<LinearLayout>(R.id.llSmsGatewayDynamicContainer).addView(appView)

        // Saving the app method records only the method type, because this form has no input
        // fields to copy.
        rootView.findViewById<FloatingActionButton>(R.id.fabSmsGatewaySave).setOnClickListener{
            saveSelectedType("app")
        }
    }
}
