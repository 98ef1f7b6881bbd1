/*
 * Holds an outcome: ok carries data with no error, and err carries a message with null data.
 */
package com.lanrinor.safety.cloud

data class CloudResult<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
) {
    companion object {
        fun <T> ok(data: T): CloudResult<T> = CloudResult(true, data)
        fun <T> err(msg: String): CloudResult<T> = CloudResult(false, null, msg)
    }
}
