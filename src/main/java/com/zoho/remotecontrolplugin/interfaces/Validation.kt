/*
 * Retrofit contract for the two validation requests: a form-encoded POST of device and session
 * fields to validatePluginToken, resolved against the base URL, and a GET to a full URL given by
 * the caller. Both return the raw body unparsed.
 */
package com.zoho.remotecontrolplugin.interfaces

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface Validation {
    @FormUrlEncoded
    @POST("validatePluginToken")
    fun validatePluginToken(
        @Field("encripKey") encripKey: String,
        @Field("deviceType") deviceType: String,
        @Field("sdkVersion") sdkVersion: String,
        @Field("osVersion") osVersion: String,
        @Field("sessionKey") sessionKey: String?,
        @Field("isPlugin") isPlugin: Boolean,
        @Field("manufacturer") manufacturer: String,
        @Field("model") model: String
    ): Call<ResponseBody?>

    @GET
    fun validatePluginTokenWithUrl(@Url url: String): Call<ResponseBody?>
}
