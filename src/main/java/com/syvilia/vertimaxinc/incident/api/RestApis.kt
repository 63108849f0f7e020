/*
 * Declares the login endpoint: a form-encoded POST whose response body is returned as a plain
 * String.
 */
package com.syvilia.vertimaxinc.incident.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface RestApis {
    @FormUrlEncoded
    @POST("loginprocessapp.php")
    fun userLogin(@Field("username") username: String, @Field("password") password: String) : Call<String>
}
