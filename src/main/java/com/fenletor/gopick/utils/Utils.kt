/*
 * Holds stateless device helpers reached through the Utils companion: rebooting through a root
 * shell, starting or stopping the system UI package as root, setting sticky immersive flags on a
 * view, and counting cameras. The root helpers share one pattern: obtain a root shell from
 * RootTools, queue a Command whose callbacks log what happens, and report failure by logging or
 * through a ResponseListener instead of throwing.
 */
package com.fenletor.gopick.utils

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.os.Build
import android.view.View
import com.orhanobut.logger.Logger
import com.stericson.RootShell.exceptions.RootDeniedException
import com.stericson.RootShell.execution.Command
import com.stericson.RootTools.RootTools
import com.fenletor.gopick.common.GoPickApplication
import com.fenletor.gopick.common.ResponseListener
import java.io.IOException
import java.util.concurrent.TimeoutException

class Utils {

    companion object {

        private val TAG = Utils::class.java.simpleName

        /**
         * Returns true once the reboot command has been handed to the root shell, not when the
         * device actually reboots; the command's outcome reaches only the logging callbacks.
         * Returns false when the root checks fail or when getting the shell throws IOException,
         * RootDeniedException or TimeoutException; any other exception propagates to the caller.
         */
        @JvmStatic
        fun rebootDevice(): Boolean {
            try {
                Logger.i(TAG, "rebootDevice: isRootAvailable " + RootTools.isRootAvailable())
                Logger.i(TAG, "rebootDevice: isAccessGiven " + RootTools.isAccessGiven())
                // Both checks must pass; if either is false, nothing is run and control falls
                // through to return false.
                if (RootTools.isRootAvailable() && RootTools.isAccessGiven()) {
                    RootTools.runShellCommand(
                        RootTools.getShell(true),
                        object : Command(0, "reboot") {
                            override fun commandTerminated(id: Int, reason: String?) {
                                super.commandTerminated(id, reason)
                                Logger.i(TAG, "commandTerminated: rebootDevice ${reason!!}")
                            }

                            override fun commandOutput(id: Int, line: String?) {
                                super.commandOutput(id, line)
                                Logger.i(TAG, "commandOutput: rebootDevice ${line!!}")
                            }

                            override fun commandCompleted(id: Int, exitcode: Int) {
                                super.commandCompleted(id, exitcode)
                                Logger.i(TAG, "commandCompleted: rebootDevice $exitcode")
                            }
                        }
                    )
                    return true
                }
            } catch (e: IOException) {
                Logger.e(TAG, "rebootDevice: ", e)
            } catch (e: RootDeniedException) {
                Logger.e(TAG, "rebootDevice: ", e)
            } catch (e: TimeoutException) {
                Logger.e(TAG, "rebootDevice: ", e)
            }
            return false
        }

        @JvmOverloads
        fun setCombinedBarVisibility(visible: Boolean, listener: ResponseListener? = null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listener?.onCancelled()
            } else {
                Thread(Runnable {
                    // true starts the SystemUI service and re-enables its package, while false
                    // issues a service call against the activity service naming
                    // com.android.systemui.
                    if (visible) {
                        try {
                            // The lines run in order in the root shell, wrapped by su and exit; id
                            // 1 is only echoed into the callback logs.
                            RootTools.runShellCommand(
                                RootTools.getShell(true),
                                object : Command(
                                    1,
                                    "su",
                                    "am startservice -n com.android.systemui/.SystemUIService",
                                    "pm enable com.android.systemui", "exit"
                                ) {
                                    override fun commandCompleted(id: Int, exitcode: Int) {
                                        super.commandCompleted(id, exitcode)
                                        Logger.i(TAG, "commandCompleted: $id $exitcode")
                                        // A killed command is told as cancelled, so the listener
                                        // can tell success from termination.
                                        listener?.responseSuccessfully()
                                    }

                                    override fun commandTerminated(id: Int, reason: String?) {
                                        super.commandTerminated(id, reason)
                                        Logger.i(TAG, "commandCompleted: $id $reason")
                                        listener?.onCancelled()
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            // Any failure, root or otherwise, is logged and told as cancelled.
                            Logger.e(TAG, "Start SystemUi error : root require")
                            listener?.onCancelled()
                        }
                    } else {
                        try {
                            val transactionCode = "42"
                            RootTools.runShellCommand(
                                RootTools.getShell(true),
                                object : Command(
                                    0,
                                    "su",
                                    "service call activity $transactionCode s16 com.android.systemui",
                                    "exit"
                                ) {
                                    override fun commandCompleted(id: Int, exitcode: Int) {
                                        super.commandCompleted(id, exitcode)
                                        Logger.i(TAG, "commandCompleted: $id $exitcode")
                                        listener?.responseSuccessfully()
                                    }

                                    override fun commandTerminated(id: Int, reason: String?) {
                                        super.commandTerminated(id, reason)
                                        Logger.i(TAG, "commandTerminated: $id $reason")
                                        listener?.onCancelled()
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            Logger.e(TAG, "Stop SystemUi error : root require")
                            listener?.onCancelled()
                        }
                    }
                }).start()
            }
        }

        /**
         * ORs the immersive-sticky full-screen flags onto the view's current flags, so no earlier
         * flag is cleared. The layout flags make content lay out as if the bars were hidden, so it
         * does not jump when they appear. Any exception is only logged.
         */
        @JvmStatic
        fun setStickFullScreen(view: View) {
            try {
                view.systemUiVisibility = (view.systemUiVisibility
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            } catch (e: Exception) {
                Logger.e(e.toString())
            }
        }

        /**
         * From API 21 on, counts the ids from the CameraManager of the application context, giving
         * 0 if the service or its id list is null; older releases use the legacy Camera count.
         * Java reaches it through Companion.
         */
        fun getNumberOfCameras(): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val manager =
                    GoPickApplication.appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
                manager?.cameraIdList?.size ?: 0
            } else {
                Camera.getNumberOfCameras()
            }
        }
    }
}
