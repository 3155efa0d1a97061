/*
 * Sends this device's pickup-number requests through Retrofit and hands each result to a
 * WebServiceListener. Every request method builds its call from a new WebService, stores it in the
 * matching shared field and enqueues it. When the call completes, the field is cleared only if it
 * still holds that same call, and then the listener runs with the body, a success flag, the HTTP
 * code and, for some requests, an error text. Some successful responses are first copied into
 * DataHelper, so a listener can already read the updated shared state. The two cancel methods stop
 * groups of stored calls, and the two groups report a cancellation differently.
 */
package com.fenletor.gopick.webservice

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import com.fenletor.gopick.common.Device
import com.fenletor.gopick.common.core.DataHelper
import com.fenletor.gopick.common.model.ChangePickupNumberModel
import com.fenletor.gopick.common.model.DeviceInfoModel
import com.fenletor.gopick.common.model.ErrorModel
import com.fenletor.gopick.common.model.PickupNumberInfo
import com.fenletor.gopick.common.model.PickupNumberList
import com.fenletor.gopick.common.model.PickupNumberModel
import com.fenletor.gopick.common.model.RegisterDevice
import com.fenletor.gopick.common.model.ReturnBackNumberModel
import com.fenletor.gopick.common.model.ScanPickupNumberModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds at most one in-flight call per request kind. Starting a request again overwrites the
 * field, so an earlier call of the same kind can no longer be cancelled through it. A field is set
 * back to null once the call it holds finishes, whether it succeeds, fails or is cancelled.
 */
