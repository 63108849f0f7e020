package com.syvilia.vertimaxinc.incident.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RestApis {
    @GET("loginprocessapp.php")
    fun userLogin(@Query("username") username: String, @Query("password") password: String) : Call<String>
}
