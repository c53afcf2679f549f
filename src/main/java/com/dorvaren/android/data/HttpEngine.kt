/*
 * Suspending seam that sends an OkHttp request and returns an HttpReply.
 */
package com.dorvaren.android.data

import okhttp3.Request

/** 发送请求并返回应答的最小接口。 */
interface HttpEngine {
    suspend fun exchange(request: Request): HttpReply
}
