/*
 * Compound toolbar view that inflates its layout into itself. It reads custom attributes for the
 * icon, title, text colour and background. When these are missing it falls back to a back-arrow
 * icon, white text, a green background and no title. The title can be replaced later, and click
 * listeners attach to the whole bar.
 */
package com.elvenor.lwifi.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oneonestep.faststepwifi.R

class CustomToolBar @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {
    private lateinit var titleView: TextView
    private lateinit var iconView: ImageView

    init {
        // With this as root, inflate attaches the layout and returns this view, so rootView is the
        // toolbar itself.
        val rootView = inflate(context, R.layout.title_custom_bar_layout, this)
        titleView = findViewById(R.id.custom_bar_title)
        iconView = findViewById(R.id.custom_bar_title_icon)
        val attrsArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomToolBar)
        val iconRes = attrsArray.getResourceId(R.styleable.CustomToolBar_toolbarIcon, R.drawable.nav_back)
        val title = attrsArray.getString(R.styleable.CustomToolBar_toolbarTitle)
        val colorRes = attrsArray.getResourceId(R.styleable.CustomToolBar_toolbarColor, R.color.white)
        val bgRes = attrsArray.getResourceId(R.styleable.CustomToolBar_toolbarBackground, R.color.green)
        iconView.setImageResource(iconRes)
        titleView.text = title
        // The attribute holds a colour resource id, not a colour value, so it is resolved through
        // resources.
        titleView.setTextColor(resources.getColor(colorRes))
        rootView.setBackgroundResource(bgRes)
        // Recycled after the last read; the array must not be used after this.
        attrsArray.recycle()
    }

    /**
     * The listener covers the whole bar, not only the icon.
     */
    fun setCustomBarClickListener(listener: OnClickListener) {
        this.setOnClickListener(listener)
    }

    fun setCustomBarTitle(content: String) {
        titleView.text = content
    }
}
