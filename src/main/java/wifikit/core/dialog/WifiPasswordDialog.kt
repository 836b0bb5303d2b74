/*
 * Shows a full-width, focusable popup that names the network and holds a password field. Confirm
 * first closes the popup, then passes the network and the typed text to onConfirm. The text is not
 * checked here. Closing the popup any other way never calls onConfirm.
 */
package wifikit.core.dialog

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.oneonestep.faststepwifi.R
import wifikit.core.bean.WifiInfo

/**
 * Asks the password of a network in a popup over the given parent.
 */
object WifiPasswordDialog {
    fun show(activity: Activity, parent: View, wifi: WifiInfo, onConfirm: (WifiInfo, String) -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_password, null)
        // The final true makes the popup focusable, so its EditText can take keyboard input.
        val popup = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        view.findViewById<TextView>(R.id.tv_password_wifi_name).text = wifi.getName()
        view.findViewById<TextView>(R.id.tv_password_confirm).setOnClickListener {
            popup.dismiss()
            onConfirm(wifi, view.findViewById<EditText>(R.id.et_password).text.toString())
        }
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0)
    }
}
