/*
 * Keeps the return-back number and the pickup number list and history in process-wide companion
 * fields. The list and history are replaced wholesale by parsing JSON strings with Gson. The
 * private reified fromJson helpers take the target type, generics included, from the declared
 * variable type.
 */
package com.fenletor.gopick.common.core

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.fenletor.gopick.common.model.PickupNumberList
import com.fenletor.gopick.common.model.ReturnBackNumberModel

class DataHelper {

    companion object {
        var returnBackNumber: ReturnBackNumberModel? = null
        /**
         * Starts empty, so readers see no entries before the first JSON arrives.
         */
        var pickupNumberList: PickupNumberList = PickupNumberList(arrayListOf())
        var pickupNumberHistory: PickupNumberList = PickupNumberList(arrayListOf())

        fun setPickupNumberList(jsonString: String) {
            // Malformed JSON makes Gson throw before the assignment, so the previous list stays in
            // place.
            val numberList: PickupNumberList = Gson().fromJson(jsonString)
            pickupNumberList = numberList
        }

        fun setPickupNumberHistory(jsonString: String) {
            val numberHistory: PickupNumberList = Gson().fromJson(jsonString)
            pickupNumberHistory = numberHistory
        }
    }
    enum class NumberState(val value: String) {
        Called("called"),
        Dismissed("dismissed")
    }
}

/**
 * The anonymous TypeToken subclass captures T at the call site because the function is inline and
 * reified.
 */
private inline fun <reified T> Gson.fromJson(json: JsonObject): T = fromJson<T>(json, object: TypeToken<T>() {}.type)
private inline fun <reified T> Gson.fromJson(json: JsonArray): T = fromJson<T>(json, object: TypeToken<T>() {}.type)
private inline fun <reified T> Gson.fromJson(json: String): T = fromJson<T>(json, object: TypeToken<T>() {}.type)
