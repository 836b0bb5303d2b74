/*
 * Shows a web page inside an activity. start() puts a url and a title into intent extras, and
 * onCreate reads them back. It then sets the toolbar title, configures the WebView and loads the
 * url if one was given. Tapping anywhere on the toolbar finishes the activity.
 */
package com.elvenor.lwifi.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.elvenor.lwifi.base.BaseActivity
import com.elvenor.lwifi.view.CustomToolBar
import com.oneonestep.faststepwifi.R

class WebActivity : BaseActivity(R.layout.activity_web) {
    private var url: String? = null
    private var title: String? = null

    companion object {
        /**
         * NEW_TASK lets a non-activity context such as the application start this screen; any
         * exception is swallowed, so the caller learns nothing of a failed start.
         */
        fun start(context: Context, url: String, title: String) {
            try {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                // A page that cannot be opened is silently skipped
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        // These keys must match the ones written in start(); a missing extra gives null.
        title = intent?.getStringExtra("title")
        url = intent?.getStringExtra("url")

        (findViewById<CustomToolBar>(R.id.custom_toolbar)).run {
            // A null title falls back to a fixed default string.
            setCustomBarTitle(title ?: "关于我们")
            setOnClickListener {
                finish()
            }
        }
        (findViewById<WebView>(R.id.webview)).apply {
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.allowContentAccess = true
            // JavaScript and content-provider access stay on, while pages loaded from file URLs
            // may not read other files or cross-origin content.
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false

            settings.domStorageEnabled = true                     // 打开本地缓存提供JS调用
            settings.databaseEnabled = true                       // 打开本地缓存提供JS调用
            settings.useWideViewPort = true
            settings.setAppCacheEnabled(true)
        }.also {
            // When url is null nothing is loaded and the WebView stays blank.
            url?.apply {
                it.loadUrl(this)
            }
        }
    }
}
