package com.lanrinor.safety.ui.home

/** 首页课程单条，用于课程入口与红点 */
data class HomeCourseItem(
    val courseId: String,
    val title: String,
    val hasRedDot: Boolean = true,
)
