/*
 * Runs the home screen where staff enter, scan and call pickup numbers, and where they manage the
 * current list and its history. Input comes from three places: a numpad or general keyboard
 * writing into one display field, a hardware scanner typing into a separate field, or a ZXing
 * camera view. Each input path shows the loading screen and hands a model to HomePresenter, which
 * reports back through pickupNumberResult, changePickupNumberResult, showDeleteToast and the
 * setPickupNumber methods. Those methods copy DataHelper's lists into local lists that the
 * adapters share, and MQTT events arriving through EventBus trigger the same refreshes. In
 * landscape one recycler switches between current numbers and history; in portrait each has its
 * own recycler.
 */
package com.fenletor.gopick.ui.fragment.home

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.zxing.Result
import com.fenletor.gopick.R
import com.fenletor.gopick.common.GoPickApplication
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.core.DataHelper
import com.fenletor.gopick.common.core.DisplayMode
import com.fenletor.gopick.common.core.ScanError
import com.fenletor.gopick.common.core.ScannerDevice
import com.fenletor.gopick.common.model.ChangePickupNumberModel
import com.fenletor.gopick.common.model.PickupNumber
import com.fenletor.gopick.common.model.PickupNumberModel
import com.fenletor.gopick.common.model.ScanPickupNumberModel
import com.fenletor.gopick.common.mqtt.MQTTManager
import com.fenletor.gopick.ui.activity.extension.PasswordDialogFragment
import com.fenletor.gopick.utils.ActivityUtils
import com.fenletor.gopick.utils.CommonUtils
import com.fenletor.gopick.utils.Utils
import com.fenletor.gopick.webservice.WebServiceTaskChain
import com.fenletor.gopick.widget.CustomScannerViewFinder
import com.fenletor.gopick.widget.GeneralKeyboard
import com.fenletor.gopick.widget.NumpadKeyboard
import com.fenletor.gopick.widget.SoundPlayer
import com.fenletor.gopick.widget.SoundPlayerListener

import java.lang.ref.WeakReference

