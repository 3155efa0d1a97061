/*
 * Shows a modal password prompt and runs a caller-supplied block only when the typed text equals
 * ADMIN_PASSWORD. newInstance stores the cancel and pass blocks in plain fields, and
 * onCreateDialog builds a Material dialog in which the Done or Search action, the Enter key and
 * the positive button all lead to onPositiveButtonClick. That method clears the field and then
 * either dismisses the prompt and runs the pass block, or opens a separate incorrect-password
 * alert while the prompt stays open. Because the blocks are not kept in saved state, a fragment
 * the system recreates has no pass block, and onStart dismisses it.
 */
package com.fenletor.gopick.ui.activity.extension

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenletor.gopick.R
import java.lang.ref.WeakReference

class PasswordDialogFragment : DialogFragment() {
    companion object {
        private const val ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER"

        /**
         * onCancel may be null, but onPass is required; both are set directly on the instance
         * rather than passed through an arguments bundle.
         */
        fun newInstance(onCancel: (() -> Unit)?, onPass: () -> Unit) =
            PasswordDialogFragment().apply {
                this.onCancelCompletion = onCancel
                this.onPassCompletion = onPass
            }
    }

    // ************************************************
    // region Properties
    // ************************************************
    private var onCancelCompletion: (() -> Unit)? = null
    private var onPassCompletion: (() -> Unit)? = null
    /**
     * Assigned when onCreateDialog inflates the layout, and read later by onPositiveButtonClick
     * and hidePasswordFieldKeyboard.
     */
    private lateinit var passwordField: EditText

    // ************************************************
    // region DialogFragment methods
    // ************************************************

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the fragment has no activity, the default dialog from super is returned, and it has
        // no password field.
        return activity?.let {
            // The listeners reach the fragment only through this WeakReference with get()?, so
            // once the fragment has been collected a click does nothing.
            val weakThis = WeakReference(this)

            val builder = MaterialAlertDialogBuilder(it, R.style.AlertDialog)
            // Get the layout inflater
            val inflater = it.layoutInflater

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(inflater.inflate(R.layout.fragment_password_dialog, null).also {
                passwordField = it.findViewById(R.id.editText_passwordDialogFragment_password)
                // The Done and Search IME actions submit the password, and returning true consumes
                // the action; every other action is passed on.
                passwordField.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE,
                        EditorInfo.IME_ACTION_SEARCH -> {
                            weakThis.get()?.onPositiveButtonClick()
                            true
                        }
                        else -> false
                    }
                }
                // Only ACTION_DOWN of Enter submits, so a single key press, which sends a down and
                // then an up, checks the password once.
                passwordField.setOnKeyListener { _, keyCode, event ->
                    if (event != null) {
                        when (event.action) {
                            KeyEvent.ACTION_DOWN ->
                                when (keyCode) {
                                    KeyEvent.KEYCODE_ENTER -> {
                                        weakThis.get()?.onPositiveButtonClick()
                                        true
                                    }
                                    else -> false
                                }
                            else -> false
                        }
                    } else {
                        false
                    }
                }
            })
                .setNegativeButton(R.string.passwordDialogFragment_negativeButton_title) { _, _ ->
                    weakThis.get()?.onNegativeButtonClick()
                }
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)
            // The positive button was given a null listener above, so its click handler is
            // attached here instead.
            val dialog = builder.create()
            val weakDialog = WeakReference(dialog)

            // Set no-cancel
            dialog.setCanceledOnTouchOutside(false)

            // The handler is attached after the dialog is shown, which replaces the default button
            // behaviour that would close the dialog; this keeps the prompt open after a wrong
            // password.
            dialog.setOnShowListener {
                weakDialog.get()
                    ?.getButton(AlertDialog.BUTTON_POSITIVE)
                    ?.setOnClickListener {
                        weakThis.get()?.onPositiveButtonClick()
                    }
            }

            dialog
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // A fragment without a pass block, for example one recreated by the system, closes itself
        // as soon as it starts.
        if (onPassCompletion == null) {
            // If doesn't register pass block, we will dismiss() immediately
            dismiss()
        }
    }

    override fun onPause() {
        super.onPause()

        // Hide keyboard
        hidePasswordFieldKeyboard()
    }

    // ************************************************
    // region Private methods
    // ************************************************

    private fun onNegativeButtonClick() {
        // Hide keyboard
        hidePasswordFieldKeyboard()

        // Run cancel block
        onCancelCompletion?.invoke()
    }

    /**
     * The input is read before the field is cleared, so every attempt, whether right or wrong,
     * leaves the field empty.
     */
    private fun onPositiveButtonClick() {
        // Validate the password
        val input = passwordField.text.toString()

        // Clear password field
        passwordField.text.clear()

        if (input == ADMIN_PASSWORD) {
            onPasswordMatchAdminPassword()
        } else {
             onPasswordIsNotMatch()
        }
    }

    /**
     * The prompt is dismissed before the pass block runs, so the block can open other UI without
     * the prompt on top.
     */
    private fun onPasswordMatchAdminPassword() {
        // Dismiss dialog fragment first
        dismiss()

        // Run pass block
        onPassCompletion?.invoke()
    }

    /**
     * Returns the activity, or null if there is none, and shows the alert as a second dialog on
     * top of the prompt, which stays open for another try.
     */
    private fun onPasswordIsNotMatch() =
        activity?.also {
            val builder = MaterialAlertDialogBuilder(it, R.style.AlertDialog)
            builder.setMessage(R.string.passwordDialogFragment_incorrectPassword_message)
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

    private fun hidePasswordFieldKeyboard() {
        val manager: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only while the input method is accepting text, using the password
        // field's window token.
        if (manager.isAcceptingText) {
            manager.hideSoftInputFromWindow(passwordField.windowToken, 0)
        }
    }
}
