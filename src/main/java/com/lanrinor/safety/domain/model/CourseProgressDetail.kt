/*
 * Holds cloud progress in seconds, and mergeProgress treats the source "admin" as final, taking
 * the larger of cloud and local for any other source.
 */
package com.lanrinor.safety.domain.model

data class CourseProgressDetail(
    val progressSeconds: Int,
    val source: String? = null,
)
