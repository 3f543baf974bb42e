/*
 * Hosts a three-page setup screen whose ViewPager stays in step with a bottom navigation bar.
 * Pages come from an activity-scoped SetupSharedViewModel, which also builds and posts the save
 * object. The activity observes that model's error and success streams, shows a toast for each,
 * and leaves the screen after a success.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.utils.adapters.ViewPagerAdapter
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_setup.*

class SetupActivity : BaseActivity() {

    // Scoped to this activity, so fragments that request it from the activity share this instance
    // and its setup state.
    val sharedViewModel: SetupSharedViewModel by lazy {
        ViewModelProviders.of(this).get(SetupSharedViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        setupNavigation()
        setupObservers()
    }

    private fun setupNavigation() {
        fabExit.setOnClickListener {
            onBackPressed()
        }
        fabSave.setOnClickListener {
            saveSetup()
        }
        setupFragments()
    }

    //builds the save object from the shared view model and posts it
    private fun saveSetup() {
        sharedViewModel.postNewObject(sharedViewModel.getSetupSaveObject())
    }

    private fun setupFragments() {

        // Menu ids in page order: index i must match adapter page i, because both listeners
        // convert by position, e.g. page 2 maps to R.id.sms.
        val bvItems =
            mutableListOf(R.id.main, R.id.objects, R.id.sms)


        val navFragments = sharedViewModel.getNavFragments()

        val adapter =
            ViewPagerAdapter(
                supportFragmentManager
            )
        // Pages are added in the map's iteration order, which must line up with bvItems.
        for (item in navFragments) {
            adapter.addFragment(item.value, item.key)
        }

        vpSetup.adapter = adapter

        // Set before the listener exists, so this only highlights the first item; the pager
        // already starts at page 0.
        bnSetup.selectedItemId = bvItems[0]

        bnSetup.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                bvItems[0] -> vpSetup.currentItem = 0

                bvItems[1] -> vpSetup.currentItem = 1

                bvItems[2] -> vpSetup.currentItem = 2
            }
            // Returning true lets the bar show the tapped item as selected.
            true
        }
        vpSetup.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // This re-fires the item listener, which sets the same page again and so stops
                // there.
                bnSetup.selectedItemId = bvItems[position]
            }

        })
    }

    private fun setupObservers() {
        sharedViewModel.observeErrorMessage().observe(this,
            Observer {
                // A null message falls back to a generic error string.
                onGlobalErrorHappened(it ?: getString(R.string.errorHappened))
            })

        // Any emitted value counts as success.
        sharedViewModel.observeSeuccessStatus().observe(this, Observer {
            onGlobalSuccess("Saved")
            onBackPressed()
        })

    }

    private fun onGlobalSuccess(message: String) {

        Toast.makeText(
            this, message
            , Toast.LENGTH_SHORT
        ).show()
    }

    private fun onGlobalErrorHappened(message: String) {

        Toast.makeText(
            this, message
            , Toast.LENGTH_SHORT
        ).show()
    }


}
