// Stand-in for the RxDownload3 library, which no registry serves: opens the system installer for
// a downloaded .apk file.
package zlc.season.rxdownload3.extension

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import zlc.season.rxdownload3.core.Mission
import java.io.File

class ApkInstallExtension : Extension {
    override fun onComplete(context: Context, mission: Mission, file: File) {
        if (!file.name.endsWith(".apk", ignoreCase = true)) return
        val appContext = context.applicationContext ?: context
        Handler(Looper.getMainLooper()).post {
            try {
                appContext.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Exception) {
                // e.g. FileUriExposedException from StrictMode, or no installer activity.
                Log.e("RxDownload", "Cannot open the installer for $file", e)
            }
        }
    }
}
