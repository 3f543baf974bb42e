// Stand-in for the ShPref library (net.alexandroid.shpref), which no registry serves here: a small
// SharedPreferences wrapper with only the members this app calls.
package net.alexandroid.shpref

import android.content.Context
import android.content.SharedPreferences

/**
 * Wraps one private SharedPreferences file that init must open first; put stores each value by its
 * runtime type, falling back to toString, then applies or commits per init's mode.
 */
object ShPref {
    const val APPLY = 0
    const val COMMIT = 1

    private lateinit var prefs: SharedPreferences
    private var mode = APPLY

    @JvmStatic
    fun init(context: Context, mode: Int) {
        prefs = context.getSharedPreferences(context.packageName + "_ShPref", Context.MODE_PRIVATE)
        this.mode = mode
    }

    @JvmStatic
    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        if (mode == COMMIT) editor.commit() else editor.apply()
    }

    @JvmStatic
    fun getString(key: String): String = getString(key, "")

    @JvmStatic
    fun getString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
}
