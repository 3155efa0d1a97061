/*
 * Shows a single server-status icon that callers switch between a connected and an offline
 * drawable. Each constructor inflates a layout whose ImageView both public methods look up by id;
 * applyStyle tints that view and connection swaps its drawable.
 */
package com.fenletor.gopick.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.fenletor.gopick.R

class ServerConnectionIcon : RelativeLayout {

    private val connectionSucceededIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_server)
    private val connectionFailedIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_server_offline)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    /**
     * MULTIPLY multiplies the icon's pixel colors by tintColor, so white areas take the tint and
     * transparent areas stay transparent.
     */
    fun applyStyle(tintColor: Int) {
        (findViewById<ImageView>(R.id.imageView_server_connection_status))
            .setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
    }

    fun connection(succeeded: Boolean) {
        val icon = if (succeeded) connectionSucceededIcon else connectionFailedIcon
        (findViewById<ImageView>(R.id.imageView_server_connection_status)).setImageDrawable(icon)
    }
}
