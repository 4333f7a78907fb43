/*
 * Validates a remote-control plugin against a server and records whether it passed.
 * checkPluginValidation and checkPluginValidationWithUrl build a Retrofit Validation service that
 * adds a User-Agent header, then enqueue an asynchronous call whose callbacks go to onAPIResponse
 * or onAPIFailure. Those decode and check the returned plugin details, and most paths end in
 * onTokenValidationResponse. That method stores the boolean outcome in shared preferences, then
 * either unbinds the service or marks the caller's sendingId and passes license keys to the
 * application's setupInjection. isPluginValid, setPluginVerifier and reset read, write and clear
 * that same preference file.
 */
package com.zoho.remotecontrolplugin

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Messenger
import android.util.Base64
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.zoho.remotecontrolplugin.RemoteControlPluginApplication.Companion.showToast
import com.zoho.remotecontrolplugin.interfaces.CustomInjection
import com.zoho.remotecontrolplugin.interfaces.Validation
import com.zoho.remotecontrolplugin.logging.DefaultLogger
import com.zoho.remotecontrolplugin.util.RsaEncryptionUtil
import com.zoho.remotecontrolplugin.util.ValidationUtil

import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A single-constant enum, so INSTANCE and its mutable fields are shared by every caller in the
 * process.
 */
internal enum class ApiCall {
    INSTANCE;

    /**
     * Fallback base URL, used when the supplied domain is null or empty, and also when Retrofit
     * rejects the supplied domain.
     */
    internal var API_BASE_URL = "https://validation.example"
    /**
     * Preference file name shared by isPluginValid, setPluginVerifier and reset; changing it
     * orphans any previously stored result.
     */
    internal var PREFS_FILE_NAME = "PLUGIN_VERIFIER"
    /**
     * Key of the stored validation flag inside PREFS_FILE_NAME.
     */
    internal var IS_PLUGIN_VALID = "IS_PLUGIN_VERIFIER"

    /**
     * Implemented by the bound service; onTokenValidationResponse calls unBindService only when
     * validation fails, and messenger is not read here.
     */
    interface IBoundServiceCallback {
        fun unBindService()
        val messenger: Messenger?
    }

    /**
     * sendingId is the calling uid passed to ValidationUtil.isValidUid, and on success
     * verifier[sendingId] is set to true.
     */
    interface IPluginVerifer {
        val verifier: HashMap<Int, Boolean>
        var sendingId: Int
    }

    companion object {
        /**
         * One interceptor shared by all Retrofit instances; getRetrofitInstance resets its level
         * to NONE on every call, so it logs nothing as configured.
         */
        private val logging = HttpLoggingInterceptor()
    }

    // return API Instance
    private fun getRetrofitInstance(domain: String,userAgentHeader: String): Retrofit {
        // A new client and Retrofit instance are built on every validation request; nothing is
        // cached between calls.
        val httpClient = getOkHttpClientBuilder()

        logging.level = HttpLoggingInterceptor.Level.NONE

        // Forty-minute connect, write and read timeouts, so a stalled server delays the callback
        // for up to that long per phase.
        httpClient.connectTimeout(40, TimeUnit.MINUTES)
            .writeTimeout(40, TimeUnit.MINUTES)
            .readTimeout(40, TimeUnit.MINUTES)
        // Sets the User-Agent header on every request
        httpClient.addInterceptor(object : Interceptor {
            // Replaces, rather than appends to, any User-Agent already on the request, so the
            // value passed as header always wins.
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val request = chain.request().newBuilder()
                    .header("User-Agent", userAgentHeader)
                    .build()
                return chain.proceed(request)
            }
        })
        // add logging as last interceptor
        httpClient.addInterceptor(logging)


