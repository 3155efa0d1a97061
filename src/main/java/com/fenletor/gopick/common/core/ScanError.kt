package com.fenletor.gopick.common.core

/**
 * The names are the error texts the web portal answers a refused scan with (422); value is the
 * message shown under that title.
 */
enum class ScanError(val value: String) {
    /**
     * The names are matched against the portal's text, so renaming a constant loses that match.
     */
    INVALID_CODE("This QR code is not a pickup ticket."),
    SHOP_NOT_MATCH("This ticket belongs to another shop.")
}
