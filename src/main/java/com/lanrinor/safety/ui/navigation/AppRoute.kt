/*
 * Defines navigation route strings: fixed screens, plus course routes whose {courseId} placeholder
 * the builder functions fill to give concrete destinations.
 */
package com.lanrinor.safety.ui.navigation

/** 路由常量 */
object AppRoute {
    const val LOGIN = "login"
    const val HOME = "home"
    const val MY_COURSES = "my_courses"
    const val COURSE_LEARN = "course_learn/{courseId}"
    const val COURSE_EXAM = "course_exam/{courseId}"
    const val COURSE_END = "course_end/{courseId}"
    const val COURSE_SIGN = "course_sign/{courseId}"
    const val HAZARD_REPORT = "hazard_report"
    const val RECORDS = "records"
    const val TRIPLE_CHECK = "triple_check"
    const val PROFILE = "profile"

    /**
     * For example, courseLearn("42") returns "course_learn/42", which matches the COURSE_LEARN
     * pattern with courseId bound to "42".
     */
    fun courseLearn(courseId: String) = "course_learn/$courseId"
    fun courseExam(courseId: String) = "course_exam/$courseId"
    fun courseEnd(courseId: String) = "course_end/$courseId"
    fun courseSign(courseId: String) = "course_sign/$courseId"
}
