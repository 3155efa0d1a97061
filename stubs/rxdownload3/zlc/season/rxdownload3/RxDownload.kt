// Stand-in for the RxDownload3 library, which no registry serves: downloads a mission's url with
// OkHttp on Schedulers.io() into savePath/saveName (through a ".download" temporary file), then
// tells the configured extensions. Failures are logged and the Maybe completes empty, so a bare
// subscribe() never crashes the app; a finished download emits its File.
package zlc.season.rxdownload3

import android.util.Log
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import zlc.season.rxdownload3.core.DownloadConfig
import zlc.season.rxdownload3.core.Mission
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

object RxDownload {
    private const val TAG = "RxDownload"
    private val client by lazy { OkHttpClient() }
    private val calls = ConcurrentHashMap<Mission, Call>()

    fun start(mission: Mission): Maybe<Any> =
        Maybe.fromCallable<Any> { download(mission) }.subscribeOn(Schedulers.io())

    /** Cancels the running download of [mission], if any. */
    fun stop(mission: Mission): Maybe<Any> = Maybe.fromAction<Any> { calls.remove(mission)?.cancel() }

    /** Cancels every running download. */
    fun clearAll(): Maybe<Any> = Maybe.fromAction<Any> {
        calls.keys.toList().forEach { calls.remove(it)?.cancel() }
    }

    /** Returns the saved file, or null (completing the Maybe empty) on any failure. */
    private fun download(mission: Mission): File? {
        if (mission.url.isBlank()) {
            Log.w(TAG, "Mission has no url")
            return null
        }
        val name = mission.saveName.ifBlank {
            mission.url.substringBefore('?').substringAfterLast('/').ifBlank { "download" }
        }
        val target = File(mission.savePath, name)
        val temp = File(mission.savePath, "$name.download")
        val call: Call
        try {
            call = client.newCall(Request.Builder().url(mission.url).build())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Bad url ${mission.url}", e)
            return null
        }
        if (calls.putIfAbsent(mission, call) != null) {
            Log.w(TAG, "Already downloading ${mission.url}")
            return null
        }
        try {
            File(mission.savePath).mkdirs()
            call.execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} for ${mission.url}")
                temp.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
            }
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) throw IOException("Cannot rename $temp to $target")
        } catch (e: Exception) {
            temp.delete()
            if (call.isCanceled) Log.i(TAG, "Download of ${mission.url} cancelled")
            else Log.e(TAG, "Download of ${mission.url} failed", e)
            return null
        } finally {
            calls.remove(mission, call)
        }
        Log.i(TAG, "Downloaded ${mission.url} to $target")
        DownloadConfig.notifyComplete(mission, target)
        return target
    }
}
