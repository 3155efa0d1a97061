/*
 * Builds a Retrofit client for a REST API that manages a device's pickup numbers, and exposes it
 * as service. The server address comes from saved preferences and is read only once, when a
 * WebService is constructed, so a later change of address needs a new instance. Each request goes
 * through an OkHttp interceptor that adds a User-Agent header, then through Gson conversion of the
 * JSON bodies.
 */
package com.fenletor.gopick.webservice

import android.os.Build
import com.fenletor.gopick.R
import com.fenletor.gopick.common.Device
import com.fenletor.gopick.common.GoPickApplication
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.model.ChangePickupNumberModel
import com.fenletor.gopick.common.model.DeviceInfoModel
import com.fenletor.gopick.common.model.PickupNumberInfo
import com.fenletor.gopick.common.model.PickupNumberList
import com.fenletor.gopick.common.model.PickupNumberModel
import com.fenletor.gopick.common.model.RegisterDevice
import com.fenletor.gopick.common.model.ScanPickupNumberModel
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

class WebService {
    /**
     * Each method returns an unexecuted Call, and the caller chooses execute or enqueue. Every
     * path starts with "/", so Retrofit resolves it against the host of the base URL and drops any
     * path segment that the base URL has.
     */
    interface RestfulService {

        @GET("/api/devices/{id}")
        fun fetchDeviceInfo(@Path("id") id: String): Call<DeviceInfoModel>

        @GET("/api/devices/{id}/pickups")
        fun fetchPickupNumbers(@Path("id") id: String): Call<PickupNumberList>

        @GET("/api/devices/{id}/pickups/history")
        fun fetchPickupNumberHistory(@Path("id") id: String): Call<PickupNumberList>

        @POST("/api/devices/{id}/pickups")
        fun callPickupNumber(@Path("id") id: String, @Body requestBody: PickupNumberModel): Call<PickupNumberInfo>

        @DELETE("/api/devices/{id}/pickups")
        fun deleteAllPickupNumber(@Path("id") id: String): Call<Unit>

        @POST("/api/devices/{id}/pickups/scan")
        fun scanPickupNumber(@Path("id") id: String, @Body requestBody: ScanPickupNumberModel): Call<PickupNumberInfo>

        /**
         * Targets one pickup number by its number, and the body carries the new state.
         */
        @PATCH("/api/devices/{id}/pickups/{no}")
        fun changePickupNumberState(
            @Path("id") id: String,
            @Path("no") number: String,
            @Body requestBody: ChangePickupNumberModel
        ): Call<PickupNumberInfo>

        @POST("/api/devices")
        fun registerDevice(@Body requestBody: RegisterDevice): Call<DeviceInfoModel>
    }

    /**
     * Assigned once in init and never reassigned.
     */
    val service: RestfulService

    companion object {
        const val TIMEOUT_SECONDS = 60L

        /**
         * Reads the server address stored under the pref_server_ip key, falling back to the
         * def_server_ip string resource when the key is absent.
         */
        fun getWebServiceUrl(): String? {
            return ConfigManager.configPref.getString(
                GoPickApplication.appContext.getString(R.string.pref_server_ip),
                GoPickApplication.appContext.getString(R.string.def_server_ip)
            )
        }
    }


    init {
        val client = OkHttpClient.Builder().apply {
            // Tag every request with a User-Agent carrying the app name, version and device id
            addInterceptor { chain: Interceptor.Chain ->
                val newRequest = chain.request().newBuilder()
                    .addHeader(
                        "User-Agent",
                        "webGo (Linux; Android ${Build.VERSION.RELEASE}; ${Build.PRODUCT}) " +
                                "${GoPickApplication.appContext.getString(R.string.app_name)}/" +
                                "1.2.2 [${Device.androidId}]"

                    ).build()
                // Sends the modified request in place of the original, so every call carries the
                // header.
                chain.proceed(newRequest)
            }
            // Connect and read each time out after 60 seconds. The write timeout keeps OkHttp's
            // default.
            connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
        }.build()


        val retrofit = Retrofit.Builder()
            .baseUrl(getWebServiceUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        // Retrofit builds the implementation from the annotations on RestfulService.
        service = retrofit.create(RestfulService::class.java)
    }
}
