/*
 * A popup sized to the content of popup_scan. show places it in the middle of the window that
 * holds the given view, with no offset; closing it uses PopupWindow's own dismiss.
 */
package com.elvenor.lwifi.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.oneonestep.faststepwifi.R

/**
 * The "connecting" popup of the main screen.
 */
class ScanPopup(activity: Activity) : PopupWindow(
    LayoutInflater.from(activity).inflate(R.layout.popup_scan, null),
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
) {
    fun show(parent: View) {
        showAtLocation(parent, Gravity.CENTER, 0, 0)
    }
}
