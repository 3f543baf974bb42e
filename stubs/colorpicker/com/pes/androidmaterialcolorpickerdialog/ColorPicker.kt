// Stand-in for the material colour picker dialog (com.pes.androidmaterialcolorpickerdialog), which no
// registry serves here: a dialog with a swatch and red, green and blue sliders, and only the members the
// app calls.
package com.pes.androidmaterialcolorpickerdialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar

fun interface ColorPickerCallback {
    fun onColorChosen(color: Int)
}

/**
 * Unlike the library's dialog, which also shows each channel's number and a hex field for typing a
 * colour, this one offers only the swatch, three sliders and an OK button.
 */
class ColorPicker(activity: Activity, red: Int, green: Int, blue: Int) : Dialog(activity) {

    private val swatch = View(activity)
    private val sliders = listOf(red, green, blue).map { value ->
        SeekBar(activity).apply {
            max = 255
            progress = value
        }
    }
    private var callback: ColorPickerCallback? = null
    private var autoClose = false

    /** The colour the sliders show now. */
    val color: Int get() = Color.rgb(sliders[0].progress, sliders[1].progress, sliders[2].progress)

    init {
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(swatch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
        sliders.forEach { slider ->
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    swatch.setBackgroundColor(color)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            layout.addView(slider)
        }
        layout.addView(Button(activity).apply {
            text = activity.getString(android.R.string.ok)
            setOnClickListener {
                callback?.onColorChosen(color)
                if (autoClose) dismiss()
            }
        })
        swatch.setBackgroundColor(color)
        setContentView(layout)
    }

    fun enableAutoClose() {
        autoClose = true
    }

    fun setCallback(listener: ColorPickerCallback) {
        callback = listener
    }
}
