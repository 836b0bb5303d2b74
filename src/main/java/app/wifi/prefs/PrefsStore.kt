/*
 * Wraps one named SharedPreferences file in private mode, fetched from the application context on
 * every call. It offers a string reader and a writer that picks the typed put from the value's
 * runtime type.
 */
package app.wifi.prefs

import android.content.Context
import android.content.SharedPreferences
import com.elvenor.lwifi.base.BaseApplication

open class PrefsStore(private val prefsName: String) {

    private fun getPrefs(): SharedPreferences {
        return BaseApplication.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    fun getString(key: String, defaultValue: String?): String? {
        val result = getPrefs().getString(key, defaultValue)
        // Falls back to defaultValue when the stored value is null.
        return result ?: defaultValue
    }

    fun putValue(key: String, value: Any) {
        val editor = getPrefs().edit()
        // Types not listed are stored as text, so a Double 1.5 is saved as "1.5" and must be read
        // back with getString.
        when (value) {
            is String -> {
                editor.putString(key, value)
            }
            is Boolean -> {
                editor.putBoolean(key, value)
            }
            is Int -> {
                editor.putInt(key, value)
            }
            is Long -> {
                editor.putLong(key, value)
            }
            is Float -> {
                editor.putFloat(key, value)
            }
            else -> {
                editor.putString(key, value.toString())
            }

        }
        // apply updates memory at once and writes to disk in the background, reporting no success
        // or failure.
        editor.apply()
    }
}
