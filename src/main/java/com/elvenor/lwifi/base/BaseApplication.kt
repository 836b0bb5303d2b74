/*
 * Application entry point. It stores itself as a global instance, then polls once a second through
 * a Handler until AppPrefs.canInit() is true. At that point it runs the startup work and sets the
 * flag that isReady() reports. On Android P and later, secondary processes get their own WebView
 * data directory.
 */
package com.elvenor.lwifi.base

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.webkit.WebView
import app.wifi.prefs.AppPrefs

open class BaseApplication : Application() {
    companion object {

        private var ready = false

        lateinit var instance: BaseApplication

        /**
         * ready is set only after initAll returns, so isReady() does not report true before the
         * startup work has run.
         */
        private fun BaseApplication.onAppReady() {
            initAll()
            ready = true
        }

        fun getContext(): Context {
            return instance
        }

        fun isReady(): Boolean {
            return ready
        }
    }

    /**
     * Message 1 is the only one handled. It keeps rescheduling itself every 1000 ms until canInit
     * succeeds, and stops after onAppReady runs.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                1 -> {
                    if (AppPrefs.canInit()) {
                        onAppReady()
                    } else {
                        // Check again in a second
                        msg.target.sendEmptyMessageDelayed(1, 1000)
                    }
                }
            }
            return false
        }

    })

    override fun onCreate() {
        super.onCreate()
        // ready stays false until the startup work has run.
        ready = false
        instance = this
        handler.sendEmptyMessage(1)

        // Give WebViews in secondary processes their own data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (packageName != processName) {
                // The suffix must be set before any WebView is used in the process, because
                // processes may not share one WebView data directory.
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    private fun initAll() {
        initHooks()
    }

    private fun initHooks() {

    }
}
