// Stand-in for the QRCodeEditText library, which no registry serves: a plain EditTextPreference
// that SettingsFragment opens with QRCodePreferenceDialogFragmentCompat. The original's camera
// scan into the field needs a device camera and is not rebuilt; the value is typed in.
package com.elmolee.qrcodeedittext

import android.content.Context
import android.util.AttributeSet
import androidx.preference.EditTextPreference

class QRCodeEditTextPreference : EditTextPreference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)
}
