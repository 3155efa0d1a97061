package com.fenletor.gopick.common

/**
 * Told how a root shell request ended: cancelled when nothing was run.
 */
interface ResponseListener {
    fun onCancelled()
    fun responseSuccessfully()
}
