/*
 * Opens the system Wi-Fi settings screen, started from the given activity so no new-task flag is
 * needed.
 */
package wifikit.core.util

import android.app.Activity
import android.content.Intent
import android.provider.Settings

object WifiSettingsHelper {
    fun openWifiSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
}
