/*
 * Drives the sign-in screen: it turns the chosen server into an API base URL, passes the user's
 * credentials to LoginViewModel and reacts to the LoginResponse that the view model publishes. The
 * server comes from the spinner, from a custom-URL dialog or, in the "branded" flavor, from a
 * fixed resource. Each normalized URL is written to ShPref under "base_app_url", and then
 * NetworkingManager.createRetrofit is called. For that reason selectedServer is normalized before
 * every connect call. On success the API hash and permissions are stored and the map screen
 * replaces this one, while a language change recreates the activity.
 */
package android.gpswox.com.gpswoxclientv3.login.views

import android.app.Dialog
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.base.MainApplication
import android.gpswox.com.gpswoxclientv3.login.viewModels.LoginViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.models.login.Permissions
import android.gpswox.com.gpswoxclientv3.utils.adapters.LanguageSelectAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.DialogsHelper
import android.gpswox.com.gpswoxclientv3.utils.helpers.InputDialogListener
import android.gpswox.com.gpswoxclientv3.utils.helpers.IntentHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.dialog_languages_select.view.*

import net.alexandroid.shpref.ShPref

class LoginActivity : BaseActivity() {
    /**
     * Lazy, so the provider is asked only when first used; ViewModelProviders returns the same
     * instance across recreation.
     */
    private val mViewModel: LoginViewModel by lazy {
        ViewModelProviders.of(this).get(LoginViewModel::class.java)
    }
    /**
     * Counts fallback retries after a -99 response. It starts at zero on each new instance, so at
     * most one retry happens per activity instance.
     */
    private var connectionAttempts = 0
    lateinit var appLanguagesList:List<AppLanguage>
    private lateinit var appFlavor: String

    /**
     * The two lists are read at the same index: displayedServersList fills the spinner and
     * actualServerList gives the value behind each position, so their order and length must match.
     */
    lateinit var actualServerList:List<String>
    lateinit var displayedServersList:List<String>
    private lateinit var selectedServer: String
    lateinit var urlPrefix: String

    companion object{
        /**
         * Lives in the companion, so it is shared, and each onCreate sets it again from resources.
         */
        var httpsEnabled = false
        val TAG = LoginActivity::class.java.simpleName
        val mInstance = MainApplication().mMainApplicationInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Clears any stored API hash while the login screen is shown.
        ShPref.put("user_hash_key_api","")
        NetworkingManager()
        appFlavor = mViewModel.getAppFlavor()
        // Either "on" or "1" in the resource turns HTTPS on; any other value leaves it off.
        httpsEnabled = (getString(R.string.https_on) == "on" || getString(R.string.https_on) == "1")
        appLanguagesList = mViewModel.getLanguagesList()
        // Branded builds hide server choice and use the fixed server from R.string.ip; other
        // flavors fill the spinner.
        if (appFlavor == "branded"){
            disableButtonsAndServerSelect()
        }else{
            enableServerSelect()
        }
        observeUserLoginResponse()
        setViewObservers()
    }

