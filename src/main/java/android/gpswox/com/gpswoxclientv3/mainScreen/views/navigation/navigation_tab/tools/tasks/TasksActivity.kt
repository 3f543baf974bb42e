/*
 * Shows tasks from TasksSharedViewModel in a vertical RecyclerView through TaskAdapter. onCreate
 * wires the buttons, observers, scroll listener and list, then asks for tasks. Each list the view
 * model emits replaces the adapter contents and hides the loader, and error messages show as
 * toasts. Scrolling to the bottom, the filter dialog and returning from AddTaskActivity each
 * trigger another request.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks

import android.app.AlertDialog
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.addTask.AddTaskActivity
import android.gpswox.com.gpswoxclientv3.utils.adapters.TaskAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.activity_tasks.*
import org.jetbrains.anko.startActivityForResult

class TasksActivity : AppCompatActivity() {


    /**
     * Lazy, so the view model is fetched only after the activity exists; it is scoped to this
     * activity and kept across configuration changes.
     */
    private val sharedViewModel: TasksSharedViewModel by lazy {
        ViewModelProviders.of(this).get(TasksSharedViewModel::class.java)
    }

    val adapter = TaskAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tasks)
        setNavigation()
        setObservers()
        setListeners()
        initView()
        // Runs last, so the observers and the adapter are already set up when results arrive.
        sharedViewModel.getAllTasks()
    }

    private fun setListeners() {
        // Load the next page once the scroll view reaches its bottom
        nsvContainer.viewTreeObserver
            .addOnScrollChangedListener {
                val view = nsvContainer.getChildAt(nsvContainer.childCount - 1)
                // Example: child bottom 2000, container height 800, scrollY 1200 gives 0, so a
                // load starts; any other value does nothing.
                val diff =
                    view.bottom - (nsvContainer.height + nsvContainer.scrollY)
                // The isLoading check stops repeated scroll events at the bottom from starting
                // duplicate requests.
                if (diff == 0 && !sharedViewModel.isLoading()) {
                    sharedViewModel.getAllTasks()
                }
            }
    }

    private fun initView() {

        rvTasks.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvTasks.adapter = adapter
    }

    private fun setObservers() {
        sharedViewModel.observeErrorMessage().observe(this, Observer<String> {
            Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show()
        })
        sharedViewModel.observerAllTaskList().observe(this, Observer {
            // Hidden on every emission, including an empty list.
            pbLoader.visibility = View.GONE
            adapter.submitList(it)
        })
    }

    private fun setNavigation() {
        fabExit.setOnClickListener {
            finish()
        }
        fabAdd.setOnClickListener {
            openAddTask()
        }
        fabFilter.setOnClickListener {
            val infalter = LayoutInflater.from(this)
            val dialogView =
                infalter.inflate(R.layout.dialog_filter_select, null)
            val confirmBuilder = AlertDialog.Builder(this)
            confirmBuilder.setView(dialogView)
            val etFilterTitle = dialogView.findViewById<TextInputEditText>(R.id.etFilterTitle)
            val etFilterInvoiceNumber =
                dialogView.findViewById<TextInputEditText>(R.id.etFilterInvoiceNumber)
            // Empty fields are passed as empty strings.
            confirmBuilder.setCancelable(true).setPositiveButton("Filter") { dialog, id ->
                sharedViewModel.getFilteredTasks(
                    etFilterTitle.text.toString(),
                    etFilterInvoiceNumber.text.toString()
                )
            }.setNegativeButton("Cancel") { dialog, id ->
                dialog.cancel()
            }
            confirmBuilder.create().show()
        }
    }

    private fun openAddTask() {
        startActivityForResult<AddTaskActivity>(ADD_EDIT_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any request and result code, including a cancelled add, and reloads with both
        // filters empty.
        sharedViewModel.getFilteredTasks("","")
    }

    companion object {
        const val ADD_EDIT_REQUEST = 34
    }
}