        return try {
            Retrofit.Builder()
                .baseUrl(domain)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }catch (e: IllegalArgumentException){
            // Same setup as above, but pointed at the fallback base URL.
            Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    private fun getPluginValidateService(
        domain: String?,
        userAgentHeader: String
    ): Validation {

        // Use API_BASE_URL if domain is null or empty
        val cleanedDomain = (domain ?: API_BASE_URL).takeIf { it.isNotEmpty() } ?: API_BASE_URL

        return getRetrofitInstance(cleanedDomain,userAgentHeader).create(Validation::class.java)
    }

    /**
     * Despite the name, this is a case-insensitive substring search, so both "NULL" and any URL
     * containing "-1" count as a match.
     */
    private fun isNullOrEmptyOrMinusOne(string: String): Boolean {
        val regex = Regex("null|-1", RegexOption.IGNORE_CASE)
        return regex.containsMatchIn(string)
    }

    /**
     * Returns immediately; the outcome arrives later on the Retrofit callback thread through
     * onAPIResponse or onAPIFailure.
     */
    fun checkPluginValidation(
        context: Context, sessionKey: String?, baseUrl: String,
        encripKey: String,
        sdkVersion: String,
        deviceType: String,
        osVersion: String,
        isPlugin: String,
        manufacturer: String,
        model: String,
        header: String,
        serverTokenSignature: String,
        binderCallback: IBoundServiceCallback,
        pluginVerifier: PluginVerifier
    ) {
        DefaultLogger.info("checkPluginValidation", true)

        // A rejected URL returns without reporting anything, so neither the stored flag nor the
        // service binding changes.
        if (isNullOrEmptyOrMinusOne(baseUrl)) {
            DefaultLogger.info("checkPluginValidation:  URL is NULL or MINUS ", true)
            DefaultLogger.info("checkPluginValidation URL : ${baseUrl.isEmpty()}", true)
            return
        }

        // String.toBoolean is true only for "true" in any case, so "TRUE" stores true and skips
        // the network call, while "false" or "yes" fall through to the server check.
        if (serverTokenSignature.isNotEmpty() && serverTokenSignature.lowercase().toBoolean()) {
            setPluginVerifier(context, serverTokenSignature.lowercase().toBoolean())
            return
        }

        // Exceptions while building the service or enqueuing the call are reported as an invalid
        // result instead of propagating.
        try {

            // isPlugin.toBoolean() sends true only for "true" in any case; every other string
            // sends false.
            getPluginValidateService(baseUrl,header)
                .validatePluginToken(
                    encripKey, deviceType, sdkVersion, osVersion, sessionKey, isPlugin.toBoolean(), manufacturer, model
                )
                .enqueue(object : Callback<ResponseBody?> {
                    override fun onResponse(
                        call: Call<ResponseBody?>,
                        response: Response<ResponseBody?>
                    ) {
                        onAPIResponse(context, call, response, binderCallback, pluginVerifier)
                    }

                    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                        onAPIFailure(context, call, t, binderCallback, pluginVerifier)
                    }
                })
        } catch (e: Exception) {
            DefaultLogger.error("Validation call exception ", e)
            onTokenValidationResponse(context, false, "Internal Error", binderCallback, pluginVerifier)
        }
    }

