package com.taltaza.io.data.networking

import com.taltaza.io.models.Response

import okhttp3.ResponseBody

/**
 * Both methods return nothing, so results arrive only through the completion callback.
 */
interface WebApiInterface {

    /**
     * Perform network request with return result in callback.
     *
     * @param router - router that contains information about request.
     * @param completion - callback with request result.
     */
    fun <T> doRequest(router: BaseRouter, completion: (response: Response<T>) -> Unit)

    fun downloadFile(url: String, completion: (result: Response<ResponseBody>) -> Unit)

}
