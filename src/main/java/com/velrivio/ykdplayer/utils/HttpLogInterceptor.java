/*
 * An OkHttp interceptor that times each call and logs one line per outcome. It then returns the
 * response or rethrows the failure unchanged.
 */
package com.velrivio.ykdplayer.utils;

import java.io.IOException;

import logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each HTTP call of the shared client: method, host and path, status and duration. */
public class HttpLogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        // Uses the encoded path only, so query strings never reach the log.
        String target = request.method() + " " + request.url().host() + request.url().encodedPath();
        try {
            Response response = chain.proceed(request);
            Logger.d("HTTP " + target + " -> " + response.code() + " in "
                    + (System.nanoTime() - start) / 1_000_000L + " ms");
            return response;
        } catch (IOException e) {
            Logger.d("HTTP " + target + " failed: " + e.getMessage());
            throw e;
        }
    }
}
