/*
 * Shows a list of tool buttons grouped under titles and subtitles, and starts the screen each
 * button stands for. onCreate sets the layout, wires the exit button to MainMapActivity, then
 * fills rvTools. getButtonsData builds a mixed list of AdapterTitle, AdapterButton and
 * AdapterSubtitle items, and ToolsAdapter receives it with a callback that passes the tapped
 * item's activityToOpen code to openActivity. openActivity maps that code, one of the ACTIVITY_
 * constants, to an Anko startActivity call.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.AlertsNewActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands.GprsCommandsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing.GeofencingActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.PoiActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapUtilities.MapUtilitiesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.smsCommand.SmsCommandsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.TasksActivity
import android.gpswox.com.gpswoxclientv3.utils.adapters.tools_adapter.AdapterButton
import android.gpswox.com.gpswoxclientv3.utils.adapters.tools_adapter.AdapterSubtitle
import android.gpswox.com.gpswoxclientv3.utils.adapters.tools_adapter.AdapterTitle
import android.gpswox.com.gpswoxclientv3.utils.adapters.tools_adapter.ToolsAdapter
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ToolsActivity : BaseActivity() {

    /**
     * Codes carried by each AdapterButton and matched in openActivity; a button and its when
     * branch must use the same constant, and the values are all distinct so no two buttons
     * collide.
     */
    companion object{
        const val ACTIVITY_ALERTS = 0
        const val ACTIVITY_REPORTS = 1
        const val ACTIVITY_GEOFENCING = 2
        const val ACTIVITY_POI = 3
        const val ACTIVITY_RULER = 4
        const val ACTIVITY_SHOWPOINT = 5
        const val ACTIVITY_GPRS = 6
        const val ACTIVITY_SMS = 7
        const val ACTIVITY_TASK = 8
    }


    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tools)
        setNavigation()
        prepareRc()
    }


    private fun prepareRc() {
        val buttonsData = getButtonsData()

        // Vertical, non-reversed layout; rvTools is looked up twice, once for the layout manager
        // and once for the adapter.
        findViewById<RecyclerView>(R.id.rvTools).layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        // The callback reads activityToOpen from the item it receives, so tapping the Ruler button
        // calls openActivity(4).
        findViewById<RecyclerView>(R.id.rvTools).adapter = ToolsAdapter(buttonsData, { openActivity(it.activityToOpen) })
    }



    /**
     * List order is display order: each group is a title, then its buttons, then a subtitle, for
     * five groups. The list is typed Any, so the adapter has to tell the three item classes apart.
     * Labels come from string resources, so they follow the device configuration.
     */
    private fun getButtonsData(): MutableList<Any> {
        val toReturn = ArrayList<Any>()
        toReturn.add(AdapterTitle(getString(R.string.notifications)))
        toReturn.add(AdapterButton(getString(R.string.alerts),ACTIVITY_ALERTS))
        toReturn.add(AdapterSubtitle(getString(R.string.text_alert_subtitle)))

        toReturn.add(AdapterTitle(getString(R.string.tasks)))
        // The tasks group uses R.string.tasks for both its title and its button label.
        toReturn.add(AdapterButton(getString(R.string.tasks),ACTIVITY_TASK))
        toReturn.add(AdapterSubtitle(getString(R.string.text_tasks_subtitle)))

        toReturn.add(AdapterTitle(getString(R.string.text_map_object)))
        toReturn.add(AdapterButton(getString(R.string.geofencing),ACTIVITY_GEOFENCING))
        toReturn.add(AdapterButton(getString(R.string.poi),ACTIVITY_POI))
        toReturn.add(AdapterSubtitle(getString(R.string.text_map_object_subtitle)))

        toReturn.add(AdapterTitle(getString(R.string.text_map_utilities)))
        toReturn.add(AdapterButton(getString(R.string.ruler),ACTIVITY_RULER))
        toReturn.add(AdapterButton(getString(R.string.showPoint),ACTIVITY_SHOWPOINT))
        toReturn.add(AdapterSubtitle(getString(R.string.text_map_utilities_subtitle)))

        toReturn.add(AdapterTitle(getString(R.string.commands)))
        toReturn.add(AdapterButton(getString(R.string.gprs_commands),ACTIVITY_GPRS))
        toReturn.add(AdapterButton(getString(R.string.sms_commands),ACTIVITY_SMS))
        toReturn.add(AdapterSubtitle(getString(R.string.text_send_command_subtitle)))

        return toReturn
    }

    /**
     * The exit button starts MainMapActivity with no extras; this activity itself is not finished
     * here.
     */
    private fun setNavigation() {
        findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener {
            startActivity<MainMapActivity>()
        }
    }

    /**
     * Codes not listed in the when do nothing. Ruler and show-point both open MapUtilitiesActivity
     * and differ only in the KEY_TYPE extra: code 4 sends VAL_RULER and code 5 sends VAL_POINT.
     */
    private fun openActivity(type:Int) {
        when(type){
            ACTIVITY_ALERTS -> startActivity<AlertsNewActivity>()
            ACTIVITY_REPORTS -> {
                toast("ACTIVITY_REPORTS")
            }
            ACTIVITY_GEOFENCING -> startActivity<GeofencingActivity>()
            ACTIVITY_POI -> startActivity<PoiActivity>()
            ACTIVITY_GPRS -> startActivity<GprsCommandsActivity>()
            ACTIVITY_SMS -> startActivity<SmsCommandsActivity>()
            ACTIVITY_SHOWPOINT -> startActivity<MapUtilitiesActivity>(MapUtilitiesActivity.KEY_TYPE to MapUtilitiesActivity.VAL_POINT)
            ACTIVITY_RULER -> startActivity<MapUtilitiesActivity>(MapUtilitiesActivity.KEY_TYPE to MapUtilitiesActivity.VAL_RULER)
            ACTIVITY_TASK -> startActivity<TasksActivity>()
        }
    }



}
