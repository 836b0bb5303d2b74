/*
 * Common base for activities. It passes the layout id to AppCompatActivity, marks the window
 * secure and paints the status bar white on create. On every resume it subscribes to AppEventHub
 * and forwards non-null events to the overridable onEvent. It also offers helpers that bring
 * MainActivity back to the top and that request storage or camera permissions, running the
 * callback at once when no request is made.
 */
package com.elvenor.lwifi.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.AppEvent
import app.events.AppEventHub
import com.elvenor.lwifi.activity.MainActivity
import com.oneonestep.faststepwifi.R

open class BaseActivity(layoutId: Int) : AppCompatActivity(layoutId), Observer<AppEvent> {
    open fun onEvent(event: AppEvent) {

    }

    /**
     * Null events stop here, so subclasses overriding onEvent only ever receive non-null values.
     */
    override fun onChanged(t: AppEvent?) {
        t?.let {
            onEvent(it)
        }
    }


    /**
     * Below Lollipop this does nothing; on newer versions the flag is needed for statusBarColor to
     * take effect.
     */
    fun applyStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps window content out of screenshots and non-secure displays for every
        // subclass.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Subclasses that call applyStatusBarColor after super.onCreate replace this white
        // default, as WebActivity does.
        applyStatusBarColor(resources.getColor(R.color.white))
    }

    override fun onResume() {
        super.onResume()
        // The activity registers itself as both owner and observer each time it resumes, not once
        // in onCreate.
        AppEventHub.observe(this, this)
    }

    fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking a
        // new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    fun requestStoragePermission(
        context: Context,
        requestCode: Int,
        hasPermissionCallback: () -> Unit
    ) {
        // Before API 23 permissions are granted at install, so the callback runs directly.
        // Otherwise a missing read grant requests read and write together, and the outcome arrives
        // through onRequestPermissionsResult with requestCode, not through the callback.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), requestCode
            )
        } else {
            hasPermissionCallback.invoke()
        }
    }

    fun requestCameraPermission(
        context: Context,
        requestCode: Int,
        hasPermissionCallback: () -> Unit
    ) {
        // The camera flow is the same: the callback runs only when no request is made, and after a
        // request the caller handles the result by requestCode.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA
                ), requestCode
            )
        } else {
            hasPermissionCallback.invoke()
        }
    }
}
