/*
 * Shows Sensor items in a RecyclerView, one item_sensor row per sensor with its name, value text
 * and an icon picked from its type. New lists arrive through ListAdapter's submitList, where
 * DIFF_CALLBACK matches old and new sensors by id and redraws a matched row only if its value text
 * changed. onCreateViewHolder inflates a row, and onBindViewHolder takes the item at the position
 * and hands it to ViewHolder.bindData. bindData fills every view afresh, so a recycled row keeps
 * nothing from the sensor it showed before.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.annotation.SuppressLint
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class SensorsAdapter : ListAdapter<Sensor, SensorsAdapter.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<Sensor>() {
                override fun areItemsTheSame(oldItem: Sensor, newItem: Sensor): Boolean {
                    return oldItem.id == newItem.id
                }

                @SuppressLint("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: Sensor, newItem: Sensor): Boolean {
                    // Only value is compared, so a sensor whose name or type changes while its
                    // value stays the same keeps its old text and icon until it is bound again for
                    // another reason.
                    return oldItem.value == newItem.value
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sensor, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        return holder.bindData(item)
    }

    inner class ViewHolder(private val binding: View) : RecyclerView.ViewHolder(binding) {
        fun bindData(sensor: Sensor) {
            binding.findViewById<TextView>(R.id.tvSensorName).text = sensor.name
            binding.findViewById<TextView>(R.id.tvSensorValue).text = sensor.value

            // Types match by exact, case-sensitive string equality, so "Door" or an unlisted type
            // such as "temperature" falls to the generic sensor icon. Every branch sets an image,
            // which keeps a reused row from showing the previous sensor's icon.
            when (sensor.type) {
                "door" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(
                        R.drawable.ic_car_doors)
                }

                "speed" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(R.drawable.ic_speedometer)
                }

                "battery" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(
                        R.drawable.ic_battery)
                }

                "ignition" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(
                        R.drawable.ic_key)
                }

                "satellites" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(R.drawable.ic_satellite)
                }

                "acc" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(R.drawable.ic_ignition)
                }

                "gsm" -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(R.drawable.ic_mobile_signal)
                }

                else -> {
                    binding.findViewById<ImageView>(R.id.ivSensorImage).setImageResource(R.drawable.ic_sensor)
                }
            }
        }
    }
}
