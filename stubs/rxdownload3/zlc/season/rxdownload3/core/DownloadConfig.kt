// Stand-in for the RxDownload3 library, which no registry serves: holds the application context
// and the extensions told about finished downloads.
package zlc.season.rxdownload3.core

import android.content.Context
import android.util.Log
import zlc.season.rxdownload3.extension.Extension
import java.io.File

object DownloadConfig {
    @Volatile
    private var context: Context? = null
    @Volatile
    private var extensions: List<Extension> = emptyList()

    /**
     * This Builder keeps only the context and extensions, unlike RxDownload3's, which also sets
     * options such as the default path and mission limits.
     */
    class Builder private constructor(internal val context: Context) {
        internal val extensions = mutableListOf<Class<out Extension>>()

        /** [extension] needs a public no-argument constructor. */
        fun addExtension(extension: Class<out Extension>): Builder = apply { extensions.add(extension) }

        companion object {
            fun create(context: Context): Builder = Builder(context.applicationContext ?: context)
        }
    }

    fun init(builder: Builder) {
        context = builder.context
        extensions = builder.extensions.map { it.getDeclaredConstructor().newInstance() }
    }

    internal fun notifyComplete(mission: Mission, file: File) {
        val context = context ?: return
        extensions.forEach {
            try {
                it.onComplete(context, mission, file)
            } catch (e: Exception) {
                Log.e("RxDownload", "${it.javaClass.simpleName} failed for $file", e)
            }
        }
    }
}
