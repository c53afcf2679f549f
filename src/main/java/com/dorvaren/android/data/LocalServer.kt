package com.dorvaren.android.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The local-server setting. When the JVM system property `dorvaren.server` holds a base URL such as
 * `http://127.0.0.1:8080`, every request is sent there instead, its original host kept in the Host
 * header; URLs inside the app stay as they are. Unset, requests go where they name.
 */
object LocalServer : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = System.getProperty("dorvaren.server")?.toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url
        // The port is kept in Host only when it is not the default; for example https on 8443
        // gives "host:8443".
        val host = if (url.port == if (url.isHttps) 443 else 80) url.host else "${url.host}:${url.port}"
        // Path and query are kept; only the scheme, host and port change. The property is read on
        // every request.
        val routed = url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        return chain.proceed(request.newBuilder().url(routed).header("Host", host).build())
    }
}
