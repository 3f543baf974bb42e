/*
 * Shows one device's services as a list and opens the add/edit screen to create a new service or
 * change a tapped one. onCreate wires the buttons, builds the adapter and subscribes to the view
 * model's LiveData. onResume starts a fetch each time the screen returns. The list observer then
 * hides the loader and shows either the list or the empty message. Errors from the view model
 * appear as toasts.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServiceAddEditActivity
import android.gpswox.com.gpswoxclientv3.utils.adapters.ServiceEditAdapter
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_device_services.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class DeviceServicesActivity : AppCompatActivity() {
    /**
     * ViewModelProviders.of(this) returns the same instance across configuration changes, so a
     * loaded list survives rotation.
     */
    private val viewModel: ServicesViewModel by lazy {
        ViewModelProviders.of(this).get(ServicesViewModel::class.java)
    }

    private lateinit var adapter: ServiceEditAdapter

    companion object {
        const val DEVICE_ID = "device_id_key"
        const val SERVICE_DATA = "service_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_services)

        prepareControls()
        prepareRv()
        setObserver()
    }

    override fun onResume() {
        super.onResume()

        // This is null only when the intent has no extras at all; a missing key makes getInt
        // return 0, which is still fetched.
        val deviceId = intent.extras?.getInt("device_id_")
        if (deviceId == null) finish()
        else viewModel.fetchServices(deviceId)
    }

    private fun prepareControls() {
        fabAdd.setOnClickListener {
            // Sends the id the view model stored at its last fetch, which is 0 before any fetch.
            startActivity<ServiceAddEditActivity>(DEVICE_ID to viewModel.deviceId)
        }

        fabExit.setOnClickListener {
            finish()
        }
    }

    private fun prepareRv() {
        pbLoader.setVisible()

        // The first lambda serializes the tapped service to JSON for editing. The second asks for
        // a delete, and the list changes only after the server confirms it.
        adapter = ServiceEditAdapter({
            startActivity<ServiceAddEditActivity>(SERVICE_DATA to Gson().toJson(it), DEVICE_ID to it.deviceId)
        }, { viewModel.deleteService(it) })

        rvServices.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvServices.adapter = adapter
    }

    private fun setObserver() {
        viewModel.observeErrorMessage().observe(this, Observer {
            toast(it)
        })

        viewModel.observeServicesList().observe(this, Observer {
            pbLoader.setGone()

            // An empty list is not passed to the adapter; the adapter keeps its old items, but the
            // RecyclerView is hidden.
            if (it.size > 0) {
                rvServices.setVisible()
                tvNoData.setGone()
                adapter.submitList(it)
            } else {
                tvNoData.setVisible()
                rvServices.setGone()
            }
        })
    }
}

/**
 * Short helpers for toggling view visibility, used for the loader, list and empty label.
 */
fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}
