/*
 * Shows the about screen: it sets the status bar to the main color, fills the version label with
 * fixed text and wires the back icon to startMainActivity. The companion start method launches it
 * from any Context.
 */
package com.elvenor.lwifi.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R

class AboutUsActivity : BaseActivity(R.layout.activity_about_us) {

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, AboutUsActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an activity, such as an
            // application context, start this screen.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(starter)
        }
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.iv_about_back).setOnClickListener {
            this.startMainActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(resources.getColor(R.color.main_color))
        val mTxtAbout = findViewById<TextView>(R.id.tv_version_code)
        mTxtAbout.text = "版本号1.0"
        setupListeners()
    }
}
