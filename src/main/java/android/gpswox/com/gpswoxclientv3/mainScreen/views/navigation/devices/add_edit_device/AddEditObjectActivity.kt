/*
 * Hosts the add and edit device screens: a navigation host driven by a bottom navigation bar, plus
 * save and exit buttons, all sharing one AddEditSharedViewModel scoped to this activity. onCreate
 * hides the save button and starts an edit lookup when an edit_device_extra id is passed. It then
 * wires navigation, subscribes to the view model and sets the save listener. The view model
 * decides when saving is allowed and whether a save call succeeded, which closes the activity. It
 * also supplies the error text that is shown.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.ui.setupWithNavController
import kotlinx.android.synthetic.main.activity_add_edit_object.*
import org.jetbrains.anko.doAsync

class AddEditObjectActivity : BaseActivity() {
    /**
     * Lazy because the nav host fragment exists only after setContentView in onCreate, and
     * resolving it earlier would fail.
     */
    private val navController by lazy {
        Navigation.findNavController(this, R.id.mainNavigationFragmentHost)
    }

    /**
     * Scoped to this activity, so fragments inside the nav host can obtain the same instance.
     */
    internal val sharedViewModel: AddEditSharedViewModel by lazy {
        ViewModelProviders.of(this)
                .get(AddEditSharedViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_object)
        // Starts hidden and appears only once the save-button status observer receives true.
        fabSaveDevice.hide()
        checkIfNeedEdit()
        initNavigation()
        setObservers()
        setListeners()
    }

    private fun setListeners() {
        fabSaveDevice.setOnClickListener {
            val deviceInfo = sharedViewModel.deviceInfo
            val deviceId = sharedViewModel.deviceId
            // A deviceId of 0 means there is no existing device, so a new one is created; any
            // other value, for example 42, updates that device.
            if (deviceId != 0) {
                sharedViewModel.updateDevice(deviceId, deviceInfo)
            } else {
                sharedViewModel.createDevice(deviceInfo)
            }

        }
    }

    private fun setObservers() {
        sharedViewModel.observeSaveButtonStatus().observe(
                this,
                Observer {
                    if (it) {
                        fabSaveDevice.show()
                    } else {
                        fabSaveDevice.hide()
                    }
                }
        )
        sharedViewModel.observeCallStatus().observe(
                this,
                Observer {
                    // Only a true call status closes the screen, and false leaves the user on the
                    // form.
                    if (it) {
                        finish()
                    }
                }
        )
        sharedViewModel.observeErrorMessage().observe(
                this,
                Observer {
                    // A null message is ignored. An empty one falls back to the generic
                    // something_wrong text, and any other text is shown as it is.
                    it?.let {
                        if (it != "") {
                            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initNavigation() {
        bottomNavigation.setupWithNavController(navController)
        fabExit.setOnClickListener {
            finish()
        }
    }

    private fun checkIfNeedEdit() {
        if (intent.extras != null) {
            // Only a non-empty id starts the edit lookup. The task is created and executed from an
            // Anko background block and is given this activity.
            intent.getStringExtra("edit_device_extra")?.let { deviceId ->
                if (deviceId != "")
                    doAsync {
                        AddEditObjectCheckIfNeedEditTask(deviceId, this@AddEditObjectActivity).execute()
                    }
            }
        }
    }
}
