/*
 * Shows Material alert dialogs and converts date strings between formats. The openDialog overloads
 * chain to the six-argument version. Defaults are cancelable, no listener and no negative button,
 * and the error variant adds the error title. The title and message may each be a string resource
 * id or a String; any other type leaves that part unset. Build or show failures are logged and
 * return null.
 */
package com.fenletor.gopick.utils

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.orhanobut.logger.Logger
import com.fenletor.gopick.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic

class CommonUtils {
  companion object {
    private val TAG: String = CommonUtils::class.java.simpleName

    @JvmStatic
    fun openErrorDialog(activity: FragmentActivity, message: Any): AlertDialog? {
      return openDialog(activity, R.string.dialog_title_error, message)
    }

    @JvmStatic
    fun openDialog(activity: FragmentActivity, title: Any, message: Any): AlertDialog? {
      return openDialog(activity, title, message, true, null)
    }

    @JvmStatic
    fun openDialog(activity: FragmentActivity, title: Any, message: Any, cancelable: Boolean, onClickListener: DialogInterface.OnClickListener?): AlertDialog? {
      return openDialog(activity, title, message, cancelable, onClickListener, false)
    }

    @JvmStatic
    fun openDialog(activity: FragmentActivity, title: Any, message: Any, cancelable: Boolean, onClickListener: DialogInterface.OnClickListener?, showNegative: Boolean): AlertDialog? {
      var tempDialog: AlertDialog? = null

      try {
        val dialogBuilder =
          MaterialAlertDialogBuilder(activity, R.style.AlertDialog)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.dialog_ok, onClickListener)

        if (showNegative)
          dialogBuilder.setNegativeButton(R.string.dialog_cancel, null)

        // An Int picks the resource-id overload and a String the text overload, e.g.
        // R.string.dialog_ok versus the text "Saved".
        if (title is Int)
          dialogBuilder.setTitle(title)
        else if (title is String)
          dialogBuilder.setTitle(title)

        if (message is Int)
          dialogBuilder.setMessage(message)
        else if (message is String)
          dialogBuilder.setMessage(message)

        val dialog = dialogBuilder.create()
        dialog.show()

        // Assigned only after show succeeds, so callers get null on any exception.
        tempDialog = dialog
      } catch (e: Exception) {
        Logger.e(TAG, e.toString(), e)
      }

      return tempDialog
    }

    /**
     * Parses with the device's default locale and formats in English. A parse failure yields an
     * empty string, e.g. "HH:mm" to "hh:mm a" turns "14:30" into "02:30 PM" but "abc" into "". A
     * malformed pattern throws IllegalArgumentException, which is not caught.
     */
    fun convertDateFormat(originFormat: String, toFormat: String, value: String): String {
      var date: Date? = null
      try {
        date = SimpleDateFormat(originFormat).parse(value)
      } catch (e: ParseException) {
        Logger.e(e.toString())
      }

      // English keeps month and AM/PM names from varying with the device language.
      return if (date != null) SimpleDateFormat(toFormat, Locale.ENGLISH).format(date) else ""
    }
  }
}
