package com.lanrinor.safety.update

/** version.json 中的一次发布，由 VersionUpdateManager 解析 */
data class AppVersionInfo(
    val latestVersion: String,
    val minVersion: String,
    val forceUpdate: Boolean,
    val updateTitle: String,
    val updateMessage: String,
    val versionCode: Int,
    val apkUrl: String,
    val apkSize: String,
    val changelog: List<String>,
)