import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LandscapeHomeFragment : Fragment(), AdapterListener, ZXingScannerView.ResultHandler {

    /**
     * Backing list handed to the adapter at construction, so clear and addAll here are seen by the
     * adapter once updateRecyclerView is called. In landscape it holds either current numbers or
     * history, depending on isHistoryView.
     */
    private var pickupNumberList: ArrayList<PickupNumber> = ArrayList()
    /**
     * Built when the fragment is constructed, before any view exists. Its layout manager and
     * display mode are applied later in onViewCreated and changeNumberListMode.
     */
    private val adapter: PickupNumberRecordAdapter =
        PickupNumberRecordAdapter(pickupNumberList, this, DisplayMode.LIST_MODE, true, this)
    /**
     * Restored from saved config. valueOf throws if the stored text is not the name of a
     * DisplayMode constant. changeNumberListMode keeps this field and the preference in step.
     */
    private var displayMode: DisplayMode = DisplayMode.valueOf(ConfigManager.pickupNumberMode)
    /**
     * Both managers are created in onViewCreated and swapped on the same recycler: the linear one
     * for list mode, the three-column grid for simple mode.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    private var gridLayoutManager: GridLayoutManager? = null
    /**
     * Only flipped in landscape, by the history and back buttons. Refresh, MQTT events, clicks and
     * the set methods read it to decide which list the main recycler shows.
     */
    var isHistoryView = false

    /**
     * Used only in portrait, where it backs historyAdapter on a separate history recycler.
     */
    private var historyList: ArrayList<PickupNumber> = ArrayList()
    private val historyAdapter: PickupNumberRecordAdapter =
        PickupNumberRecordAdapter(historyList, this, DisplayMode.LIST_MODE, false, this)

    /**
     * Counts the two events that must both happen before the camera preview resumes after a scan:
     * the sound finishing and a successful result. It is reset to 0 when the preview resumes or
     * when QR mode is entered.
     */
    private var scannerCompletionTask = 0
    /**
     * Created only when a camera scanner mode is configured and enough cameras exist; otherwise it
     * stays null and startScannerView does nothing.
     */
    private var scannerView: ZXingScannerView? = null

    /**
     * Read once, when the fragment instance is constructed, from the application context's
     * configuration; it is not re-read later.
     */
    private val isLandscape = GoPickApplication.appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    /**
     * Assigned in onViewCreated; using it before then throws UninitializedPropertyAccessException.
     */
    lateinit var homePresenter: HomePresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // && binds tighter than ||, so camera 1 mode needs at least one camera and camera 2 mode
        // needs at least two, since it later opens camera id 1.
        if (ConfigManager.scannerMode == ScannerDevice.CAMERA1.value && Utils.getNumberOfCameras() > 0 ||
            ConfigManager.scannerMode == ScannerDevice.CAMERA2.value && Utils.getNumberOfCameras() > 1) {
            val contentFrame = view.findViewById(R.id.layout_home_scanner) as ViewGroup
            // Anonymous subclass whose only change is drawing the viewfinder with
            // CustomScannerViewFinder.
            scannerView = object : ZXingScannerView(context) {
                override fun createViewFinderView(context: Context): IViewFinder {
                    return CustomScannerViewFinder(context)
                }
            }
            contentFrame.addView(scannerView)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linearLayoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        gridLayoutManager = GridLayoutManager(context, 3)
        // A saved simple mode is applied at start: grid layout, hidden header and side padding.
        // Portrait uses the margin_24 dimension and sets the mode button to the list icon, the
        // mode a tap returns to; landscape uses margin_32.
        if (this.displayMode == DisplayMode.SIMPLE_MODE) {
            val padding = if (!isLandscape) {
                requireView().findViewById<ImageView>(R.id.imageview_home_mode_button)
                    .setImageResource(DisplayMode.LIST_MODE.icon)
                resources.getDimension(R.dimen.margin_24).toInt()
            } else resources.getDimension(R.dimen.margin_32).toInt()
            adapter.setMode(DisplayMode.SIMPLE_MODE)
            requireView().findViewById<ConstraintLayout>(R.id.layout_home_recycler_header_view)
                .visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number)
                .setPadding(padding,0,padding,0)
            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).layoutManager = gridLayoutManager
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).layoutManager = linearLayoutManager
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).adapter = adapter

        homePresenter = HomePresenter(this)

        // Display number button view config
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).isSelected = true
        // The numpad is the starting input. The keyboard and QR buttons are dimmed to image alpha
        // 77 of 255, about 30%, the value used throughout for unselected input buttons.
        requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).imageAlpha = 77
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).imageAlpha = 77

        // Number pad
        val inputConnection = requireView().findViewById<EditText>(R.id.edittext_home_display_number_view).onCreateInputConnection(EditorInfo())
        // Both keyboards write through one InputConnection taken from the display field, so
        // whichever keyboard is visible edits the same text.
        requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).setInputConnection(inputConnection)
        requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).setInputConnection(inputConnection)
        // TYPE_NULL keeps the system soft keyboard from opening for the display field, leaving the
        // custom keyboards as the only way to type.
        requireView().findViewById<EditText>(R.id.edittext_home_display_number_view).inputType = InputType.TYPE_NULL

        // Both call buttons read the same field and ignore empty input. The field is cleared only
        // when pickupNumberResult reports success.
        requireView().findViewById<TextView>(R.id.button_home_numpad_call_number).setOnClickListener {
            // Call pickup number with input manually
            val number = requireView().findViewById<EditText>(R.id.edittext_home_display_number_view).text.toString()
            if (number.isNotEmpty()) callPickupNumber(PickupNumberModel(number))
        }
        requireView().findViewById<TextView>(R.id.button_home_keyboard_call_number).setOnClickListener {
            // Call pickup number with input manually
            val number = requireView().findViewById<EditText>(R.id.edittext_home_display_number_view).text.toString()
            if (number.isNotEmpty()) callPickupNumber(PickupNumberModel(number))
        }
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).setOnClickListener {
            buttonStatusHandle(true)
        }
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).setOnClickListener {
            buttonStatusHandle(false)
        }
        // Enters QR mode. The counter is reset so a count left over from an earlier scan cannot
        // resume the preview early.
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).setOnClickListener {
            // Empty the text view
            requireView().findViewById<EditText>(R.id.edittext_home_display_number_view).text.clear()
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected = true
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).imageAlpha = 255
            scannerCompletionTask  = 0
            // In camera modes qrcodeButtonConfig hides the keyboards and starts the camera. If too
            // few cameras exist an error dialog opens, but the QR button stays selected.
            if (ConfigManager.scannerMode == ScannerDevice.CAMERA1.value) {
                qrcodeButtonConfig()
                if (Utils.getNumberOfCameras() <= 0) {
                    CommonUtils.openErrorDialog(activity!!, R.string.dialog_camera_1_error)
                }
            } else if (ConfigManager.scannerMode == ScannerDevice.CAMERA2.value) {
                qrcodeButtonConfig()
                if (Utils.getNumberOfCameras() <= 1) {
                    CommonUtils.openErrorDialog(activity!!, R.string.dialog_camera_2_error)
                }
            } else {
                // Reset numpad view and keyboard view
                if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).isSelected) {
                    requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).background.alpha = 0
                    requireView().findViewById<ImageButton>(R.id.button_home_numpad_back_space).alpha = 0.3f
                    keyboardButtonAlpha(requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).buttons,true)
                }
                if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).isSelected) {
                    requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).background.alpha = 0
                    requireView().findViewById<ImageButton>(R.id.button_home_keyboard_back_space).alpha = 0.3f
                    keyboardButtonAlpha(requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).buttons,true)
                }
                // Hardware scanner path: the selected keyboard stays visible but disabled at 0.3
                // alpha. The scanner field is cleared, shown and focused so scanner keystrokes
                // land there for the key listener below.
                requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).text.clear()
                requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).visibility = View.VISIBLE
                requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).requestFocus()
            }
        }

        // Return back button
        requireView().findViewById<MaterialButton>(R.id.button_home_return_back_button).setOnClickListener {
            // Flips the stored return back number between Called and Dismissed.
            // changePickupNumberResult sets it to null on success, after which this button does
            // nothing while it stays null.
            val returnBackNumber = DataHelper.returnBackNumber
            returnBackNumber?.let {
                requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
                when (it.state) {
                    DataHelper.NumberState.Called.value -> homePresenter.changePickupNumberState(it.number, ChangePickupNumberModel(DataHelper.NumberState.Dismissed.value))
                    DataHelper.NumberState.Dismissed.value -> homePresenter.changePickupNumberState(it.number, ChangePickupNumberModel(DataHelper.NumberState.Called.value))
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.button_home_clear_all).setOnClickListener {
            // Deletion runs only from the confirm button of the dialog; showDeleteToast hides the
            // loading screen when the presenter answers.
            CommonUtils.openDialog(activity!!, R.string.dialog_delete_title, R.string.dialog_delete_msg, false,
                DialogInterface.OnClickListener { _, _ ->
                    requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
                    homePresenter.deleteAllPickupNumber()
                }, true)
        }

        if (isLandscape) {

            // More button
            requireView().findViewById<ImageView>(R.id.imageview_home_more_button).setOnClickListener {
                val popup = PopupMenu(activity!!, it, Gravity.END)
                popup.menuInflater.inflate(R.menu.menu_more, popup.menu)

                // The mode item offers the other mode: in simple mode it shows the list mode title
                // and icon, otherwise the simple mode ones.
                val simpleMode = popup.menu.findItem(R.id.menu_more_simple_mode)
                when (displayMode) {
                    DisplayMode.SIMPLE_MODE -> {
                        simpleMode.title = context!!.getString(DisplayMode.LIST_MODE.title)
                        simpleMode.icon = ContextCompat.getDrawable(context!!, DisplayMode.LIST_MODE.icon)
                    }
                    else -> {
                        simpleMode.title = context!!.getString(DisplayMode.SIMPLE_MODE.title)
                        simpleMode.icon = ContextCompat.getDrawable(context!!, DisplayMode.SIMPLE_MODE.icon)
                    }
                }

                popup.setOnMenuItemClickListener { item ->
                    when (item?.itemId) {
                        R.id.menu_more_setting -> navigateToSetting()
                        // Refresh reloads only the list the main recycler is showing at the
                        // moment.
                        R.id.menu_more_refresh -> if (isHistoryView) fetchPickupNumberHistory() else fetchPickupNumbers()
                        // isHistoryView is passed as isChange. In history view the new mode is
                        // only saved, and setPickupNumberList applies the layout when the user
                        // goes back.
                        R.id.menu_more_simple_mode -> changeNumberListMode(isHistoryView,
                            resources.getDimension(R.dimen.margin_32).toInt()
                        )
                        else -> {
                        }
                    }
                    // Returning false reports the item click as not consumed.
                    false
                }

                // Show icon in popup menu
                try {
                    // Uses reflection to find the popup's private mPopup field and call its
                    // setForceShowIcon(true). If the field or method is missing, the exception is
                    // printed and the popup opens without icons.
                    val fields = popup.javaClass.declaredFields
                    for (field in fields) {
                        if ("mPopup" == field.name) {
                            field.isAccessible = true
                            val menuPopupHelper = field.get(popup)
                            val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                            val setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon",
                                Boolean::class.javaPrimitiveType
                            )
                            setForceIcons.invoke(menuPopupHelper, true)
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                popup.show()
            }

            // Switches into history view: swaps the history button for the back button, retitles
            // the list and fetches history. setPickupNumberHistory then fills the shared list.
            requireView().findViewById<ImageView>(R.id.imageview_home_history_button).setOnClickListener {
                isHistoryView = !isHistoryView
                requireView().findViewById<Button>(R.id.button_home_back_display_number).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageview_home_history_button).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.textview_home_record_title).setText(R.string.home_record_title)
                fetchPickupNumberHistory()
            }

            // Reverses the history button: restores the title and buttons and refetches current
            // numbers into the shared list.
            requireView().findViewById<Button>(R.id.button_home_back_display_number).setOnClickListener {
                isHistoryView = !isHistoryView
                requireView().findViewById<Button>(R.id.button_home_back_display_number).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imageview_home_history_button).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textview_home_record_title).setText(R.string.home_display_number_title)
                fetchPickupNumbers()
            }

        } else {

            // Setting button
            requireView().findViewById<ImageView>(R.id.imageview_home_setting_button).setOnClickListener {
                navigateToSetting()
            }

            // Refresh button
            requireView().findViewById<ImageView>(R.id.imageview_home_refresh_button).setOnClickListener {
                // Portrait shows both lists, so refresh requests both; the loading screen stays up
                // until a set method hides it.
                fetchPickupNumbers()
                fetchPickupNumberHistory()
            }

            // Simple mode button
            requireView().findViewById<ImageView>(R.id.imageview_home_mode_button).setOnClickListener {
                // The icon is set to the mode being left, before the toggle, so it always shows
                // the mode a tap returns to, matching onViewCreated.
                requireView().findViewById<ImageView>(R.id.imageview_home_mode_button).setImageResource(displayMode.icon)
                // Portrait passes isChange false so the layout always changes, because history has
                // its own recycler here.
                changeNumberListMode(false, resources.getDimension(R.dimen.margin_24).toInt())
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_history).layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_history).adapter = historyAdapter
            // Posted so the first history fetch runs once the recycler is attached.
            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_history).post(Runnable {
                homePresenter.fetchPickupNumberHistory()
            })
        }

        // Triggered by scanner input
        requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).setOnKeyListener(OnKeyListener { v, keyCode, event ->
            if (event != null && event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                // Hardware scanners behave as keyboards that end each code with Enter. On key-down
                // the text is read and cleared, and it is only submitted in QR mode. Every
                // matching key-down is consumed, even with empty text; key-ups and other keys fall
                // through to return false.
                val scannerInput = requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).text.toString()
                requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).text.clear()
                if (scannerInput.isNotEmpty() && requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected) {
                    // The null listener means the sound ending adds no count here, unlike the
                    // camera path in handleResult.
                    SoundPlayer.shared.startPlayer(null)
                    scanPickupNumber(ScanPickupNumberModel(scannerInput))
                }
                return@OnKeyListener true
            }
            return@OnKeyListener false
        })

        // Prevent android keyboard pop up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // showSoftInputOnFocus exists only from API 21, hence the version check. It stops the
            // focused scanner field from opening the system keyboard.
            requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).showSoftInputOnFocus = false
        }

        // The first fetch of current numbers is posted so it runs once the recycler is attached.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).post(Runnable {
            homePresenter.fetchPickupNumbers()
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            LandscapeHomeFragment()
    }

    /**
     * Called by ZXing with a decoded result. The preview then stays paused until
     * view.resumeCameraPreview runs, which is why the counter logic exists. If QR mode is no
     * longer selected the result is ignored and nothing resumes the preview.
     */
    override fun handleResult(rawResult: Result) {
        // To the point where the scanning stops
        val scannerResult = rawResult.text
        if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected) {
            SoundPlayer.shared.startPlayer(object: SoundPlayerListener{
                override fun onCompletionListener(player: MediaPlayer) {
                    // The sound finishing is one of the two counts resumeCameraPreview waits for.
                    resumeCameraPreview(ConfigManager.scannerDelayTime)
                }
            })
            scanPickupNumber(ScanPickupNumberModel(scannerResult))
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause must stay balanced, because EventBus
        // throws when the same subscriber registers twice. The camera restarts only if QR mode was
        // active.
        EventBus.getDefault().register(this)
        if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected) {
            startScannerView(true)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected) {
            startScannerView(false)
        }
    }

    override fun onStop() {
        super.onStop()
        SoundPlayer.shared.stopPlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending home requests and clears the shared DataHelper lists and the return back
        // number, so the next view starts empty.
        WebServiceTaskChain.cancelHomeRequest()
        requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).removeCallbacks(null)
        scannerView = null
        DataHelper.returnBackNumber = null
        DataHelper.pickupNumberList.numbers.clear()
        DataHelper.pickupNumberHistory.numbers.clear()
        SoundPlayer.shared.destroy()
    }

    /**
     * Events arrive on a background thread, and the list update is moved to the UI thread; one
     * that arrives as the view goes is dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.NumberListHasChanged) {
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (view != null) setPickupNumberList()
            }
        })
    }

    /**
     * Same hand-off as above, but it refreshes history; a change that arrives after the view is
     * gone is dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.HistoryListHasChanged) {
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (view != null) setPickupNumberHistory()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: MQTTManager.Event.ConnectionStatus) {
        // Acts only on reconnect, refetching what is on screen: in landscape the single list
        // chosen by isHistoryView, in portrait both. It calls the presenter directly, so the
        // loading screen is not shown.
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (event.isConnected && view != null) {
                    if (isLandscape) {
                        if (isHistoryView) homePresenter.fetchPickupNumberHistory()
                        else homePresenter.fetchPickupNumbers()
                    } else {
                        homePresenter.fetchPickupNumbers()
                        homePresenter.fetchPickupNumberHistory()
                    }
                }
            }
        })
    }

    /**
     * Leaves QR mode for the chosen keyboard. It stops the camera, sets exactly one of the numpad
     * and keyboard buttons as selected, and hides and clears the scanner field.
     */
    private fun buttonStatusHandle(numpadSelected: Boolean) {
        startScannerView(false)

        requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).isSelected = numpadSelected
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).isSelected = !numpadSelected
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected = false

        requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).visibility = View.INVISIBLE
        requireView().findViewById<EditText>(R.id.edittext_home_display_qrcode_number_view).text.clear()
        requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).visibility =  if (numpadSelected) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).visibility =  if (numpadSelected) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).imageAlpha = if (numpadSelected) 255 else 77
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).imageAlpha = if (numpadSelected) 77 else 255
        requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).imageAlpha = 77

        // The chosen keyboard is re-enabled after 0 ms in hardware SCANNER mode and 200 ms
        // otherwise. removeCallbacks(null) empties this new handler's queue before the views are
        // restored to full alpha.
        val handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                handler.removeCallbacks(null)

                if (numpadSelected) {
                    requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).background.alpha = 255
                    requireView().findViewById<ImageButton>(R.id.button_home_numpad_back_space).alpha = 1f
                } else {
                    requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).background.alpha = 255
                    requireView().findViewById<ImageButton>(R.id.button_home_keyboard_back_space).alpha = 1f
                }
                keyboardButtonAlpha(if (numpadSelected) requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).buttons
                else requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).buttons,false)
            }
        }, if (ConfigManager.scannerMode == ScannerDevice.SCANNER.value) 0L else 200L)
    }

    /**
     * Sets each button enabled or disabled, at alpha 1 or 0.3. It stops at the first button
     * already in the wanted state, so the list is treated as changing all at once. Example: after
     * dimming with true, the first button is disabled, so a second call with true breaks at once.
     */
    private fun keyboardButtonAlpha(buttonList: ArrayList<TextView> ,qrCodeSelected: Boolean) {
        for(button in buttonList) {
            if (button.isEnabled == !qrCodeSelected) break
            button.isEnabled = !qrCodeSelected
            button.alpha = if (!qrCodeSelected) 1f else 0.3f
        }
    }

    private fun qrcodeButtonConfig() {
        // Acts only when a keyboard is visible, so tapping QR again while QR mode is active does
        // not restart the camera.
        if (requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).visibility == View.VISIBLE ||
            requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).visibility == View.VISIBLE) {
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).isSelected = false
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).isSelected = false
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_numpad).imageAlpha = 77
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_keyboard).imageAlpha = 77
            requireView().findViewById<NumpadKeyboard>(R.id.layout_home_numpad_view).visibility = View.INVISIBLE
            requireView().findViewById<GeneralKeyboard>(R.id.layout_home_general_keyboard_view).visibility = View.INVISIBLE
            startScannerView(true)
        }
    }

    /**
     * Starting sets the result handler and autofocus, then opens camera id 0 for CAMERA1 or id 1
     * for CAMERA2. Stopping closes the camera and removes the scanner view's child views. It does
     * nothing while scannerView is null.
     */
    private fun startScannerView(start: Boolean) {
        if (scannerView != null) {
            if (start) {
                scannerView!!.setResultHandler(this)
                scannerView!!.setAutoFocus(true)
                if (ConfigManager.scannerMode == ScannerDevice.CAMERA1.value) {
                    scannerView!!.startCamera(0)
                } else if (ConfigManager.scannerMode == ScannerDevice.CAMERA2.value) {
                    scannerView!!.startCamera(1)
                }
            } else {
                scannerView!!.stopCamera()
                scannerView!!.removeAllViews()
            }
        }
    }

    /**
     * Needs two calls per scan before it resumes, and only counts while QR mode is selected.
     * Example: scan, then the sound finishes (1), then pickupNumberResult succeeds (2), so after
     * delay the preview resumes and the count returns to 0. A third call before that runs does
     * nothing.
     */
    private fun resumeCameraPreview(delay: Long = 500) {
        if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode) != null &&
            requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected) {
            scannerCompletionTask++
            if (scannerCompletionTask != 2) return

            scannerView?.let { view ->
                val handler = Handler()
                handler.postDelayed(object: Runnable {
                    override fun run() {
                        handler.removeCallbacks(null)
                        // Uses the captured view, so this still runs if the scannerView field is
                        // set to null before the delay ends.
                        view.resumeCameraPreview(this@LandscapeHomeFragment)
                        scannerCompletionTask = 0
                    }
                }, delay)
            }
        }
    }

    /**
     * Always toggles and saves the mode; isChange true skips the layout change and leaves it for a
     * later setPickupNumberList.
     */
    fun changeNumberListMode(isChange: Boolean, margin: Int) {

        this.displayMode = when (this.displayMode) {
            DisplayMode.SIMPLE_MODE -> DisplayMode.LIST_MODE
            else -> DisplayMode.SIMPLE_MODE
        }
        val editor = ConfigManager.configPref.edit()
        // Stores the new mode's string form under the pickup number mode key, so it can be
        // restored at startup.
        editor.putString(getString(R.string.pref_pickup_number_mode_key), this.displayMode.toString())
        editor.apply()

        if (!isChange) {
            adapter.setMode(this.displayMode)
            requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).layoutManager = when (this.displayMode) {
                DisplayMode.SIMPLE_MODE -> {
                    requireView().findViewById<ConstraintLayout>(R.id.layout_home_recycler_header_view).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).setPadding(margin,0,margin,0)
                    gridLayoutManager
                }
                else -> {
                    requireView().findViewById<ConstraintLayout>(R.id.layout_home_recycler_header_view).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).setPadding(0,0,0,0)
                    linearLayoutManager
                }
            }
            // Rebinds the adapter after the mode, padding and layout manager have changed.
            adapter.updateRecyclerView()
        }
    }

    /**
     * Cancels home requests before showing the password dialog. The activity is held weakly, so
     * the dialog's callback does not keep it alive, and nothing happens if it is gone.
     */
    fun navigateToSetting() {
        WebServiceTaskChain.cancelHomeRequest()
        val activityWindow = WeakReference<FragmentActivity>(activity!!)
        PasswordDialogFragment
            .newInstance(null) {
                val activity = activityWindow.get()
                activity?.let {
                    ActivityUtils.switchPreferenceActivity(it)
                }
            }
            .show(activity!!.supportFragmentManager.beginTransaction(), "PasswordDialog")
    }

    /**
     * Each request helper shows the loading screen first; the presenter's result callbacks hide it
     * again.
     */
    fun fetchPickupNumbers() {
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
        homePresenter.fetchPickupNumbers()
    }

    fun fetchPickupNumberHistory() {
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
        homePresenter.fetchPickupNumberHistory()
    }

    private fun callPickupNumber(model: PickupNumberModel) {
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
        homePresenter.callPickupNumber(model)
    }

    private fun scanPickupNumber(model: ScanPickupNumberModel) {
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
        homePresenter.scanPickupNumber(model)
    }

    /**
     * Copies DataHelper's current numbers into the shared list. In landscape history view the list
     * is left alone, since it holds history, and only the loading screen is hidden. Simple mode is
     * reapplied here because setPickupNumberHistory forces the list layout.
     */
    fun setPickupNumberList() {
        if (isLandscape) {
            if (!isHistoryView) {
                if (displayMode == DisplayMode.SIMPLE_MODE) {
                    adapter.setMode(DisplayMode.SIMPLE_MODE)
                    requireView().findViewById<ConstraintLayout>(R.id.layout_home_recycler_header_view)
                        .visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number)
                        .setPadding(
                        resources.getDimension(R.dimen.margin_32).toInt(),0,
                            resources.getDimension(R.dimen.margin_32).toInt(),0)
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).layoutManager = gridLayoutManager
                }
                pickupNumberList.clear()
                pickupNumberList.addAll(DataHelper.pickupNumberList.numbers)
                adapter.updateRecyclerView(isHistoryView)
                // The record bottom view is shown for current numbers; setPickupNumberHistory
                // hides it.
                requireView().findViewById<ConstraintLayout>(R.id.layout_home_record_bottom_view).visibility = View.VISIBLE
            }

            (requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen) ?: return).visibility = View.GONE
        } else {
            pickupNumberList.clear()
            pickupNumberList.addAll(DataHelper.pickupNumberList.numbers)
            adapter.updateRecyclerView(false)

            (requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen) ?: return).visibility = View.GONE
        }
    }

    /**
     * In landscape history view the adapter and recycler are forced into the list layout without
     * changing displayMode or the preference, so setPickupNumberList restores the grid when the
     * user goes back.
     */
    fun setPickupNumberHistory() {
        if (isLandscape) {
            if (isHistoryView) {
                if (displayMode == DisplayMode.SIMPLE_MODE) {
                    //Change to Number LIST mode
                    adapter.setMode(DisplayMode.LIST_MODE)
                    requireView().findViewById<ConstraintLayout>(R.id.layout_home_recycler_header_view)
                        .visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).setPadding(0,0,0,0)
                    requireView().findViewById<RecyclerView>(R.id.recyclerview_home_pickup_number).layoutManager = linearLayoutManager
                }

                pickupNumberList.clear()
                pickupNumberList.addAll(DataHelper.pickupNumberHistory.numbers)
                adapter.updateRecyclerView(isHistoryView)
                requireView().findViewById<ConstraintLayout>(R.id.layout_home_record_bottom_view).visibility = View.GONE
            }

            (requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen) ?: return).visibility = View.GONE
        } else {
            // Portrait fills the separate history list and adapter and leaves the main recycler
            // untouched.
            historyList.clear()
            historyList.addAll(DataHelper.pickupNumberHistory.numbers)
            historyAdapter.updateRecyclerView(true)

            (requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen) ?: return).visibility = View.GONE
        }
    }


    /**
     * On success it adds one count toward resuming the preview and clears the manual entry; on
     * failure showErrorMsg handles resuming.
     */
    fun pickupNumberResult(status: Boolean, msg: String?) {

        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.GONE
        if (status) {
            resumeCameraPreview(ConfigManager.scannerDelayTime)
            requireView().findViewById<EditText>(R.id.edittext_home_display_number_view).text.clear()
        } else {
            showErrorMsg(msg)
        }
    }

    fun changePickupNumberResult(status: Boolean) {
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.GONE
        if (status) {
            // Clearing the stored number makes the return back button do nothing until it is set
            // again.
            DataHelper.returnBackNumber = null
        }
    }

    fun showDeleteToast(status: Boolean) {
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.GONE
        if (status) {
            // The loading screen is hidden first, whichever toast follows.
            Toast.makeText(context, R.string.toast_detete_success, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, R.string.toast_detete_fail, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A null message shows no dialog and counts toward resuming with the default 500 ms delay. If
     * the message equals a ScanError constant's name, that name becomes the title and the
     * constant's value the body. Otherwise the raw text is the body.
     */
    private fun showErrorMsg(msg: String?) {
        if (msg == null) {
            resumeCameraPreview()
            return
        }

        var title = ""
        var message: Any = msg

        try {
            // enumValueOf throws IllegalArgumentException for an unknown name; it is swallowed
            // here, keeping the initial title and message.
            enumValueOf<ScanError>(msg).let {
                title = msg
                message = it.value
            }
        } catch (e: Exception) {

        }

        CommonUtils.openDialog(
            activity!!,
            title,
            message,
            false,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // callback when dialog dismissed
                    if (requireView().findViewById<ImageButton>(R.id.imagebutton_home_qrcode).isSelected)
                        // Dismissal counts toward resuming with no delay. Example: sound finished
                        // (1), then dialog dismissed (2), so the preview resumes at once.
                        resumeCameraPreview(0)
                }
            }
        )
    }

    /**
     * Which list position indexes depends on orientation and the flag. In landscape history view a
     * tap marks that number Called again; otherwise it calls it. In portrait hasReturnBackButton
     * selects historyList instead of pickupNumberList.
     */
    override fun onClickItem(position: Int, hasReturnBackButton: Boolean) {
        if (isLandscape) {
            val number = pickupNumberList[position].fullNumber
            if (isHistoryView) {
                requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
                homePresenter.changePickupNumberState(number, ChangePickupNumberModel(DataHelper.NumberState.Called.value))
            } else callPickupNumber(PickupNumberModel(number))
        } else {
            if (hasReturnBackButton) {
                val number = historyList[position].fullNumber
                requireView().findViewById<RelativeLayout>(R.id.viewGroup_home_loadingScreen).visibility = View.VISIBLE
                homePresenter.changePickupNumberState(number, ChangePickupNumberModel(DataHelper.NumberState.Called.value))
            } else {
                val number = pickupNumberList[position].fullNumber
                callPickupNumber(PickupNumberModel(number))
            }
        }
    }
}
