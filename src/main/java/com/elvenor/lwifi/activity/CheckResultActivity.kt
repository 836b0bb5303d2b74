/*
 * Result screen whose back icon and tv_check_result_more label both open OtherActivity instead of
 * finishing. It only colors the status bar and attaches those two click handlers.
 */
package com.elvenor.lwifi.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R

class CheckResultActivity : BaseActivity(R.layout.activity_check_result) {

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, CheckResultActivity::class.java)
            // NEW_TASK is what lets a Context that is not an activity make this call.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(starter)
        }
    }

    private fun launchOther() {
        val intent = Intent(this, OtherActivity::class.java)
        // With CLEAR_TOP, if OtherActivity is already in the task, the activities above it, this
        // one included, are closed instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(this.resources.getColor(R.color.main_color))
        findViewById<ImageView>(R.id.iv_check_result_back).setOnClickListener {
            this.launchOther()
        }
        findViewById<TextView>(R.id.tv_check_result_more).setOnClickListener {
            this.launchOther()
        }
    }
}
