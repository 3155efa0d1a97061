// Stand-in for the QRCodeEditText library, which no registry serves: the edit dialog of a
// QRCodeEditTextPreference, with a URI keyboard when opened with isUrl = true. The original's
// camera scan into the field needs a device camera and is not rebuilt; the value is typed in.
package com.elmolee.qrcodeedittext

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.preference.EditTextPreferenceDialogFragmentCompat

class QRCodePreferenceDialogFragmentCompat : EditTextPreferenceDialogFragmentCompat() {
    companion object {
        /** The base class reads the preference key from this argument (its ARG_KEY). */
        private const val ARG_KEY = "key"
        private const val ARG_IS_URL = "isUrl"

        fun newInstance(key: String): QRCodePreferenceDialogFragmentCompat = newInstance(key, false)

        fun newInstance(key: String, isUrl: Boolean): QRCodePreferenceDialogFragmentCompat =
            QRCodePreferenceDialogFragmentCompat().apply {
                arguments = Bundle(2).apply {
                    putString(ARG_KEY, key)
                    putBoolean(ARG_IS_URL, isUrl)
                }
            }
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        if (arguments?.getBoolean(ARG_IS_URL) == true) {
            view.findViewById<EditText>(android.R.id.edit)?.apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                setSelection(text.length) // the new input type put the cursor at the start; the base class puts it at the end
            }
        }
    }
}
