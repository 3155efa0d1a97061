// Part of the device stand-in (stubs/device): the console through which a person uses the app
// under Robolectric. Run by ./start.sh in a JVM of its own (not through surefire, which keeps
// standard input); the class name does not end in Test so that surefire never runs it.
package device

import android.app.Dialog
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Reads one action a line from standard input until its end or `quit`: `tap ID`, `tap ID N`
 * (row N of a list), `tap ID N CHILD-ID`, `longtap ID`, `type TEXT`, `key ENTER|BACK|...`, `show`,
 * `launch` (from the launcher, after the app stopped), `boot`, `alarm`, `battery LEVEL [charging]`,
 * `network ethernet|wifi LEVEL|none`, `camera TEXT` (a QR code of TEXT before the camera).
 * After each it turns the looper for 1.5 s, prints the screen's texts and writes a screenshot.
 * It only clicks, types, presses keys and reads the screen, as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class Console {
    private val screens = File("target/screens").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
    private var shots = 0
    private var toasts = 0
    private val res get() = Host.app.resources

    @Test
    fun run() {
        if (System.getProperty("gopick.orientation") == "port") RuntimeEnvironment.setQualifiers("w600dp-h960dp-port-mdpi")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "console-input") {
            System.`in`.bufferedReader().useLines { all -> all.forEach { lines.put(it) } }
            lines.put("quit")
        }
        Host.cameras(1)
        Host.launch(System.getProperty("gopick.androidId", "kiosk-01"), System.getProperty("gopick.server", "http://127.0.0.1:8080/"))
        step("show")
        while (true) {
            var line = lines.poll()
            while (line == null) { Host.pump(); line = lines.poll() }  // the app lives on while nobody types
            line = line.trim()
            if (line == "quit") break
            if (line.isNotEmpty()) step(line)
        }
        Host.close()
    }

    private fun step(line: String) {
        println("> $line")
        try {
            act(line.split(" ", limit = 2)[0], line.substringAfter(" ", ""))
            Host.pump(1500)
        } catch (e: Throwable) {
            println("!! the app threw $e")
            e.stackTrace.take(12).forEach { println("!!     at $it") }
        }
        try { print() } catch (e: Throwable) { println("!! screen: $e") }
    }

    private fun act(verb: String, arg: String) {
        val args = arg.split(" ").filter { it.isNotEmpty() }
        when (verb) {
            "show" -> {}
            "launch" -> Host.start(Host.launcher)
            "tap" -> if (args.size >= 2) tapRow(args[0], args[1].toInt(), args.getOrNull(2)) else tap(args[0], long = false)
            "longtap" -> tap(args[0], long = true)
            "type" -> {
                val field = (dialogs().firstOrNull()?.window ?: Host.topOrNull?.window)?.decorView?.findFocus() as? EditText
                    ?: windows().firstNotNullOfOrNull { first(it) { v -> v is EditText && v.isShown } } as? EditText
                    ?: return println("no text field to type into")
                field.requestFocus(); field.text.append(arg)
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString(if (arg.startsWith("KEYCODE_")) arg else "KEYCODE_$arg")
                if (code == KeyEvent.KEYCODE_UNKNOWN) return println("unknown key $arg")
                val dialog = dialogs().firstOrNull()
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    val event = KeyEvent(action, code)
                    if (dialog != null) dialog.dispatchKeyEvent(event) else Host.topOrNull?.dispatchKeyEvent(event)
                }
            }
            "boot" -> Host.boot()
            "alarm" -> println(Host.alarm()?.let { "the alarm due at ${Date(it.triggerAtMs)} fires" } ?: "no alarm is set")
            "battery" -> Host.battery(args.firstOrNull()?.toIntOrNull() ?: return println("battery LEVEL [charging]"),
                if (args.getOrNull(1) == "charging") BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
            "network" -> when {
                args.firstOrNull() == "none" -> Host.network(null)
                args.firstOrNull() == "ethernet" -> Host.network(NetworkCapabilities.TRANSPORT_ETHERNET)
                args.firstOrNull() == "wifi" && args.getOrNull(1)?.toIntOrNull() in 0..4 ->
                    Host.network(NetworkCapabilities.TRANSPORT_WIFI, args[1].toInt())
                else -> println("network ethernet | wifi 0..4 | none")
            }
            "camera" -> camera(arg)
            else -> println("actions: tap ID [N [CHILD-ID]] | longtap ID | type TEXT | key NAME | show | launch | boot | alarm | " +
                "battery LEVEL [charging] | network ethernet|wifi LEVEL|none | camera TEXT | quit")
        }
    }

    private fun tap(name: String, long: Boolean) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val id = idOf(name) ?: return println("no id named $name")
        if (popup != null && Shadow.extract<ShadowPopupMenu>(popup).isShowing) {
            popup.menu.findItem(id)?.let { item ->
                if (!item.isEnabled) return println("menu item $name is disabled")
                popup.dismiss()
                Shadow.extract<ShadowPopupMenu>(popup).onMenuItemClickListener?.onMenuItemClick(item)
                return
            }
        }
        val view = windows().firstNotNullOfOrNull { root -> first(root) { it.id == id && it.isShown } }
            ?: return println("no shown view $name")
        press(view, long)
    }

    private fun tapRow(name: String, row: Int, child: String?) {
        val id = idOf(name) ?: return println("no id named $name")
        val list = windows().firstNotNullOfOrNull { root -> first(root) { it.id == id && it.isShown } }
        val item = when (list) {
            is RecyclerView -> { list.scrollToPosition(row); Host.pump(); list.findViewHolderForAdapterPosition(row)?.itemView }
            is AdapterView<*> -> { list.setSelection(row); Host.pump(); layOut(); list.getChildAt(row - list.firstVisiblePosition) }
            else -> return println("no shown list $name")
        } ?: return println("$name has no row $row")
        when {
            child != null -> press(item.findViewById(idOf(child) ?: 0) ?: return println("row has no $child"), false)
            list is AdapterView<*> -> list.performItemClick(item, row, list.getItemIdAtPosition(row)) // as a finger does
            else -> press(item, false)
        }
    }

    /** Shows a QR code of [text] to the camera that the scanner previews: one NV21 frame at the
     *  camera's preview size, white with the code inside the scanner's framing area. */
    private fun camera(text: String) {
        val scanner = windows().firstNotNullOfOrNull { root -> first(root) { it is BarcodeScannerView && it.isShown } } as? BarcodeScannerView
            ?: return println("no camera preview is shown")
        val camera = (BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
            .get(scanner) as? CameraWrapper)?.mCamera ?: return println("the camera is not open")
        if (!shadowOf(camera).isPreviewing) return println("the camera's preview is stopped")
        val size = camera.parameters.previewSize
        val area = scanner.getFramingRectInPreview(size.width, size.height) ?: return println("the preview has no framing area")
        val side = minOf(area.width(), area.height())
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val left = area.centerX() - code.width / 2
        val top = area.centerY() - code.height / 2
        for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frame[(top + y) * size.width + left + x] = 16
        // A real camera keeps delivering preview frames. Here only this one frame reaches the
        // preview callback, once per camera action.
        shadowOf(camera).invokePreviewCallback(frame)
    }

    private fun press(view: View, long: Boolean) {
        if (!view.isEnabled) return println("${nameOf(view.id)} is disabled")
        if (view.isFocusableInTouchMode) view.requestFocus()
        // performClick and performLongClick call the click listeners directly. Unlike a finger on
        // a device, no MotionEvent is dispatched, so OnTouchListeners and touch handling never see
        // the tap.
        if (long) view.performLongClick() else view.performClick()
    }

    private fun idOf(name: String): Int? =
        listOf(Host.app.packageName, "android").map { res.getIdentifier(name, "id", it) }.firstOrNull { it != 0 }

    private fun nameOf(id: Int) = if (id == View.NO_ID || id ushr 24 == 0) null else runCatching { res.getResourceEntryName(id) }.getOrNull()

    /** Shown dialogs of the activity on top (those of the others are under it, or gone with them), the top-most first. */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === Host.topOrNull }
    }.reversed()

    /** Root views to search, the top-most first. */
    private fun windows(): List<View> = dialogs().map { it.window!!.decorView } + listOfNotNull(Host.topOrNull?.window?.decorView)

    private fun first(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { first(view.getChildAt(it), match) }
        else -> null
    }

    private fun print() {
        layOut()
        val top = Host.topOrNull
        val orientation = if (res.configuration.orientation == 2) "land" else "port"
        println(if (top == null) "== no activity runs: the app has stopped (`launch` starts it again)" else "== ${top.javaClass.simpleName} ($orientation)")
        top?.let { walk(it.window.decorView) }
        dialogs().reversed().forEach { println("== dialog ${it.javaClass.simpleName}"); walk(it.window!!.decorView) }
        ShadowPopupMenu.getLatestPopupMenu()?.takeIf { Shadow.extract<ShadowPopupMenu>(it).isShowing }?.let { popup ->
            println("== popup menu")
            for (i in 0 until popup.menu.size()) popup.menu.getItem(i).let {
                println("[${nameOf(it.itemId)}] ${it.title}${if (it.isEnabled) "" else " (disabled)"}")
            }
        }
        if (ShadowToast.shownToastCount() > toasts) println("== toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        println("screenshot ${screenshot().absolutePath}")
    }

    private fun walk(view: View) {
        if (!view.isShown) return
        val id = nameOf(view.id)?.let { "[$it] " } ?: ""
        when (val parent = view.parent) {
            is RecyclerView -> println("[${nameOf(parent.id)} ${parent.getChildAdapterPosition(view)}] (row)")
            is AdapterView<*> -> println("[${nameOf(parent.id)} ${parent.getPositionForView(view)}] (row)")
        }
        when {
            view is TextView -> println(id + view.text.ifEmpty { view.hint?.let { "($it)" } ?: "\"\"" } +
                if ((view as? Checkable)?.isChecked == true) " (checked)" else "")
            view is RecyclerView -> println("$id(list of ${view.adapter?.itemCount ?: 0} rows)")
            view is AdapterView<*> -> println("$id(list of ${view.count} rows)")
            view.isClickable && id.isNotEmpty() -> println("$id(${view.javaClass.simpleName})")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }

    /** Measures and lays out the activity's window at the screen's size and each dialog's at
     *  most that, as the window manager does before the screen is read or drawn. */
    private fun layOut() {
        val metrics = res.displayMetrics
        fun layOut(root: View, mode: Int) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, mode), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, mode))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        Host.topOrNull?.let { layOut(it.window.decorView, View.MeasureSpec.EXACTLY) }
        dialogs().forEach { layOut(it.window!!.decorView, View.MeasureSpec.AT_MOST) }
    }

    private fun screenshot(): File {
        val metrics = res.displayMetrics
        val (w, h) = metrics.widthPixels to metrics.heightPixels
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        fun draw(root: View) {
            canvas.save(); canvas.translate((w - root.width) / 2f, (h - root.height) / 2f)
            root.draw(canvas); canvas.restore()
        }
        Host.topOrNull?.let { draw(it.window.decorView) }
        dialogs().reversed().forEach { canvas.drawColor(Color.argb(0x99, 0, 0, 0)); draw(it.window!!.decorView) }
        val file = File(screens, "%03d.png".format(++shots))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
