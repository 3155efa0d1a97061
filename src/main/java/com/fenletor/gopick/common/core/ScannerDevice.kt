package com.fenletor.gopick.common.core

/**
 * value is stored in preferences, device is shown in the settings list; the first one is the
 * default.
 */
enum class ScannerDevice(val value: String, val device: String) {
    /**
     * Keep this one first, since it is the default; value strings must equal the stored preference
     * text, such as "camera1".
     */
    SCANNER("scanner", "Barcode scanner"),
    CAMERA1("camera1", "Camera 1"),
    CAMERA2("camera2", "Camera 2")
}