class WebServiceTaskChain {
    companion object {
        /**
         * These fields live in the companion object, so every caller in the process shares one
         * slot per request kind, and both cancel methods reach only the calls held here.
         */
        var fetchDeviceInfoTask: Call<DeviceInfoModel>? = null
        var registerDeviceTask: Call<DeviceInfoModel>? = null
        var fetchPickupNumbersTask: Call<PickupNumberList>? = null
        var callPickupNumberTask: Call<PickupNumberInfo>? = null
        var deleteAllPickupNumberTask: Call<Unit>? = null
        var changePickupNumberStateTask: Call<PickupNumberInfo>? = null
        var fetchPickupNumberHistoryTask: Call<PickupNumberList>? = null
        var scanPickupNumberTask: Call<PickupNumberInfo>? = null


        /**
         * A cancelled init call still reaches its listener as run(null, false, 0), because the
         * onFailure handlers of these two requests do not return early on cancellation.
         */
        fun cancelInitRequest() {

            fetchDeviceInfoTask?.cancel()
            registerDeviceTask?.cancel()
        }

        /**
         * Unlike the init group, these six requests return early from onFailure when their call
         * was cancelled, so their listeners are never notified after a cancel.
         */
        fun cancelHomeRequest() {
            fetchPickupNumbersTask?.cancel()
            callPickupNumberTask?.cancel()
            changePickupNumberStateTask?.cancel()
            fetchPickupNumberHistoryTask?.cancel()
            scanPickupNumberTask?.cancel()
            deleteAllPickupNumberTask?.cancel()
        }

        fun fetchDeviceInfo( listener: WebServiceListener<DeviceInfoModel>) {
            // The device is identified by Device.androidId, which is passed as the first argument
            // of the service call.
            fetchDeviceInfoTask = WebService().service.fetchDeviceInfo(Device.androidId)
            fetchDeviceInfoTask?.enqueue(object : Callback<DeviceInfoModel> {
                override fun onResponse(call: Call<DeviceInfoModel>?, response: Response<DeviceInfoModel>?) {
                    Logger.d("Fetch Device Info Status Code: ${response?.code()}")
                    // The identity check keeps a newer call safe. If fetchDeviceInfo ran twice,
                    // the first call finishing must not null the field that now holds the second
                    // call.
                    if (fetchDeviceInfoTask === call) fetchDeviceInfoTask = null
                    // Success here means a non-null body, not a 2xx status. A 200 response with an
                    // empty body is reported as false with code 200, and a null response is
                    // reported with code 0.
                    listener.run(response?.body(), response?.body() != null, response?.code() ?: 0)
                }

                override fun onFailure(call: Call<DeviceInfoModel>?, t: Throwable?) {
                    if (fetchDeviceInfoTask === call) fetchDeviceInfoTask = null

                    // A cancelled request is still reported to the listener as a failure
                    if (call != null && call.isCanceled) {
                        Logger.d("Fetch device info request is canceled")
                    }

                    Logger.e("Fetch Device Info Failure: ${t!!.message}")
                    listener.run(null, false, 0)
                }
            })
        }

        /**
         * The service call takes only the RegisterDevice model, not Device.androidId.
         */
        fun registerDevice( listener: WebServiceListener<DeviceInfoModel>, model: RegisterDevice) {
            registerDeviceTask = WebService().service.registerDevice(model)
            registerDeviceTask?.enqueue(object : Callback<DeviceInfoModel> {
                override fun onResponse(call: Call<DeviceInfoModel>?, response: Response<DeviceInfoModel>?) {
                    Logger.d("Register device Status Code: ${response?.code()}")

                    // The error stays null unless the error body parses, and the listener then
                    // gets an empty string in its place.
                    var errorMessage: ErrorModel? = null

                    // Only an error response has an error body, so a successful response never
                    // touches the error stream and the error text stays empty.
                    if (response?.errorBody() != null) {
                        try {
                            //extract generic type for obtaining ErrorModel Object
                            val type = object : TypeToken<ErrorModel?>() {}.type
                            val gson = Gson()
                            // Gson reads the error JSON straight from the error body's character
                            // stream. A JsonParseException is caught and only printed, so a
                            // malformed error body still reaches the listener, with an empty error
                            // text.
                            errorMessage = gson.fromJson(response?.errorBody()!!.charStream(), type)
                            Logger.e("Register device error response: $errorMessage")
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                        }
                    }

                    // The field is cleared before the listener runs so that a listener starting
                    // the same request again keeps its new call in the field and cancelInitRequest
                    // can still reach it.
                    if (registerDeviceTask === call) registerDeviceTask = null
                    // The fourth argument carries the server's error text for a non-2xx response,
                    // next to the HTTP code.
                    listener.run(
                        response?.body(),
                        response?.body() != null,
                        response?.code() ?: 0,
                        errorMessage?.error ?: "",
                    )
                }

                override fun onFailure(call: Call<DeviceInfoModel>?, t: Throwable?) {
                    if (registerDeviceTask === call) registerDeviceTask = null
                    // A cancelled request is still reported to the listener as a failure
                    if (call != null && call.isCanceled) {
                        Logger.d("Register device request is canceled")
                    }

                    Logger.e("Register device Failure: ${t!!.message}")
                    // Failures here pass only three arguments, so no error text travels with a
                    // network failure or a cancellation.
                    listener.run(null, false, 0)
                }
            })
        }

        fun fetchPickupNumbers( listener: WebServiceListener<PickupNumberList>) {
            // Fetches the device's current pickup numbers and caches them in DataHelper before
            // notifying the listener.
            fetchPickupNumbersTask = WebService().service.fetchPickupNumbers(Device.androidId)
            fetchPickupNumbersTask?.enqueue(object : Callback<PickupNumberList> {
                override fun onResponse(call: Call<PickupNumberList>?, response: Response<PickupNumberList>?) {
                    if (response?.body() != null) {
                        // The cache is overwritten only when a body is present, so an error
                        // response leaves the previously cached list in place.
                        DataHelper.pickupNumberList = response?.body()!!
                    }

                    if (fetchPickupNumbersTask === call) fetchPickupNumbersTask = null
                    listener.run(
                        response?.body(),
                        response?.body() != null,
                        response?.code() ?: 0,
                    )
                }

                override fun onFailure(call: Call<PickupNumberList>?, t: Throwable?) {
                    if (fetchPickupNumbersTask === call) fetchPickupNumbersTask = null
                    if (call != null && call.isCanceled) {
                        Logger.d("Fetch pickup numbers request is canceled")
                        // Returning here is what keeps a cancelled home request silent toward its
                        // listener.
                        return
                    }

                    Logger.e("Fetch Pickup Numbers Failure: ${t!!.message}")
                    listener.run(null, false, 0)
                }
            })
        }

        fun callPickupNumber( listener: WebServiceListener<PickupNumberInfo>,  model: PickupNumberModel) {

            // Sends the PickupNumberModel for this device. The server replies with the called
            // number's info, or with an error body.
            callPickupNumberTask = WebService().service.callPickupNumber(Device.androidId,model)
            callPickupNumberTask?.enqueue(object : Callback<PickupNumberInfo> {
                override fun onResponse(call: Call<PickupNumberInfo>?, response: Response<PickupNumberInfo>?) {
                    var errorMessage: ErrorModel? = null

                    // Retrofit fills body() only for a successful status and errorBody() only
                    // otherwise, so at most one of these branches runs per response.
                    if (response?.body() != null) {
                        val number = response?.body()!!.info.number
                        val state = response?.body()!!.info.state
                        // Records the number and its state from the response so they are available
                        // in DataHelper when the listener runs.
                        DataHelper.returnBackNumber = ReturnBackNumberModel(number, state)
                    } else if (response?.errorBody() != null) {
                        try {
                            //extract generic type for obtaining ErrorModel Object
                            val type = object : TypeToken<ErrorModel?>() {}.type
                            val gson = Gson()
                            errorMessage = gson.fromJson(response?.errorBody()!!.charStream(), type)
                            Logger.e("Call pickup number error response: $errorMessage")
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                        }
                    }
                    // The field is cleared before the listener runs, so a listener that calls
                    // callPickupNumber again keeps its new call in the field.
                    if (callPickupNumberTask === call) callPickupNumberTask = null
                    listener.run(
                        response?.body(),
                        response?.body() != null,
                        response?.code() ?: 0,
                        errorMessage?.error ?: "",
                    )

                }

                override fun onFailure(call: Call<PickupNumberInfo>?, t: Throwable?) {
                    if (callPickupNumberTask === call) callPickupNumberTask = null
                    if (call != null && call.isCanceled) {
                        Logger.d("Call pickup number request is canceled")
                        return
                    }

                    Logger.e("Call Pickup Number Failure: ${t!!.message}")
                    listener.run(null, false, 0)

                }
            })
        }

        fun deleteAllPickupNumber( listener: WebServiceListener<Unit>) {

            // This request expects no response body, so the call is typed with Unit.
            deleteAllPickupNumberTask = WebService().service.deleteAllPickupNumber(Device.androidId)
            deleteAllPickupNumberTask?.enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>?, response: Response<Unit>?) {
                    if (deleteAllPickupNumberTask === call) deleteAllPickupNumberTask = null
                    // Because there is no body to check, success comes from the HTTP status
                    // instead. For example, 204 gives true and 500 gives false, while a null
                    // response gives false with code 0.
                    listener.run(
                        null,
                        response?.isSuccessful ?: false,
                        response?.code() ?: 0,
                    )
                }

                override fun onFailure(call: Call<Unit>?, e: Throwable?) {
                    if (deleteAllPickupNumberTask === call) deleteAllPickupNumberTask = null
                    if (call != null && call.isCanceled) {
                        Logger.d("Delete pickup number request is canceled")
                        return
                    }

                    Logger.e("Delete Pickup Number Failure: ${e!!.message}")
                    listener.run(null, false, 0)
                }
            })
        }

        fun changePickupNumberState(listener: WebServiceListener<PickupNumberInfo>,  number: String, model: ChangePickupNumberModel) {
            // The number goes into the request separately from the state change in the model,
            // along with Device.androidId.
            changePickupNumberStateTask = WebService().service.changePickupNumberState(Device.androidId, number, model)
            changePickupNumberStateTask?.enqueue(object : Callback<PickupNumberInfo> {
                override fun onResponse(call: Call<PickupNumberInfo>?, response: Response<PickupNumberInfo>?) {
                    // Unlike the call and scan requests, a state change writes nothing into
                    // DataHelper; the listener receives the updated info directly.
                    if (changePickupNumberStateTask === call) changePickupNumberStateTask = null
                    listener.run(
                        response?.body(),
                        response?.body() != null,
                        response?.code() ?: 0,
                    )
                }

                override fun onFailure(call: Call<PickupNumberInfo>?, t: Throwable?) {
                    if (changePickupNumberStateTask === call) changePickupNumberStateTask = null
                    if (call != null && call.isCanceled) {
                        Logger.d("Change pickup number state request is canceled")
                        return
                    }

                    Logger.e("Change Pickup Number State Failure: ${t!!.message}")
                    listener.run(null, false, 0)
                }
            })
        }

        fun fetchPickupNumberHistory( listener: WebServiceListener<PickupNumberList>) {
            // Works like fetchPickupNumbers, but the body is cached as
            // DataHelper.pickupNumberHistory instead of the current list.
            fetchPickupNumberHistoryTask = WebService().service.fetchPickupNumberHistory(Device.androidId)
            fetchPickupNumberHistoryTask?.enqueue(object : Callback<PickupNumberList> {
                override fun onResponse(call: Call<PickupNumberList>?, response: Response<PickupNumberList>?) {
                    if (response?.body() != null) {
                        // The cache is replaced only on a non-null body, so a failed or empty
                        // response keeps the previous history.
                        DataHelper.pickupNumberHistory = response?.body()!!
                    }

                    if (fetchPickupNumberHistoryTask === call) fetchPickupNumberHistoryTask = null
                    listener.run(
                        response?.body(),
                        response?.body() != null,
                        response?.code() ?: 0,
                    )
                }

                override fun onFailure(call: Call<PickupNumberList>?, t: Throwable?) {
                    if (fetchPickupNumberHistoryTask === call) fetchPickupNumberHistoryTask = null
                    if (call != null && call.isCanceled) {
                        Logger.d("Fetch pickup number history request is canceled")
                        return
                    }

                    Logger.e("Fetch Pickup Number History Failure: ${t!!.message}")
                    listener.run(null, false, 0)
                }
            })
        }

        fun scanPickupNumber( listener: WebServiceListener<PickupNumberInfo>,  model: ScanPickupNumberModel) {
            // Follows the same flow as callPickupNumber with a ScanPickupNumberModel: the number
            // is cached on success, and the error text is parsed on an error response.
            scanPickupNumberTask = WebService().service.scanPickupNumber(Device.androidId, model)
            scanPickupNumberTask?.enqueue(object : Callback<PickupNumberInfo> {
                override fun onResponse(call: Call<PickupNumberInfo>?, response: Response<PickupNumberInfo>?) {
                    var errorMessage: ErrorModel? = null

                    if (response?.body() != null) {
                        val number = response?.body()!!.info.number
                        val state = response?.body()!!.info.state
                        // A successful scan overwrites the same DataHelper.returnBackNumber that
                        // callPickupNumber writes, so whichever response arrives last is kept.
                        DataHelper.returnBackNumber = ReturnBackNumberModel(number, state)
                    } else if (response?.errorBody() != null) {
                        try {
                            //extract generic type for obtaining ErrorModel Object
                            val type = object : TypeToken<ErrorModel?>() {}.type
                            val gson = Gson()
                            errorMessage = gson.fromJson(response?.errorBody()!!.charStream(), type)
                            Logger.e("Scan pickup number error response: $errorMessage")
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                        }
                    }


                    // The field is cleared only after any DataHelper update and error parsing, so
                    // cancelHomeRequest can still reach this call during that work.
                    if (scanPickupNumberTask === call) scanPickupNumberTask = null
                    listener.run(
                        response?.body(),
                        response?.body() != null,
                        response?.code() ?: 0,
                        errorMessage?.error ?: "",
                    )
                }

                override fun onFailure(call: Call<PickupNumberInfo>?, t: Throwable?) {
                    // On cancellation the field is still cleared, even though the listener is
                    // skipped, so later cancel calls do not touch a finished call.
                    if (scanPickupNumberTask === call) scanPickupNumberTask = null
                    if (call != null && call.isCanceled) {
                        Logger.d("Scan pickup number request is canceled")
                        return
                    }

                    Logger.e("Scan Pickup Number Failure: ${t!!.message}")
                    listener.run(null, false, 0)
                }
            })
        }
    }
}
