/*
 * Shows the POI icons fetched from the server in a grid, marks the icon whose id came in the
 * "key_icon" int extra, and returns the icon the user taps. onCreate reads that id, sizes the
 * grid, wires the adapter's tap callback to sendResultBack and then starts makeCall, whose
 * callback fills the adapter. A tap finishes with RESULT_OK and the icon as JSON in "key_icon".
 * The close button and every failure path of the request finish with RESULT_CANCELED.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.activitysForResults

import android.app.Activity
import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.poi.icons.GetPoiIconsResponse
import android.gpswox.com.gpswoxclientv3.models.poi.icons.PoiIcon
import android.gpswox.com.gpswoxclientv3.utils.adapters.PoiIconSelectAdapter
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PoiIconSelectActivity : AppCompatActivity() {

    /**
     * Id of the icon to pre-mark, or 0 when the caller passed none; it is compared as text against
     * each icon's string id.
     */
    private var selectedIconID: Int = 0
    private lateinit var adapter: PoiIconSelectAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_poi_icon_select)

        selectedIconID = intent.getIntExtra("key_icon",0)
        Log.e("iconId","selectedIconId $selectedIconID")
        // Columns are fitted to a 68 dp cell: 1080 px at density 2.625 is about 411 dp, and 411 /
        // 68 ≈ 6.05, so the grid gets 6 columns.
        val noOfColumns = calculateNoOfColumns(this, 68F)

        adapter = PoiIconSelectAdapter {
           sendResultBack(it)
        }

        findViewById<RecyclerView>(R.id.rvIconSelect).layoutManager = GridLayoutManager(this, noOfColumns)
        findViewById<RecyclerView>(R.id.rvIconSelect).adapter = adapter

        // Started only after the adapter exists, since the response callback submits the list into
        // it.
        makeCall()

        findViewById<FloatingActionButton>(R.id.fabClosePoiIconSelect).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun sendResultBack (icon: PoiIcon){
        // Reuses the launching intent, so the caller's extras come back too, and "key_icon" now
        // holds a JSON string instead of the int id that was sent in.
        val returnIntent = intent
        returnIntent.putExtra("key_icon",Gson().toJson(icon))
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun calculateNoOfColumns(
        context: Context,
        columnWidthDp: Float
    ): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        // Adding 0.5 before toInt rounds to the nearest count: 6.05 gives 6, while 6.6 gives 7.
        return (screenWidthDp / columnWidthDp + 0.5).toInt()
    }

    private fun makeCall(){
        NetworkingManager.invoke().getAllIcons().enqueue(object : Callback<GetPoiIconsResponse>{
            override fun onFailure(call: Call<GetPoiIconsResponse>, t: Throwable) {
                showError(t.localizedMessage ?: getString(R.string.errorHappened))
            }

            override fun onResponse(
                call: Call<GetPoiIconsResponse>,
                response: Response<GetPoiIconsResponse>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()?.items
                    // A null or empty item list is treated as an error, which closes the screen.
                    if (responseBody != null && responseBody.isNotEmpty()) {
                        findViewById<ProgressBar>(R.id.pbLoader).visibility = View.GONE
                        var icons = responseBody.toMutableList()
                        icons.forEach {
                            // Only an icon whose id equals the incoming id gets the flag; with no
                            // match, nothing is pre-marked.
                            if (it.id == selectedIconID.toString()){
                                it.shouldBeSelected = true
                            }
                        }
                        adapter.submitList(icons)
                    } else {
                        showError(getString(R.string.something_wrong))
                    }
                } else if (response.errorBody() != null) {
                    val finalMessage = NetworkingHelper.handleErrorBody(response.errorBody()!!)
                    showError(finalMessage)
                } else {
                    showError(getString(R.string.errorHappened))
                }
            }

        })
    }

    /**
     * Every failure closes the screen, so the caller sees only RESULT_CANCELED, and the message is
     * shown as a toast.
     */
    private fun showError(message: String) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show()
        setResult(RESULT_CANCELED)
        finish()
    }
}
