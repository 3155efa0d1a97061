package com.fenletor.gopick.common

/**
 * Told how a root shell request ended: cancelled when it was not carried out (not run, failed
 * or killed).
 */
interface ResponseListener {
    fun onCancelled()
    /**
     * The counterpart of onCancelled: the request was carried out.
     */
    fun responseSuccessfully()
}
