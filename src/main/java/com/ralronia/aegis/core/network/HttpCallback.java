package com.ralronia.aegis.core.network;

import java.io.IOException;

/** Answers of NetworkClient, always on the main thread. */
public interface HttpCallback {
    /** A 2xx answer. */
    void onSuccess(int statusCode, String responseBody);

    /** An answer with any other status. */
    void onHttpError(int statusCode, String errorBody);

    /** No answer came. */
    void onFailure(IOException e);
}