    override fun onStart() {
        super.onStart()
        // The listener reads actualServerList, which only enableServerSelect fills.
        serverSelectSpinner.onItemSelectedListener = (object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The match ignores case, so "Custom" or "CUSTOM" opens the input dialog instead
                // of selecting a server.
                if (actualServerList[position].toLowerCase() == "custom"){
                    showCustomServerDialog()
                }else{
                    // Writes a base URL only when none is stored yet. selectedServer keeps the raw
                    // entry and gets its prefix when the user signs in.
                    setIfServerNotSelected(actualServerList[position])
                    selectedServer = actualServerList[position]
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
    }

    private fun setIfServerNotSelected(server: String) {
        if (ShPref.getString("base_app_url", "") == ""){
            ShPref.put("base_app_url", getWithRightPrefix(server))
        }
    }

    fun onLanguageClick(v: View){
        openLanguageSelectBottomDialog()
    }

    fun onManualClick(v: View){
        IntentHelper().openLink(this, getString(R.string.manual_link))
    }

    fun onDemoClick(v: View){
        // getWithRightPrefix also saves the demo URL and rebuilds the client before the fixed demo
        // credentials are sent.
        this.selectedServer = getWithRightPrefix("https://demo.tracking-demo.example/")
        mViewModel.connectUser("demo@tracking-demo.example", "DEMO_PASSWORD")
    }
    fun onSupportClick(v: View){
        val supportEmail = getString(R.string.support_email)
        val supportMailSubject = getString(R.string.support_prefix_text) + getString(R.string.app_name) + " app"
        IntentHelper().openEmailIntent(this, getString(R.string.getSupport), supportMailSubject, supportEmail)
    }
    fun onSignInClick(v: View){
        // This runs before validation, so the URL is stored and the client rebuilt even when
        // validation fails. Running it on an already normalized URL yields the same string,
        // because the prefix, the trailing slash and "api/" are added only when missing.
        selectedServer = getWithRightPrefix(selectedServer)
        if (fieldsValidationStatus()){
            val email:String = etUsername.text.toString().trim()
            val password: String = etPassword.text.toString()
            // The retry path after -99 reads these values back, and the field observers refill the
            // inputs from them.
            mViewModel.setUserEmail(email)
            mViewModel.setUserPassword(password)
            mViewModel.connectUser(email, password)
        }
    }


    /**
     * Email is checked first, and the password only when the email passes, so each click shows at
     * most one toast. An empty password fails, but spaces pass because the password is not
     * trimmed.
     */
    private fun fieldsValidationStatus(): Boolean{
        val username = etUsername.text
        if (username.trim().toString().isValidEmail()){
            if (etPassword.text.isNotEmpty()){
                return true
            }else{
                notifyUserAboutIssue(getString(R.string.invalid_password))
            }
        }else{
            //notify user about email issue.
            notifyUserAboutIssue(getString(R.string.invalidEmail))
        }
        return false
    }

    private fun setViewObservers(){
        // Both observers skip empty values, so they never overwrite the fields with an empty
        // string. A null value would throw at the !! operator.
        mViewModel.getUserEmail().observe(this, Observer {
            if (it!!.isNotEmpty())
                etUsername.setText(it)
        })
        mViewModel.getUserPassword().observe(this, Observer {
            if (it!!.isNotEmpty())
                etPassword.setText(it)
        })
    }

    private fun observeUserLoginResponse(){
        // Status 1 counts as success only when a hash came back. Status -99 may get one retry, and
        // any other status shows the server's message as a long toast.
        mViewModel.getUserInfo().observe(this, Observer {
            if (it.status == 1){
                if (it.user_api_hash != ""){
                    loginUserToMainContent(it.user_api_hash)
                    // startActivity and finish() do not stop this callback, so the permissions are
                    // still written.
                    savePermissions(it.permissions)
                }else{
                    // Rewritten to -401 so that notifyUserAboutConnectionProblem picks its API-key
                    // message.
                    it.status = -401
                    notifyUserAboutConnectionProblem(it)
                }
            }else if(it.status == -99){
                if (connectionAttempts==0 && !selectedServer.startsWith("https://")){
                    this.selectedServer = changePrefixToHttp(selectedServer)
                    mViewModel.connectUser(mViewModel.getUserEmail().value!!, mViewModel.getUserPassword().value!!)
                    connectionAttempts++
                }else{
                    notifyUserAboutConnectionProblem(it)
                }
            }else{
                Toast.makeText(this,it.message.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Each permission field is stored as its own JSON string, so it has to be parsed back from
     * JSON under the same key.
     */
    private fun savePermissions(permissions: Permissions) {
        ShPref.put("key_device_name", Gson().toJson(permissions.devices))
        ShPref.put("key_device_imei", Gson().toJson(permissions.deviceimei))
        ShPref.put("key_device_expiration_date", Gson().toJson(permissions.deviceexpirationDate))
        ShPref.put("key_checklist_template", Gson().toJson(permissions.checklistTemplate))
        ShPref.put("key_checklist_qr_code", Gson().toJson(permissions.checklistQrCode))
    }

    private fun loginUserToMainContent(user_api_hash: String){
        ShPref.put("user_hash_key_api", user_api_hash)
        ShPref.put("user_remember_me_status", cbRememberMe.isChecked)
        openMainMapActivity()
    }
    private fun openMainMapActivity(){
        startActivity(
         Intent(this,MainMapActivity::class.java).also {
             // CLEAR_TASK together with NEW_TASK empties the task before the map starts, so Back
             // does not return here; finish() then ends this instance.
             it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
             it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
         })
        finish()
    }

    /**
     * Every server change passes through here: it writes the URL, then calls createRetrofit so the
     * networking client is rebuilt.
     */
    private fun saveAndRecreateServer(selectedServerFinal: String){
        ShPref.put("base_app_url", selectedServerFinal)
        NetworkingManager.createRetrofit()
    }

    /**
     * Null gives "Connection Failure", -99 and -401 have their own messages, and any other status
     * falls back to "Failure".
     */
    private fun notifyUserAboutConnectionProblem(loginResponse: LoginResponse?) {
        val toastMessage = if (loginResponse == null) "Connection Failure"
        else if (loginResponse.status == -99) "Connection Failure, check your internet connection"
        else if (loginResponse.status == -401) "Error while getting API KEY"
        else "Failure"

        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
    }

    private fun notifyUserAboutIssue(problemString: String){
        Toast.makeText(this, problemString, Toast.LENGTH_LONG).show()
    }


    private fun changePrefixToHttp(selectedServer: String): String {
        var selectedServerFinal = selectedServer
        if (selectedServerFinal.contains("https")){
            selectedServerFinal = selectedServerFinal.replace("https", "http")
        }
        saveAndRecreateServer(selectedServerFinal)
        return selectedServerFinal
    }

    private fun getWithRightPrefix(selectedServer: String): String {
        var selectedServerFinal = selectedServer

        // Any value other than "off" replaces the input entirely with an HTTPS URL for that
        // domain.
        if (getString(R.string.server_domain) != "off"){
            selectedServerFinal = "https://"+getString(R.string.server_domain)
        }
        if (!selectedServerFinal.startsWith("http://") && !selectedServerFinal.startsWith("https://")){
            selectedServerFinal = urlPrefix+selectedServerFinal
        }

        if (!selectedServerFinal.endsWith("/")){
            selectedServerFinal += "/"
        }
        // Looks for "/api/" anywhere, so a URL that already has it in its path is left as is.
        if (!selectedServerFinal.contains("/api/")){
            selectedServerFinal += "api/"
        }

        saveAndRecreateServer(selectedServerFinal)

        return selectedServerFinal
    }

    private fun getWithRightPrefixDebugVariant(selectedServer: String): String {
        var selectedServerFinal = selectedServer

        if (!selectedServerFinal.startsWith("http://") && !selectedServerFinal.startsWith("https://")){
            selectedServerFinal = urlPrefix+selectedServerFinal
        }

        if (!selectedServerFinal.endsWith("/")){
            selectedServerFinal += "/"
        }
        if (!selectedServerFinal.contains("/api/")){
            selectedServerFinal += "api/"
        }

        saveAndRecreateServer(selectedServerFinal)

        return selectedServerFinal
    }

    /**
     * Must run before onStart's listener reads actualServerList. The first actual entry is the
     * default until the spinner reports a selection.
     */
    private fun enableServerSelect(){
        displayedServersList = mViewModel.getDisplayedServerList()
        actualServerList = mViewModel.getActualServerList()
        urlPrefix = NetworkingHelper.getCorrectUrlPrefix(httpsEnabled)
        val serversAdapter = ArrayAdapter<String>(this,R.layout.spinner_item, displayedServersList)
        serverSelectSpinner.setAdapter(serversAdapter)
        selectedServer = actualServerList[0]
    }

    /**
     * urlPrefix is set first because getWithRightPrefix uses it when the R.string.ip value has no
     * scheme.
     */
    private fun disableButtonsAndServerSelect(){
        urlPrefix = NetworkingHelper.getCorrectUrlPrefix(httpsEnabled)
        selectedServer = getWithRightPrefix(getString(R.string.ip))
        tvDemoButton.visibility = View.GONE
        tvManual.visibility = View.GONE
        tvDemoButton.visibility = View.GONE
        llServerSelectContainer.visibility = View.GONE
        textView_powered_by.visibility = View.GONE
        textView_gpswox.visibility = View.GONE
    }




    //Language select dialog
    private fun openLanguageSelectBottomDialog(){
        val languageBottomDialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_languages_select, null)
        dialogView.lvLanguage.adapter = LanguageSelectAdapter(layoutInflater, appLanguagesList)
        languageBottomDialog.setContentView(dialogView)
        // Tapping the language that is already selected does nothing; any other row applies that
        // locale.
        dialogView.lvLanguage.setOnItemClickListener { _, _, i, _ ->
            if (!appLanguagesList[i].isSelected){
                updateLocale(i, languageBottomDialog)
            }
        }
        languageBottomDialog.show()
    }

    private fun updateLocale(position: Int, languageBottomDialog: BottomSheetDialog) {
        mInstance.onLanguageChanged(appLanguagesList[position])
        // The listener is set before dismiss, so recreate() runs once the sheet has closed and
        // rebuilds the screen in the new language.
        languageBottomDialog.setOnDismissListener {
            recreate()
        }
        languageBottomDialog.dismiss()
    }

    /**
     * The dialog starts with the current selectedServer. A valid entry replaces it as typed and
     * gets its prefix at sign-in; an invalid one shows a toast and the listener does not dismiss
     * the dialog.
     */
    private fun showCustomServerDialog(){
        DialogsHelper.showInputDialog(
                this,
                getString(R.string.custom),
                getString(R.string.inputCustom),
                getString(R.string.continuestr),
                getString(R.string.cancel),
                this.selectedServer,
                object: InputDialogListener{
                    override fun onPositiveButtonClick(dialog: Dialog,inputText: String) {
                        if (inputText.isUrlValid()){
                            selectedServer = inputText
                            dialog.dismiss()
                        }else {
                            Toast.makeText(this@LoginActivity, "Url is not valid!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onNegativeButtonClick(dialog: Dialog) {}
                })
    }

}
