/*
 * Builds and at once displays an options popup anchored to a view, so constructing it is enough to
 * show it. The version item is titled from versionString, and the click listener handles two
 * items, each of which first cancels the pending home request; the context must be an
 * AppCompatActivity or the casts throw on click.
 */
package com.fenletor.gopick.widget

import android.content.Context
import android.view.View
import android.widget.PopupMenu

import androidx.appcompat.app.AppCompatActivity

import com.fenletor.gopick.R
import com.fenletor.gopick.ui.activity.extension.PasswordDialogFragment
import com.fenletor.gopick.utils.ActivityUtils
import com.fenletor.gopick.webservice.WebServiceTaskChain

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat

class OptionMenu(context: Context, anchor: View) : PopupMenu(context, anchor) {

    var context: Context = context

    init {
        menuInflater.inflate(R.menu.menu_option, menu)
        menu.findItem(R.id.version).title = versionString

        setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.hard_refresh -> {
                    WebServiceTaskChain.cancelHomeRequest()
                    ActivityUtils.switchSplashActivity(this.context as AppCompatActivity)
                    true
                }
                R.id.option_configuration -> {
                    WebServiceTaskChain.cancelHomeRequest()
                    // The dialog callback reaches the activity only through a weak reference, so
                    // it does nothing if the activity is gone.
                    val reference = WeakReference(this.context as AppCompatActivity)
                    val passwordDialog = PasswordDialogFragment.newInstance(null) {
                        reference.get()?.let { activity -> ActivityUtils.switchPreferenceActivity(activity) }
                    }
                    passwordDialog.show((this.context as AppCompatActivity).supportFragmentManager.beginTransaction(), "PasswordDialog")
                    true
                }
                else -> false
            }
        }

        show()
    }

    /**
     * A getter with no backing field, so reading it in init works although it is declared below;
     * the date formats a fixed millisecond timestamp in the default locale's pattern.
     */
    private val versionString: String get() {
        val date = SimpleDateFormat.getInstance().format(1621574293219L)
        return "Version 1.2.2 (" + date + ")"
    }
}
