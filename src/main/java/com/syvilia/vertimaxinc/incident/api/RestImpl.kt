/*
 * Sends a login request asynchronously and reports the outcome on the EventBus it was given
 * instead of returning a value. A successful HTTP response posts the body String. A non-2xx status
 * or a transport failure posts an HttpError, which is how LoginActivity's onEvent overloads tell
 * the cases apart.
 */
package com.syvilia.vertimaxinc.incident.api

import com.syvilia.vertimaxinc.incident.api.entity.HttpError

import de.greenrobot.event.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RestImpl(private val mEventBus: EventBus) {

    private var restApi: RestApis? = null

    init {
        setRestApi()
    }

    private fun setRestApi() {
        this.restApi = RestClient.getClient()
    }

    fun userLogin(username: String, password: String) {
        if(restApi == null) setRestApi()

        restApi!!.userLogin(username, password).enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                // No response exists here, so the first argument is 0, where the non-2xx branch
                // passes the status code.
                mEventBus.post(HttpError(0, 1))
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                if(response.isSuccessful) {
                    var res: String? = response.body()

                    // The raw body is posted as-is, and the subscriber decides whether it means
                    // success.
                    mEventBus.post(res)
                } else {
                    mEventBus.post(HttpError(response.code(), 1))
                }
            }

        })
    }
}
