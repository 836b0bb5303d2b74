/*
 * Collects feedback text. The submit label runs submitFeedback, which rejects empty input with a
 * toast; otherwise it shows a progress bar, and after 2000 ms it hides the bar, shows a success
 * toast and calls startMainActivity. A TextWatcher swaps the submit label's background between two
 * drawables depending on whether the field is empty. The back icon also calls startMainActivity.
 * The input is only checked for emptiness and is not read further.
 */
package com.elvenor.lwifi.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R
import core.wifi.main.util.ToastUtil

class FeedUsActivity : BaseActivity(R.layout.activity_feed_us) {

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, FeedUsActivity::class.java)
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(starter)
        }
    }

    private fun submitFeedback() {
        val editText = findViewById<EditText>(R.id.feedback_content)
        val content = editText.text
        // isNullOrEmpty treats an empty Editable as missing, so a blank field never shows the
        // progress bar; text made only of spaces does pass, because only the length is checked.
        if (content.isNullOrEmpty()) {
            ToastUtil.show("请填写反馈信息")
            return
        }
        val progress = findViewById<ProgressBar>(R.id.feedback_progress_bar) //提交进度条
        progress.visibility = View.VISIBLE
        // The runnable is posted on the progress bar, so it runs on the main thread 2000 ms later;
        // tapping submit again before then posts another one.
        findViewById<ProgressBar>(R.id.feedback_progress_bar).postDelayed({ //模拟提交
            findViewById<ProgressBar>(R.id.feedback_progress_bar).visibility = View.GONE
            ToastUtil.show("反馈成功")
            this.startMainActivity()
        }, 2000)
    }

    private fun setupListeners() {
        val mReturn = findViewById<ImageView>(R.id.iv_feedback_back) //返回首页
        mReturn.setOnClickListener {
            this.startMainActivity()
        }
        val mConfirmBtn = findViewById<TextView>(R.id.tv_feedback_submit) //确定反馈信息
        mConfirmBtn.setOnClickListener {
            this.submitFeedback()
        }
        val feedEt = findViewById<EditText>(R.id.feedback_content) //输入框变化监听
        feedEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            // Reads the field again instead of using editable; any non-empty text selects
            // btn_zhong_dis, and clearing the field returns to btn.
            override fun afterTextChanged(editable: Editable?) {
                val editText = this@FeedUsActivity.findViewById<EditText>(R.id.feedback_content)
                if (editText.text.isNotEmpty()) {
                    val text = this@FeedUsActivity.findViewById<TextView>(R.id.tv_feedback_submit)
                    text.setBackgroundResource(R.drawable.btn_zhong_dis)
                } else {
                    val text = this@FeedUsActivity.findViewById<TextView>(R.id.tv_feedback_submit)
                    text.setBackgroundResource(R.drawable.btn)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(this.resources.getColor(R.color.main_color))
        this.setupListeners()
    }
}
