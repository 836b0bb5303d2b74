/*
 * Hub screen: the back icon finishes it, and two panels open NetCheckActivity and
 * SecurityCheckActivity. Both launches use NEW_TASK with CLEAR_TOP, so reopening a screen that is
 * already in the task closes whatever sits above it instead of stacking another copy.
 */
package com.elvenor.lwifi.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R

class OtherActivity : BaseActivity(R.layout.activity_other) {

    private fun setupListeners() {
        val mTxtReturn = findViewById<ImageView>(R.id.iv_other_back) //返回
        mTxtReturn.setOnClickListener {
            // finish returns to the previous activity in the back stack rather than to a fixed
            // screen.
            this.finish()
        }

        val mTestSpeed = findViewById<ConstraintLayout>(R.id.cl_speed_test) //跳转到网速检测页
        mTestSpeed.setOnClickListener {
            val intent = Intent(this, NetCheckActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivity(intent)
        }

        val mSafeNetwork = findViewById<ConstraintLayout>(R.id.cl_security_check) //跳转到网络安全检测页
        mSafeNetwork.setOnClickListener {
            val intent = Intent(this, SecurityCheckActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(this.resources.getColor(R.color.main_color))
        this.setupListeners()
    }
}
