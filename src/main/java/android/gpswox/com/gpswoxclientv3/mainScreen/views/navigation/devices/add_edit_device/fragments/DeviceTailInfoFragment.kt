/*
 * Shows and edits a device's tail color and tail length, and keeps both in an
 * AddEditSharedViewModel scoped to the host activity. onViewCreated resolves the primary color
 * first. onActivityCreated then calls checkData, which fills the button, swatch and length field
 * from the view model or seeds defaults, and only afterwards setListeners attaches the text
 * watcher and the color picker. From then on, user input writes into the view model and updates
 * the on-screen swatch.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditSharedViewModel
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.pes.androidmaterialcolorpickerdialog.ColorPicker

class DeviceTailInfoFragment : Fragment(R.layout.fragment_device_tail_info) {

  /**
   * Scoped to the host activity, so every fragment that asks for it in that activity gets the same
   * instance; an activity must be attached when this is first read.
   */
  internal val sharedViewModel: AddEditSharedViewModel by lazy {
    ViewModelProviders.of(activity!!).get(
        AddEditSharedViewModel::class.java)
  }

  /**
   * Stays 0 until onViewCreated runs; checkData and the color picker both read it afterwards.
   */
  private var primaryColor = 0

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Falls back to opaque blue when no context is attached
    primaryColor = context?.colorFromRes(R.color.primary) ?: Color.BLUE
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    checkData()
    setListeners()
  }

  private fun checkData() {
    // A stored color that checkColor accepts is shown as is; otherwise the primary color replaces
    // it in the view model.
    if (sharedViewModel.checkColor(sharedViewModel.tailColor)) {
      setTextOnButton(sharedViewModel.tailColor)
      requireView().findViewById<TextView>(R.id.colorShowContainer)
          .setBackgroundColor(Color.parseColor(sharedViewModel.tailColor))
    } else {
      // toHexString keeps the alpha byte, e.g. Color.BLUE 0xFF0000FF becomes "#ff0000ff", which
      // Color.parseColor reads as #AARRGGBB.
      setTextOnButton("#" + Integer.toHexString(primaryColor))
      sharedViewModel.tailColor = "#" + Integer.toHexString(primaryColor)
      requireView().findViewById<TextView>(R.id.colorShowContainer)
          .setBackgroundColor(primaryColor)
    }

    // Both branches leave the field showing the stored length, with 0 shown as "0".
    if (sharedViewModel.tailLength != 0) {
      requireView().findViewById<TextInputEditText>(R.id.etTailLength)
          .setText(sharedViewModel.tailLength.toString())
    } else {
      sharedViewModel.tailLength = 0
      requireView().findViewById<TextInputEditText>(R.id.etTailLength).setText("0")
    }
  }

  private fun setTextOnButton(tailColor: String) {
    val newColorText = getString(R.string.tail_color) + " " + tailColor
    requireView().findViewById<Button>(R.id.btnTailColor).text = newColorText
  }

  private fun setListeners() {
    val numberRegex = "\\d+(?:\\.\\d+)?".toRegex()
    // Stores the typed tail length once the input is a valid number
    val tailLengthWatcher = object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null && numberRegex.matches(s)) {
          sharedViewModel.tailLength = s.toString().toDouble().toInt()
        }
      }
    }
    requireView().findViewById<TextInputEditText>(R.id.etTailLength).addTextChangedListener(tailLengthWatcher)

    requireView().findViewById<Button>(R.id.btnTailColor).setOnClickListener {
      // The picker opens at the primary color's red, green and blue bytes, taken by shifting and
      // masking; for Color.BLUE they are 0, 0 and 255, and alpha is dropped.
      val picker = ColorPicker(activity!!, primaryColor ushr 16 and 0xFF,
          primaryColor ushr 8 and 0xFF, primaryColor and 0xFF)
      picker.enableAutoClose()
      // Each chosen color updates the button label, the stored "#"-prefixed hex string and the
      // swatch.
      picker.setCallback { color ->
        setTextOnButton(Integer.toHexString(color))
        sharedViewModel.tailColor = "#" + Integer.toHexString(color)
        requireView().findViewById<TextView>(R.id.colorShowContainer).setBackgroundColor(color)
      }
      picker.show()
    }
  }
}
