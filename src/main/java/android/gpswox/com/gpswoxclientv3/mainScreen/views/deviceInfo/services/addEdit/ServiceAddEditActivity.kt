/*
 * Runs the screen for adding or editing one service of a device. It loads the passed service and
 * device id into an activity-scoped view model, decides whether the bottom navigation appears,
 * wires the exit and save buttons, and then waits for view-model events before finishing.
 * checkExtras must run before the observers are set, because that is where the view model gets its
 * starting state. Tapping save only raises a validation signal, and the screen finishes once a
 * success is posted back through LiveData.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.models.login.ChecklistTemplate
import android.gpswox.com.gpswoxclientv3.models.services.Data
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_service_add_edit.*
import net.alexandroid.shpref.ShPref

class ServiceAddEditActivity : AppCompatActivity() {
    /**
     * Lazy so the lookup runs after setContentView, when the navHost view exists.
     */
    private val navController: NavController by lazy { Navigation.findNavController(this, R.id.navHost) }
    private val viewModel: ServicesAddEditViewModel by lazy { ViewModelProviders.of(this).get(ServicesAddEditViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_add_edit)
        checkExtras()
        checkFlags()
        setupNavigation()
        setObservers()
    }

    private fun setObservers() {
        // Closes the screen once the view model reports a successful save.
        viewModel.observeSuccessSave().observe(this, Observer{
            finish()
        })

        viewModel.observeErrorMessage().observe(this, Observer {
            val text = it ?: getText(R.string.something_wrong)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        })

        // The flag is inverted: true hides the save button and false shows it.
        viewModel.saveIconStatus.observe(this, Observer {
            if (!it){
                fabSave.show()
            }else fabSave.hide()
        })
    }


    private fun checkExtras() {
        val serviceExtras = intent.extras
        // The service arrives as a JSON string of Data. If it is absent, editing starts with no
        // existing service and a null checklist.
        val data = serviceExtras?.getString("service_data")?.let { Gson().fromJson(it, Data::class.java) }
        if (data != null) {
            viewModel.setExistingServiceData(data)
        }else{
            viewModel.setChecklistNull()
        }

        val extras = intent.extras
        // Bundle.getInt gives 0 when the key is missing, so the device id then stays 0. Finishing
        // here does not stop the rest of onCreate.
        if (extras != null) {
            viewModel.setDeviceId(extras.getInt("device_id_key"))
        }else{
            finish()
        }
    }

    private fun checkFlags() {
        // setVisible is called when no template is stored, or when the stored template's view flag
        // is true.
        with(ShPref.getString("key_checklist_template", "")) {
            if (!this.isNullOrBlank()) {
                if (Gson().fromJson(this, ChecklistTemplate::class.java).view)bottomNavigation.setVisible()
            }else bottomNavigation.setVisible()
        }
    }

    private fun setupNavigation() {
        fabExit.setOnClickListener { leave() }
        // Only asks the view model to validate; whatever observes that signal performs the actual
        // save.
        fabSave.setOnClickListener { viewModel.validateBeforeSend() }
        bottomNavigation.setupWithNavController(navController)
    }

    private fun leave() {
        if (viewModel.serviceId != 0) {
            // A nonzero serviceId with held data whose id is 0 marks a service created by
            // fallback, for example serviceId 42 with data id 0, so it is deleted before closing.
            // Null data makes the comparison false, and the screen just finishes.
            when (viewModel.observeExistingData().value?.id == 0) {
                true -> { // service created by fallback
                    viewModel.deleteServiceAfterFallbackClose(viewModel.serviceId)
                }
                else -> finish()
            }
        }else finish()

        // Finishes when the view model posts close after the fallback delete. Each call to leave
        // registers another observer.
        viewModel.close.observe(this@ServiceAddEditActivity, Observer {
            finish()
        })
    }


    /**
     * Back goes through the same exit logic as the exit button.
     */
    override fun onBackPressed() {
        leave()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
