/*
 * Runs the main map screen. A drawer layout holds a navigation pager on the start side and
 * notifications on the end side, and a bottom sheet shows device events or device info chosen from
 * a bottom navigation bar. Fragments talk to the activity through a shared view model: the
 * activity observes its LiveData for FAB clicks, drawer-close requests, bottom navigation
 * visibility, selected events and requests to jump to the devices page, and reacts on the views.
 * The device updater is started in onResume and cancelled in onPause. On creation the current FCM
 * token is fetched and sent to the server only when it differs from the stored one.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.DeviceEventsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.DeviceInfoFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.MapTypeFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.ui.NotificationsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainScreenViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.ViewPagerAdapter
import android.gpswox.com.gpswoxclientv3.utils.networking.FreeRequestCallers
import android.gpswox.com.gpswoxclientv3.utils.viewpager_transformers.AccordionTransformer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_main_map.*
import kotlinx.android.synthetic.main.fragment_map.*
import net.alexandroid.shpref.ShPref

class MainMapActivity : BaseActivity() {

    private val TAG = "MainMapActivity"

    /**
     * Both view models come from ViewModelProviders.of(this), so they are scoped to this activity
     * and are shared with any fragment that requests them from its activity.
     */
    private val mViewModel: MainScreenViewModel by lazy {
        ViewModelProviders.of(this)[MainScreenViewModel::class.java]
    }

    private val sharedViewModel by lazy {
        ViewModelProviders.of(this)[MainFragmentsSharedViewModel::class.java]
    }

    /**
     * Lazy because flContainer exists only after setContentView. The first access must therefore
     * come after the layout is set, as it does through setupNavigation in onCreate.
     */
    private val bottomSheetBehavior: BottomSheetBehavior<FrameLayout> by lazy {
        BottomSheetBehavior.from(flContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_map)

        setupNavigation()
        setDrawersAndNavControls()

        setupObservers()

        checkFcmTokenStatus()

    }

    /**
     * Paired with onPause, so device updates run only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        sharedViewModel.startDevicesUpdater()
    }

    override fun onPause() {
        super.onPause()
        sharedViewModel.cancelDevicesUpdater()
    }

    /**
     * Each press undoes one layer, in a fixed order: start drawer, end drawer, expanded sheet,
     * visible bottom navigation, then exit. Example: with the sheet expanded and the bar visible,
     * the first press collapses the sheet, the second hides the bar and clears the selected
     * device, and the third finishes the activity.
     */
    override fun onBackPressed() {
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START)
        } else if(drawer.isDrawerOpen(GravityCompat.END)){
            drawer.closeDrawer(GravityCompat.END)
        } else if(bottomSheetBehavior.state == STATE_EXPANDED){
            closeBottomSheet()
        } else if (bottom_navigation.visibility==View.VISIBLE){
            Log.i(TAG, "bottom_navigation: VISIBLE")
            hideBottomNav()
            // Tells the shared view model the bar is hidden and clears the device selection, so
            // the fragments drop the selected device too.
            sharedViewModel.showBottomNavigation(false)
            sharedViewModel.setSelectedDevice(null)
        } else if (bottom_navigation.visibility==View.INVISIBLE){
            Log.i(TAG, "bottom_navigation: INVISIBLE")
            finish()
            super.onBackPressed()
        } else {
            finish()
            super.onBackPressed()
        }

    }

    private fun hideBottomNav(){
        bottom_navigation.visibility = View.INVISIBLE
    }

    private fun setupObservers() {

        // Picking an event (a non-null value) closes the notifications drawer if it is open; a
        // null value leaves the drawers alone.
        sharedViewModel.selectedEvent.observe(this, Observer {
            if (it != null && drawer.isDrawerOpen(GravityCompat.END))
                drawer.closeDrawer(GravityCompat.END)
        })

        sharedViewModel.shouldNavigateToDevices.observe(this, Observer {
            if(it){
                // The devices page is index 2, after navigation (0) and groups (1) in mViewModel.navFragments.
                vpNavigation.setCurrentItem(2, true)
                // Resets the flag so a redelivered true, for example to a new observer after
                // recreation, does not switch pages again.
                sharedViewModel.setShouldNavigateToDevices(false)
            }
        })

        // The start drawer is checked first, so one true value closes at most one drawer.
        sharedViewModel.observeDrawersStatus().observe(this, Observer {
            if (it) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START)
                } else if (drawer.isDrawerOpen(GravityCompat.END)) {
                    drawer.closeDrawer(GravityCompat.END)
                }
            }
        })

        // Elvis binds tighter than ==, so a null click id becomes 0 before it is compared with
        // each FAB id. A value that matches no FAB is ignored.
        sharedViewModel.observeNavigationFabsClicks().observe(this, {
            when {
                it ?: 0 == fabNavigationDrawer.id -> {
                    toggleNavigationDrawer()
                }
                it ?: 0 == fabNotificationsDrawer.id -> {
                    toggleNotificationsDrawer()
                }
                it ?: 0 == fabMapType.id  -> {

                    MapTypeFragment.newInstance().show(supportFragmentManager, "map_type_dialog_fragment")
                }
            }
        })

        // Every value collapses the sheet first. True makes the bar visible and slides it back to
        // translationY 0. False only makes it invisible, so it keeps its layout space.
        sharedViewModel.observeBottomNavigationStatus().observe(this, Observer {
            Log.e("mainAct", "device selected")
            closeBottomSheet()
            if (it) {
                bottom_navigation.visibility = View.VISIBLE
                bottom_navigation.animate()
                    .translationY(0F)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                            super.onAnimationEnd(animation, false)

                        }
                    })
            } else {
                hideBottomNav()
            }
        })

    }

    private fun setupNavigation() {
        fabExitNotifications.setOnClickListener {
            toggleNotificationsDrawer()
        }
        setBottomBehaviorListener()

        // Events and info replace the sheet content and then expand it; the map item collapses it.
        // Returning true marks the tapped item as selected.
        bottom_navigation.setOnNavigationItemSelectedListener {

            when (it.itemId) {
                R.id.deviceEventsFragment -> {
                    setFragment(DeviceEventsFragment.newInstance())
                    expandBottomSheet()
                }
                R.id.deviceInfoFragment -> {
                    setFragment(DeviceInfoFragment.newInstance())
                    expandBottomSheet()
                }
                R.id.mapFragment -> {
                    closeBottomSheet()
                }
            }
            return@setOnNavigationItemSelectedListener true

        }
    }


    private fun setBottomBehaviorListener() {

        bottomSheetBehavior.setBottomSheetCallback(
            object :
                BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }

                // When the sheet collapses, whether dragged down or closed in code, the map item
                // is selected again so the bar matches the sheet.
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == STATE_COLLAPSED) {
                        bottom_navigation.selectedItemId = R.id.mapFragment
                    }
                }
            })
    }

    /**
     * Replaces whatever occupies flContainer, with a fade. commitAllowingStateLoss lets the commit
     * run even after state has been saved, but then the change may not survive a restore.
     */
    private fun setFragment(fragment: Fragment) {

        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

        transaction
            .replace(com.smarttrackertwoclient.android.R.id.flContainer, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Expands only from the collapsed state. If the sheet is already expanded, switching from
     * events to info just swaps the fragment and leaves the sheet as it is.
     */
    private fun expandBottomSheet() {
        if (bottomSheetBehavior.state == STATE_COLLAPSED) {
            bottomSheetBehavior.state = STATE_EXPANDED
        }
    }

    private fun closeBottomSheet() {
        bottomSheetBehavior.state =
            STATE_COLLAPSED
    }



    private fun setDrawersAndNavControls() {
        setupNavigationViewPager()
        setupNotificationsDrawer()
    }

    private fun toggleNotificationsDrawer(){
        if(drawer.isDrawerOpen(GravityCompat.END)){
            drawer.closeDrawer(GravityCompat.END)
        }else{
            drawer.openDrawer(GravityCompat.END)
        }
    }

    private fun toggleNavigationDrawer(){
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START)
        }else{
            drawer.openDrawer(GravityCompat.START)
        }
    }

    /**
     * The fragment is added, not replaced, into the end drawer's container.
     */
    private fun setupNotificationsDrawer(){
        supportFragmentManager
            .beginTransaction()
            .add(R.id.flNotificationsContainer, NotificationsFragment.newInstance())
            .commitAllowingStateLoss()

    }

    /**
     * Pages follow the order of mViewModel.navFragments, and titles are resolved from their string
     * resource ids. setupWithViewPager builds the tabs from these adapter titles.
     */
    private fun setupNavigationViewPager() {
        val adapter = ViewPagerAdapter(supportFragmentManager)

        mViewModel.navFragments.forEach {
            adapter.addFragment(it.fragment, getString(it.fragmentTitle))
        }

        vpNavigation.adapter = adapter
        // false keeps the normal page drawing order while AccordionTransformer animates page
        // changes.
        vpNavigation.setPageTransformer(false, AccordionTransformer())
        tabLayout.setupWithViewPager(vpNavigation)
    }

    private fun checkFcmTokenStatus(){

        // The token arrives asynchronously. A failed task is dropped without a retry, and nothing
        // is sent.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }

            if(task.result != null){
                val token = task.result

                // only send the token to the server when it differs from the stored one
                if(ShPref.getString("fcm_token_key", "")!= token)
                    updateToken(token!!)

            }

        })
    }

    /**
     * Sends the token through FreeRequestCallers; this activity does not write it to ShPref.
     */
    private fun updateToken(token: String){
        FreeRequestCallers.updateTokenServerRequest(token)
    }

}
