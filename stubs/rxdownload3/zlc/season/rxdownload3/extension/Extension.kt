// Stand-in for the RxDownload3 library, which no registry serves: an extension is told about
// every finished download.
package zlc.season.rxdownload3.extension

import android.content.Context
import zlc.season.rxdownload3.core.Mission
import java.io.File

interface Extension {
    /** Called on the download thread once [file] is complete. */
    fun onComplete(context: Context, mission: Mission, file: File)
}
