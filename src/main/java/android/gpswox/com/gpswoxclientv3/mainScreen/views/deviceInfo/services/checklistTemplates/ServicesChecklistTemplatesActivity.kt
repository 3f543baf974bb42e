/*
 * Lists service checklist templates and opens TemplateEditAddFragment to add or edit one, with the
 * activity and the dialog sharing one ServiceTemplatesViewModel. onCreate wires the buttons, the
 * RecyclerView and the observers in that order. Each onResume asks the view model for templates
 * after a one-second delay. The view model then drives the screen: a list emission toggles the
 * empty state and hides the loader, error messages become toasts, and any success signal from a
 * save or delete triggers a fresh fetch.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setGone
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.utils.adapters.ServiceTemplateAdapter
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServicesChecklistTemplatesActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so the dialog's ViewModelProviders.of(requireActivity()) lookup
     * returns this same instance.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(ServiceTemplatesViewModel::class.java)
    }
    private lateinit var adapter: ServiceTemplateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_services_checklist_templates)
        prepareControls()
        prepareRv()
        setObserver()
    }

    override fun onResume() {
        super.onResume()
        // The no-argument Handler posts to the main thread's looper, so the fetch runs on the UI
        // thread one second after every resume, including a return from the background.
        Handler().postDelayed({
            viewModel.fetchTemplates()
        }, 1000)
    }

    private fun prepareControls() {
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            TemplateEditAddFragment.newInstance(viewModel = viewModel).show(supportFragmentManager, "row")
        }
        findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener { finish() }
    }

    private fun prepareRv() {
        // Stays visible until the first list emission reaches the observer below, which hides it
        // whatever the result.
        findViewById<ProgressBar>(R.id.pbLoader).setVisible()
        adapter = ServiceTemplateAdapter(
            onEditClick = {
                TemplateEditAddFragment.newInstance(it, viewModel).show(supportFragmentManager, "row")
            },
            onDeleteClick = { viewModel.deleteTemplate(it) }
        )
        findViewById<RecyclerView>(R.id.rvTemplates).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvTemplates).adapter = adapter
    }

    private fun setObserver() {
        viewModel.observeErrorMessage().observe(this) { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        viewModel.observeTemplatesList().observe(this) {
            // A null or empty list shows the no-data text and hides the list without calling
            // submitList, so the adapter keeps its previous rows.
            if (it == null || it.isEmpty()) {
                findViewById<TextView>(R.id.tvNoData).setVisible()
                findViewById<RecyclerView>(R.id.rvTemplates).setGone()
            } else {
                findViewById<TextView>(R.id.tvNoData).setGone()
                findViewById<RecyclerView>(R.id.rvTemplates).setVisible()
                adapter.submitList(it)
            }
            findViewById<ProgressBar>(R.id.pbLoader).setGone()
        }

        viewModel.observeSuccess().observe(this) { success ->
            if (success){
                // The dialog observes the same success signal, so a save both closes the dialog
                // and reloads this list.
                viewModel.fetchTemplates()
            }
        }
    }
}
