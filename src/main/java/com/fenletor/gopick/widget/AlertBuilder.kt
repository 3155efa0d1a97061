/*
 * Builds AlertDialogs that enlarge their text once shown: create returns the usual dialog plus a
 * show listener that sets the message to 30sp and all three buttons to 18sp. The sizes are set on
 * show because the dialog's views exist only then.
 */
package com.fenletor.gopick.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class AlertBuilder(context: Context, themeResId: Int) : AlertDialog.Builder(context, themeResId) {

    /**
     * Theme id 0 lets AlertDialog.Builder use the context's default alert dialog theme.
     */
    constructor(context: Context) : this(context, 0)

    override fun create(): AlertDialog {
        return super.create().apply {
            // A caller who later sets its own OnShowListener on the returned dialog replaces this
            // one, and the sizing is lost.
            setOnShowListener { dialog ->
                val alertDialog = dialog as AlertDialog
                alertDialog.findViewById<TextView>(android.R.id.message)?.run {
                    textSize = 30f
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).textSize = 18F
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).textSize = 18F
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).textSize = 18F
            }
        }
    }
}
