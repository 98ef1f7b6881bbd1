/*
 * Gives a display label for a known course type, and any other type comes back unchanged, so
 * "audio" stays "audio".
 */
package com.lanrinor.safety.domain.model

fun courseTypeLabel(type: String): String = when (type) {
    "video" -> "视频"
    "ppt" -> "PPT"
    "document" -> "文档"
    else -> type
}
