/*
 * Wraps an HTTP status in an IOException whose message is picked per status, with a generic
 * fallback message that quotes the status.
 */
package com.dorvaren.android.data

import java.io.IOException

class HubHttpException(val status: Int) : IOException(
    when (status) {
        400 -> "本轮信息流已过期，请刷新"
        401 -> "登录已过期，请重新登录"
        403 -> "当前账号无权访问此内容"
        404 -> "内容不存在或已下架"
        429 -> "操作频繁，请稍后重试"
        else -> "服务暂不可用（$status），请重试"
    },
)
