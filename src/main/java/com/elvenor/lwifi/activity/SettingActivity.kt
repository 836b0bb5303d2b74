/*
 * Binds each row of the settings page to one action. Feedback and about-us open their activities.
 * The privacy and agreement rows open WebActivity with a fixed URL and title. Clear cache clears,
 * then later shows a toast and goes to the main activity. Back finishes the page.
 */
package com.elvenor.lwifi.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R
import core.wifi.main.util.CacheUtils
import core.wifi.main.util.ToastUtil

/**
 * Settings page of the app.
 */
class SettingActivity : BaseActivity(R.layout.activity_setting) {

    companion object {
        /**
         * These two URLs are passed to WebActivity together with the title of each page.
         */
        private const val URL_PRIVACY = "https://docs.example/doc/privacy-policy"
        private const val URL_AGREEMENT = "https://docs.example/doc/user-agreement"
    }

    private fun bindClickListeners() {
        findViewById<RelativeLayout>(R.id.setting_feedback).setOnClickListener {
            FeedUsActivity.start(this)
        }

        findViewById<RelativeLayout>(R.id.setting_clear_cache).setOnClickListener {
            CacheUtils.clearCache(this)
            // The toast and the navigation run 2000 ms after clearCache returns, posted through
            // the clicked row's view.
            it.postDelayed({
                ToastUtil.show("清理成功")
                startMainActivity()
            }, 2000L)
        }

        findViewById<RelativeLayout>(R.id.setting_privacy).setOnClickListener {
            WebActivity.start(this, URL_PRIVACY, "隐私说明")
        }

        findViewById<RelativeLayout>(R.id.setting_agreement).setOnClickListener {
            WebActivity.start(this, URL_AGREEMENT, "用户协议")
        }

        findViewById<RelativeLayout>(R.id.setting_about_us).setOnClickListener {
            AboutUsActivity.start(this)
        }

        findViewById<ImageView>(R.id.setting_back).setOnClickListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        // Listeners are bound after the status bar colour is applied, once per creation.
        bindClickListeners()
    }
}