    /**
     * A variant that passes baseUrl both as the Retrofit base and as the argument to
     * validatePluginTokenWithUrl; the guards and result handling match checkPluginValidation.
     */
    fun checkPluginValidationWithUrl(
        context: Context,
        sessionKey: String,
        baseUrl: String,
        header: String,
        serverTokenSignature: String,
        binderCallback: IBoundServiceCallback,
        pluginVerifier: PluginVerifier
    ) {
        if (isNullOrEmptyOrMinusOne(baseUrl)) {
            DefaultLogger.info("checkPluginValidationWithUrl:  URL is NULL or MINUS ", true)
            DefaultLogger.info("URL : ${baseUrl.isEmpty()}", true)
            return
        }
        if (serverTokenSignature.isNotEmpty() && serverTokenSignature.lowercase().toBoolean()) {
            setPluginVerifier(context, serverTokenSignature.lowercase().toBoolean())
            return
        }

        try {
            DefaultLogger.info("Start service call", true)
            // The toast is wrapped separately so a failure to show it cannot stop the validation
            // request.
            try {
                showToast("Start API")
            } catch (e: Exception) {
            }
            getPluginValidateService(baseUrl,header).validatePluginTokenWithUrl(baseUrl)
                .enqueue(object : Callback<ResponseBody?> {
                    override fun onResponse(
                        call: Call<ResponseBody?>,
                        response: Response<ResponseBody?>
                    ) {
                        DefaultLogger.info("onAPIResponse", true)
                        onAPIResponse(context, call, response, binderCallback, pluginVerifier)
                    }

                    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                        DefaultLogger.info("onAPIFailure", true)
                        onAPIFailure(context, call, t, binderCallback, pluginVerifier)
                    }
                })
        } catch (e: Exception) {
            DefaultLogger.error("Validation call exception ", e)
            e.printStackTrace()
            onTokenValidationResponse(context, false, "Internal Error", binderCallback, pluginVerifier)
        }
    }

    /**
     * Turns an HTTP response into a validation result. A successful body must carry encrypted
     * pluginDetails with screenShare "true", a uid accepted by ValidationUtil, and an expiry still
     * in the future.
     */
    private fun onAPIResponse(
        context: Context,
        call: Call<ResponseBody?>,
        response: Response<ResponseBody?>,
        bindedCallback: IBoundServiceCallback,
        verifier: IPluginVerifer
    ) {
        // Assigned only in the error branch below.
        val statusCode: Int
        val gson = GsonBuilder().create()
        val errorMessage: String
        if (response.isSuccessful) {
            try {
                DefaultLogger.info("API:Success", true)
                // The body can be read only once; an IOException from reading it is reported as a
                // 400 message in the catch below.
                val validateResponse = gson.fromJson(
                    response.body()?.string(),
                    AuthenticateResponse::class.java
                )

                // Base64-decoded, then decrypted with RsaEncryptionUtil.decryptByPublicKey and
                // read as UTF-8; it stays null when the response has no such key.
                var backwardCompatibilityKeyData: String? = null
                validateResponse?.representation?.backwardCompatibilityKey?.let { backwardCompatibilityKey ->
                    backwardCompatibilityKeyData = String(
                        RsaEncryptionUtil.decryptByPublicKey(Base64.decode(backwardCompatibilityKey,
                            Base64.DEFAULT)
                        ), Charsets.UTF_8)
                }

                // When representation or pluginDetails is absent, this block is skipped and no
                // result is reported, so the stored flag keeps its previous value.
                validateResponse?.representation?.pluginDetails?.let {
                    try {
                        val detailsEncrypted = RsaEncryptionUtil.decryptByPublicKey(Base64.decode(it, Base64.DEFAULT))
                        val details = gson.fromJson(
                            String(detailsEncrypted, Charsets.UTF_8),
                            PluginDetails::class.java
                        )
                        // A null screenShare makes the whole expression false, so it takes the
                        // generic "Server Error" branch, as does any value other than "true" in
                        // any case.
                        if (details?.screenShare?.lowercase().equals("true")) {
                            val validateCallingUid = ValidationUtil.isValidUid(context, verifier.sendingId, details?.appID, details?.certificate)
                            if (validateCallingUid) {
                                // Expiry is compared with System.currentTimeMillis(), so it is
                                // read as epoch milliseconds; an expiry equal to now counts as
                                // expired.
                                if (System.currentTimeMillis() < details.expiry) {
                                    DefaultLogger.info("Validated", true)
                                    onTokenValidationResponse(context, true, "SUCCESS", bindedCallback, verifier, details, backwardCompatibilityKeyData)
                                    showToast("Valid Session")
                                } else {
                                    DefaultLogger.info("Validate error - Expired", true)
                                    onTokenValidationResponse(context, false, "Server Error - Expired", bindedCallback, verifier)
                                    showToast("Validate error - Expired")
                                }
                            } else {
                                // details is non-null at this point, because the screenShare check
                                // above could only pass on a non-null object.
                                details?.let {
                                    DefaultLogger.info("Validate error - Invalid details: " + it.appID + " : " + it.certificate, true)
                                    DefaultLogger.info("Validate error - Invalid details", true)
                                    onTokenValidationResponse(context, false, "Server Error - Invalid details", bindedCallback, verifier)
                                    showToast("Validate error - Invalid details")
                                }
                            }
                        } else {
                            DefaultLogger.info("Validate error", true)
                            onTokenValidationResponse(context, false, "Server Error", bindedCallback, verifier)
                            showToast("Validate error")
                        }
                    } catch (e: Exception) {
                        DefaultLogger.error("Exception:" + e.message)
                        onTokenValidationResponse(context, false, "Plugin details corrupted", bindedCallback, verifier)
                        showToast("Validate exception")
                    }
                }
            } catch (e: IOException) {
                DefaultLogger.error("Exception:" + e.message)
                onTokenValidationResponse(context, false, "HTTP Status 400 \u2013 Bad Request", bindedCallback, verifier)
                showToast("Validate error code : 400")
            }

        } else {
            DefaultLogger.info("onAPIResponse error", true)
            statusCode = response.code()
            val responseError = response.errorBody()
            // HTTP codes 500, 1000, 1011 and 2000 are reported here without returning, so
            // execution falls through to parse the error body below.
            if (statusCode == 500 || statusCode == 1000 || statusCode == 1011 || statusCode == 2000) {
                errorMessage = response.code().toString()
                DefaultLogger.error(response.code().toString())
                onTokenValidationResponse(context, false, "$errorMessage : GateWayError", bindedCallback, verifier)
                showToast("Validate error code : " + response.code())
            }
            try {
                val apiError: AuthenticateResponse? = gson.fromJson(
                    responseError?.string(),
                    AuthenticateResponse::class.java
                )
                // When the body has no error object, nothing more is reported from this branch.
                if (apiError?.error != null) {
                    // errorCode is matched as a string; in the first branch the early return
                    // happens only when a message is present.
                    when (apiError.error?.errorCode) {
                        "500", "1000", "1011", "2000" -> {
                            DefaultLogger.error("Error:" + response.code())
                            apiError.error?.message?.let {
                                onTokenValidationResponse(context, false, it, bindedCallback , verifier)
                                showToast("Validate error code : " + apiError.error?.errorCode)
                                return
                            }
                        }
                        else -> {
                            DefaultLogger.error(response.code().toString())
                            apiError.error?.message?.let { onTokenValidationResponse(context, false, it, bindedCallback, verifier) }
                            showToast("Validate error code : " + apiError.error?.errorCode)
                            return
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                // Each parse failure is reported with its own message and toast suffix, so the
                // cause can be told apart.
                onTokenValidationResponse(context, false, "Internal Error", bindedCallback , verifier)
                showToast("Validate exception:i")
                DefaultLogger.error(e.message)
            } catch (e: JsonSyntaxException) {
                DefaultLogger.error(e.message)
                onTokenValidationResponse(context, false, "Internal error.", bindedCallback, verifier)
                showToast("Validate exception:J")
            } catch (e: IOException) {
                DefaultLogger.error(e.message)
                onTokenValidationResponse(context, false, "Internal error ", bindedCallback, verifier)
                showToast("Validate exception:IO")
            }
        }
    }

    /**
     * Any transport failure, such as a timeout or unreachable host, is reported as an invalid
     * result; exceptions thrown while reporting are only logged.
     */
    private fun onAPIFailure(
        context: Context,
        call: Call<ResponseBody?>,
        t: Throwable,
        bindedCallback: IBoundServiceCallback,
        verifier: IPluginVerifer
    ) {
        try {
            DefaultLogger.error(t.message)
            onTokenValidationResponse(context, false, "Internal Error", bindedCallback, verifier)
            showToast("Validate Error: API")
        } catch (e: Exception) {
            DefaultLogger.error(e.message)
        }
    }

    /**
     * The common sink for results. The flag is written before the branch, so it is stored even if
     * unbinding or injection throws afterwards.
     */
    private fun onTokenValidationResponse(
        context: Context, isValid: Boolean, error: String?,
        bindedCallback: IBoundServiceCallback?, verifier: IPluginVerifer, pluginDetails: PluginDetails? = null, backwardCompatibilityKey: String? = null,
    ) {

        DefaultLogger.info("onTokenValidationResponse: $isValid", true)

        // Only the exact text "SUCCESS" suppresses the toast; every error message is shown to the
        // user.
        if (error != "SUCCESS") {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }

        setPluginVerifier(context, isValid)

        try {


            if (!isValid) {
                DefaultLogger.info("Service unbind", true)
                bindedCallback?.unBindService()
                showToast("hit UN_BIND service")
            } else {
                val jobBundle = Bundle()
                jobBundle.putString("SIGNED", Build.MANUFACTURER + " : " + isValid)

                // Records that this uid passed, keyed by sendingId in the caller-owned map.
                verifier.verifier[verifier.sendingId] = true

                // ELM_LICENSE_KEY and BACKWARD_COMPATIBILITY_KEY are added only when present,
                // while PROFESSIONAL_LICENSE_KEY is always set, to an empty string when absent.
                val configArr = HashMap<String, Any?>()
                if (pluginDetails?.licenseKey != null) {
                    configArr["ELM_LICENSE_KEY"] = pluginDetails.licenseKey
                }
                if (backwardCompatibilityKey != null) {
                    configArr["BACKWARD_COMPATIBILITY_KEY"] = backwardCompatibilityKey
                }
                DefaultLogger.info("professionalLicenseKey " + (pluginDetails?.professionalLicenseKey != null), true)
                configArr["PROFESSIONAL_LICENSE_KEY"] =
                    pluginDetails?.professionalLicenseKey ?: ""
                DefaultLogger.info("onTokenValidationResponse: setupInjection" + isValid, true)
                (context.applicationContext as? CustomInjection)?.setupInjection(configArr)

                DefaultLogger.info("Service Bind", true)
                showToast("BIND")
            }
        } catch (e: Exception) {
            DefaultLogger.info("onTokenValidationResponse error", true)
            DefaultLogger.error(e.message)
            showToast("BINDED_ERROR")
        }
    }

    /**
     * Never returns null as written; it yields false when the key was never set or after reset.
     */
    fun isPluginValid(context: Context): Boolean? {
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
            .getBoolean(IS_PLUGIN_VALID, false)
    }

    internal fun setPluginVerifier(context: Context, value: Boolean) {
        try {
            DefaultLogger.info("setPluginVerifier", true)
            val preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putBoolean(IS_PLUGIN_VALID, value)
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so a following isPluginValid already sees the new value.
            editor.apply()
        } catch (e: Exception) {
            DefaultLogger.error(e.message)
        }
    }

    /**
     * clear removes every key in PREFS_FILE_NAME, not only IS_PLUGIN_VALID.
     */
    fun reset(context: Context) {
        try {
            DefaultLogger.info("reset", true)
            val preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
            val editor = preferences?.edit()
            editor?.clear()
            editor?.apply()
        } catch (e: Exception) {
            DefaultLogger.error(e.message)
        }
    }

    // Client builder using the platform's default certificate and hostname checks
    fun getOkHttpClientBuilder(): OkHttpClient.Builder {
        // Returns a fresh builder on each call, so each validation request gets its own client and
        // connection pool.
        return OkHttpClient.Builder()
    }
}
