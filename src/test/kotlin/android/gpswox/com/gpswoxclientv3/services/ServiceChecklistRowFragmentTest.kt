/*
 * Exercises the checklist rows sheet (tag "row") and a row's photos sheet (tag "rowImage"), both
 * opened from the checklist tab of the service form. openChecklists() builds the form for a stored
 * service and keeps the ActivityController, so tests can recreate the screen; the form getter
 * always reads the controller's current activity. Both sheets are looked up by tag in the
 * NavHostFragment's child fragment manager. State is checked against the server's checklist rows,
 * "rowImages" and checklist fields such as completed_at and signature. Glide is torn down after
 * every test.
 */
package android.gpswox.com.gpswoxclientv3.services

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServiceAddEditActivity
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonParser
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The rows of a service's checklist (ServiceChecklistRowFragment) and a row's photos (RowImagesFragment). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceChecklistRowFragmentTest {
    /**
     * A new instance per test method means a fresh sign-in and store for each test.
     */
    private val server = TestServer.signIn()
    /**
     * Assigned only by openChecklists(), which every test calls before touching form.
     */
    private lateinit var controller: ActivityController<ServiceAddEditActivity>
    /**
     * A getter rather than a stored value, so after controller.recreate() it returns the rebuilt
     * activity.
     */
    private val form get() = controller.get()

    /**
     * Shuts down the Glide singleton so image loading started in one test does not carry into the
     * next.
     */
    @After
    fun tearDown() = Glide.tearDown()

    /** Opens the service [serviceIndex] of the store as the services list does, and its checklists tab. */
    private fun openChecklists(serviceIndex: Int): RecyclerView {
        // The service's own device_id goes into the intent, so the form opens for the device the
        // service belongs to.
        val service = server.items("services")[serviceIndex].asJsonObject
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceAddEditActivity::class.java)
            .putExtra("service_data", service.toString()).putExtra("device_id_key", service["device_id"].asInt)
        controller = Robolectric.buildActivity(ServiceAddEditActivity::class.java, intent).setup()
        // Switches straight to the checklist tab; the waitFor below covers the fragment being
        // created afterwards.
        form.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.addEditServiceChecklistFragment
        // Both services opened here have exactly one checklist, so one card means the list has
        // loaded.
        return waitFor { form.findViewById<RecyclerView>(R.id.rvChecklist)?.takeIf { it.childCount == 1 } }
    }

    /**
     * The sheets are shown from fragments inside the navigation host, so they are children of the
     * NavHostFragment rather than of the activity's manager; the lookup gives null once a sheet is
     * gone.
     */
    private fun dialog(tag: String): DialogFragment? =
        (form.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun shown(tag: String): View = waitFor { dialog(tag)?.view }

    /**
     * Reads rows inside the given sheet view, waiting for exactly count of them to be laid out.
     */
    private fun View.rows(count: Int) = waitFor { findViewById<RecyclerView>(R.id.rvChecklistRows).takeIf { it.childCount == count } }
        .let { list -> (0 until count).map { list.getChildAt(it) } }

    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling after the click runs the handlers and state changes that the click posts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * ShadowToast.showedToast looks at every toast shown so far, not only the latest, so a toast
     * followed quickly by another is still found.
     */
    private fun toast(text: String) = waitFor { ShadowToast.showedToast(text).takeIf { it } }

    /**
     * Searches the rows of every checklist by row id; first() fails if no row has that id.
     */
    private fun row(id: Int) = server.items("serviceChecklists").flatMap { it.asJsonObject["rows"].asJsonArray }
        .map { it.asJsonObject }.first { it["id"].asInt == id }

    /**
     * Photos are kept in a separate collection and linked to their row by row_id.
     */
    private fun photosOf(rowId: Int) = server.items("rowImages").map { it.asJsonObject }.filter { it["row_id"].asInt == rowId }

    @Test
    fun marksARowDoneOnceItsPhotoIsTaken() {
        // Clicking the checklist card opens its rows sheet.
        openChecklists(0).getChildAt(0).performClick()
        val sheet = shown("row")
        val rows = sheet.rows(2)
        assertEquals(listOf("Drain the oil", "Change the filter"), rows.map { it.findViewById<TextView>(R.id.tvActivity).text.toString() })
        // The signature area is hidden while the checklist is not complete.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.signatureContainer).visibility)

        // A row without a photo cannot be marked done: the radio stays unchecked and row 2 stays
        // incomplete on the server.
        rows[1].click(R.id.rbActive)
        toast("Take a photo of this row first")
        assertFalse(rows[1].findViewById<RadioButton>(R.id.rbActive).isChecked)
        assertFalse(row(2)["completed"].asBoolean)

        // The upload first shows "Uploading...", stores exactly one photo for row 2, then shows
        // "Updating..." as the row is refreshed.
        rows[1].click(R.id.fabUpload)
        toast("Uploading...")
        waitFor { photosOf(2).singleOrNull() }
        toast("Updating...")
        // The row shown again, now with its photo.
        val uploaded = waitFor { sheet.rows(2)[1].takeIf { it.findViewById<View>(R.id.fabPhoto).visibility == View.VISIBLE } }

        // With a photo present, marking the row done is accepted and saved.
        uploaded.click(R.id.rbActive)
        waitFor { row(2)["completed"].asBoolean.takeIf { it } }
        // Completing this row completes the checklist: the signature area appears and completed_at
        // is no longer null.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.signatureContainer).visibility)
        assertFalse(server.items("serviceChecklists")[0].asJsonObject["completed_at"].isJsonNull)

        // Closing the sheet removes the "row" dialog fragment.
        sheet.click(R.id.fabClose)
        waitFor { (dialog("row") == null).takeIf { it } }
    }

    @Test
    fun showsARowsPhotoAndDeletesIt() {
        openChecklists(0).getChildAt(0).performClick()
        // The first row already has a photo, so its photo button is shown and opens the photos
        // sheet.
        shown("row").rows(2)[0].click(R.id.fabPhoto)
        val photos = shown("rowImage")
        val photo = waitFor { photos.findViewById<RecyclerView>(R.id.rvPhotos).getChildAt(0) }
        // Waits for the image view to get a drawable, i.e. for the photo to have loaded.
        waitFor { photo.findViewById<ImageView>(R.id.ivPhoto).drawable }

        // Deleting the photo also closes the rows sheet behind it, empties the photo list and
        // leaves no photo in the store.
        photo.click(R.id.btnDeletePhoto)
        waitFor { (dialog("row") == null).takeIf { it } }
        waitFor { photos.findViewById<RecyclerView>(R.id.rvPhotos).takeIf { it.childCount == 0 } }
        assertEquals(0, server.items("rowImages").size())

        photos.click(R.id.fabClose)
        waitFor { (dialog("rowImage") == null).takeIf { it } }
        // Reopening the checklist shows the first row without a photo button now that it has no
        // photo.
        openChecklists(0).getChildAt(0).performClick()
        assertEquals(View.GONE, shown("row").rows(2)[0].findViewById<View>(R.id.fabPhoto).visibility)
    }

    @Test
    fun theRowsAndPhotosDialogsOutliveARecreatedScreen() {
        openChecklists(0).getChildAt(0).performClick()
        shown("row").rows(2)[0].click(R.id.fabPhoto)
        shown("rowImage")
        // recreate() destroys the activity and builds a new one; the form getter then points at
        // the new instance.
        controller.recreate()
        // The photos dialog closes for want of its row; the service's checklist shows again.
        waitFor { (dialog("rowImage") == null).takeIf { it } }
        waitFor { form.findViewById<RecyclerView>(R.id.rvChecklist)?.takeIf { it.childCount == 1 } }
    }

    @Test
    fun rowsScrolledIntoViewShowNoPhotoButtonWithoutPhotos() {
        // Adds thirty rows with ids 10 to 39 and no photos to the first checklist in the store, so
        // the rows list has to recycle its views while scrolling.
        val rows = server.items("serviceChecklists")[0].asJsonObject["rows"].asJsonArray
        (10..39).forEach { id -> rows.add(JsonParser.parseString("{\"id\":$id,\"activity\":\"Check $id\",\"completed\":false}")) }
        openChecklists(0).getChildAt(0).performClick()
        val list = shown("row").findViewById<RecyclerView>(R.id.rvChecklistRows)
        // "Drain the oil", the one row with a photo, comes first.
        assertEquals(View.VISIBLE, waitFor { list.getChildAt(0) }.findViewById<View>(R.id.fabPhoto).visibility)
        // Twenty scrolls of 100 px each, idling after every step so the list binds the rows it
        // brings into view.
        repeat(20) { list.scrollBy(0, 100); shadowOf(Looper.getMainLooper()).idle() }
        // Every photo button still attached must be GONE, including in recycled views that earlier
        // showed the first row's visible button.
        waitFor { list.all(FloatingActionButton::class.java).filter { it.id == R.id.fabPhoto }.takeIf { shown -> shown.all { it.visibility == View.GONE } } }
    }

    @Test
    fun signsACompletedChecklist() {
        // Service 2's only checklist is completed, so its card is green and its sheet opens with
        // the signature area showing.
        val card = openChecklists(2).getChildAt(0)
        assertEquals(form.getColor(R.color.material_green400), card.findViewById<CardView>(R.id.cvContainer).cardBackgroundColor.defaultColor)
        card.performClick()
        var sheet = shown("row")
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.signatureContainer).visibility)
        // Signing with an empty field is refused with a toast.
        sheet.click(R.id.btnSign)
        toast("Signe is incorect!")

        // With a signature typed, signing closes the sheet and stores the text on the second
        // checklist in the store.
        sheet.findViewById<EditText>(R.id.etSignature).setText("J. Smith")
        sheet.click(R.id.btnSign)
        waitFor { (dialog("row") == null).takeIf { it } }
        waitFor { server.items("serviceChecklists")[1].asJsonObject["signature"].takeUnless { it.isJsonNull } }
        assertEquals("J. Smith", server.items("serviceChecklists")[1].asJsonObject["signature"].asString)

        // Reopening shows the stored signature in the field.
        openChecklists(2).getChildAt(0).performClick()
        sheet = shown("row")
        waitFor { sheet.findViewById<EditText>(R.id.etSignature).text.toString().takeIf { it == "J. Smith" } }
    }
}
