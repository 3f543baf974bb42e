/*
 * Lets the user pick a device icon or arrow colors on three pager pages and hands the choice back
 * to the caller through setResult. onCreate loads the incoming extras into IconSelectViewModel and
 * then observes it. The fragment map builds the pager and bottom navigation. A selected icon or
 * arrow info is written to "icon_result_data" on the launching intent, which returns RESULT_OK and
 * finishes. Back and the exit button both return RESULT_CANCELED. Tabs and swipes each move the
 * other, so the selected tab follows the visible page.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select

import android.app.Activity
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.viewmodels.IconSelectViewModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.ViewPagerAdapter
import android.gpswox.com.gpswoxclientv3.utils.viewpager_transformers.AccordionTransformer
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import java.util.HashMap
import androidx.lifecycle.ViewModelProviders

class IconSelectActivity : AppCompatActivity() {

  companion object {
    /**
     * Keys into the map emitted by observeSelectedIconId, read by the result observer.
     */
    const val KEY_ID = 13
    const val KEY_TYPE = 11
  }

  private val viewModel: IconSelectViewModel by lazy {
    ViewModelProviders.of(this).get(IconSelectViewModel::class.java)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_icon_select)

    checkIntentExtras(intent)
    setObservers()

    findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener {
      onBackPressed()
    }
  }

  /**
   * Super is not called; the activity finishes directly with RESULT_CANCELED and an empty intent,
   * so the caller receives no selection.
   */
  override fun onBackPressed() {
    setResult(Activity.RESULT_CANCELED, Intent())
    finish()
  }

  private fun checkIntentExtras(intent: Intent?) {
    // A non-zero icon id wins; otherwise the arrow JSON is tried.
    if (intent != null && intent.getIntExtra("icon_id_extra", 0) != 0) {
      viewModel.setSelectedIconId(intent.getIntExtra("icon_id_extra", 0))
    } else if (intent?.getStringExtra("arrow_json_extra") != "") {
      try {
        val arrowInfo = Gson().fromJson(
            intent?.getStringExtra("arrow_json_extra"), ArrowsColorsModel::class.java
        )
        arrowInfo?.apply {
          viewModel.setArrowInfo(this)
        }
      } catch (e: Exception) {
        Log.e("arrowData", "Error while fromJson arrowInfo, info: $e")
      }
    }
  }

  private fun setObservers() {
    viewModel.getNavFragments().observe(this, Observer {
      setupNavigation(it)
    })

    viewModel.observeSelectedIconId().observe(this, Observer {
      it?.apply {
        // The result reuses the launching intent, so its original extras go back to the caller as
        // well.
        intent.putExtra("icon_result_data", this[KEY_ID]?.toInt())
        intent.putExtra("icon_result_type", this[KEY_TYPE])
        setResult(Activity.RESULT_OK, intent)
        // Clearing the value before finish means that a re-delivered null hits the it?.apply guard
        // and does nothing.
        viewModel.setSelectedIconIdForResult(null)
        finish()
      }
    })

    viewModel.observeArrowInfo().observe(this, Observer {
      // Arrow results use the same "icon_result_data" key as icon results, but they store a JSON
      // String there, whereas icon results store an Int.
      intent.putExtra("icon_result_data", Gson().toJson(it))
      setResult(Activity.RESULT_OK, intent)
      viewModel.setSelectedIconIdForResult(null)
      finish()
    })
  }

  private fun setupNavigation(navFragments: HashMap<String, Fragment>) {
    // An item's index here equals its pager position, matching the setCurrentItem calls below;
    // onPageSelected uses it to map a page back to its tab.
    val listOfBottomNavItems = mutableListOf<Int>().apply {
      add(R.id.arrow)
      add(R.id.rotating)
      add(R.id.icon)
    }

    val adapter = ViewPagerAdapter(supportFragmentManager)
    // Pages are added in the map's iteration order, with each key passed alongside its fragment.
    navFragments.forEach { adapter.addFragment(it.value, it.key) }

    findViewById<ViewPager>(R.id.vpIconsSelect).adapter = adapter
    findViewById<ViewPager>(R.id.vpIconsSelect).setPageTransformer(false, AccordionTransformer())
    // This is set before the selection listener is attached, so it does not move the pager.
    findViewById<BottomNavigationView>(R.id.bnvIcons).selectedItemId = R.id.arrow

    findViewById<BottomNavigationView>(R.id.bnvIcons).setOnNavigationItemSelectedListener {
      when (it.itemId) {
        R.id.arrow -> {
          findViewById<ViewPager>(R.id.vpIconsSelect).setCurrentItem(0)
        }
        R.id.rotating -> {
          findViewById<ViewPager>(R.id.vpIconsSelect).setCurrentItem(1)
        }
        R.id.icon -> {
          findViewById<ViewPager>(R.id.vpIconsSelect).setCurrentItem(2)
        }
      }
      // Returning true marks the tapped item as selected.
      true
    }

    findViewById<ViewPager>(R.id.vpIconsSelect).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

      override fun onPageScrolled(position: Int,
                                  positionOffset: Float,
                                  positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        Log.e("pageChange", "pagePosition $position")
        findViewById<BottomNavigationView>(R.id.bnvIcons).selectedItemId = listOfBottomNavItems[position]
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })

  }
}
