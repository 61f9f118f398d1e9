/*
 * Implements HttpCallback with three empty handlers, so success, HTTP errors and I/O failures of
 * posted reports end silently.
 */
package com.ralronia.aegis.core.numeric

import com.ralronia.aegis.core.network.HttpCallback
import java.io.IOException

// The playback report's response is ignored.
class ReportCallback : HttpCallback {
    override fun onSuccess(statusCode: Int, responseBody: String) {
    }
    override fun onFailure(e: IOException) {
    }
    override fun onHttpError(statusCode: Int, errorBody: String) {
    }
}
