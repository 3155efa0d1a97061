/*
 * Names each reboot trigger with the action string it carries.
 */
package com.fenletor.gopick.common.core

enum class RebootType(val action: String) {
    SCHEDULE("scheduleReboot"),
    APP("reboot"),
    REMOTE("remoteReboot")
}
