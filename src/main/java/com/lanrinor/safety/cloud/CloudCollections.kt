package com.lanrinor.safety.cloud

/**
 * 云数据库集合名称常量（前缀统一为 JSManage_）。
 */
object CloudCollections {
    /** 用户信息集合 */
    const val USERS = "JSManage_users"
    /** 巡检记录集合 */
    const val INSPECTION_RECORDS = "JSManage_inspection_records"
    /** 隐患报告集合 */
    const val HAZARDS = "JSManage_hazards"
    /** 安全课程集合 */
    const val COURSES = "JSManage_courses"
    /** 学习记录集合 */
    const val LEARNING_RECORDS = "JSManage_learning_records"

    /** 三查三定集合 */
    const val TRIPLE_CHECKS = "JSManage_triple_checks"
    /** 学习进度集合 */
    const val LEARNING_PROGRESS = "JSManage_learning_progress"
}
