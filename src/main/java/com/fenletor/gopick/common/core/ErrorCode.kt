package com.fenletor.gopick.common.core

/**
 * Codes sharing a number with letter suffixes are stages of one step, e.g. E1004 covers download,
 * write and mission faults.
 */
enum class ErrorCode(val code: String) {
    CHECK_PERMISSION_ERROR("E1000"),                // read write permission failed
    CHECK_NETWORK_ERROR("E1001-A"),                 // network error
    CONNECTION_ERROR("E1001-B"),                    // connection error
    GET_DEVICE_INFO_ERROR("E1002-A"),               // get local db device info failed
    DEVICE_NOT_REGISTERED("E1002-B"),               // device not registered to web portal
    DEVICE_REGISTER_FAILED("E1002-C"),              // device registered, but failed to get product name
    CHECK_PRODUCT_NAME_ERROR("E1003"),              // product name not match
    DOWNLOAD_FAILED("E1004-A"),                     // file download failed
    WRITE_TO_DISK_FAILED("E1004-B"),                // file download okay, but write to disk failed
    FILE_ERROR("E1004-C"),                          // no download mission
    UNEXPECTED("E1999")                             // catch/unknown exception error
}
