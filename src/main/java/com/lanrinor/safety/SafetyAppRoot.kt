/*
 * Hosts the app's navigation graph and the update prompt in one composable. Screens never get the
 * NavController; they report events through callbacks, and this function turns each event into a
 * navigate or popBackStack call. The course flow is learn, then exam or end, then sign, and each
 * course route carries a courseId argument. An update check runs on first composition and again on
 * demand from the profile screen. A non-null result shows a dialog whose confirm button downloads
 * and installs the APK, with the download progress kept in local state.
 */
package com.lanrinor.safety

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.ui.course.CourseEndScreen
import com.lanrinor.safety.ui.course.CourseExamScreen
import com.lanrinor.safety.ui.course.CourseLearnScreen
import com.lanrinor.safety.ui.course.CourseSignScreen
import com.lanrinor.safety.ui.course.MyCoursesScreen
import com.lanrinor.safety.ui.home.HomeScreen
import com.lanrinor.safety.ui.login.LoginScreen
import com.lanrinor.safety.ui.navigation.AppRoute
import com.lanrinor.safety.ui.placeholder.PlaceholderScreen
import com.lanrinor.safety.ui.profile.ProfileScreen
import com.lanrinor.safety.ui.records.RecordsScreen
import com.lanrinor.safety.ui.update.UpdateAvailableDialog
import com.lanrinor.safety.update.ApkUpdateInstaller
import com.lanrinor.safety.update.AppVersionInfo
import com.lanrinor.safety.update.VersionUpdateManager
import kotlinx.coroutines.launch

/** 应用根：导航图与版本更新检查 */
@Composable
fun SafetyAppRoot(apkInstaller: ApkUpdateInstaller) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navController = rememberNavController()
    // Wrapped in remember, so the start route is fixed for the life of this composition. Later
    // logins and logouts move through navigate calls and never change startDestination.
    val startRoute = remember { if (CloudAuth.isLoggedIn(context)) AppRoute.HOME else AppRoute.LOGIN }

    // A non-null value is what shows the update dialog below; downloading and downloadProgress
    // only feed that dialog.
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the automatic check runs once, when the root first enters composition.
    LaunchedEffect(Unit) { updateInfo = VersionUpdateManager.checkForUpdate(context) }

    // Returns an empty string when the route has no courseId, so every course screen gets a
    // non-null id.
    fun courseId(entry: NavBackStackEntry) = entry.arguments?.getString("courseId").orEmpty()
    val back: () -> Unit = { navController.popBackStack() }

    NavHost(navController = navController, startDestination = startRoute) {
        composable(AppRoute.LOGIN) {
            // Popping LOGIN inclusively removes the login screen from the back stack, so Back from
            // HOME does not return to it.
            LoginScreen(onLoggedIn = {
                navController.navigate(AppRoute.HOME) { popUpTo(AppRoute.LOGIN) { inclusive = true } }
            })
        }
        composable(AppRoute.HOME) {
            HomeScreen(onNavigate = { route -> navController.navigate(route) })
        }
        composable(AppRoute.MY_COURSES) {
            MyCoursesScreen(onBack = back, onOpenCourse = { id -> navController.navigate(AppRoute.courseLearn(id)) })
        }
        // The next step is the exam only when the exam is enabled and has a non-blank id. For
        // example, examEnabled true with examId "" still goes to the end screen.
        composable(AppRoute.COURSE_LEARN) { entry ->
            CourseLearnScreen(
                courseId = courseId(entry),
                onBack = back,
                onCourseCompleted = { id, examEnabled, examId ->
                    val next = if (examEnabled && !examId.isNullOrBlank()) AppRoute.courseExam(id) else AppRoute.courseEnd(id)
                    navController.navigate(next)
                },
            )
        }
        composable(AppRoute.COURSE_EXAM) { entry ->
            CourseExamScreen(courseId(entry), onBack = back, onPassed = { id -> navController.navigate(AppRoute.courseEnd(id)) })
        }
        // onSubmitted pops back to HOME and keeps HOME itself, which drops the learn, exam, end
        // and sign entries stacked above it.
        composable(AppRoute.COURSE_END) { entry ->
            CourseEndScreen(
                courseId = courseId(entry),
                onBack = back,
                onGoSign = { id -> navController.navigate(AppRoute.courseSign(id)) },
                onGoExam = { id -> navController.navigate(AppRoute.courseExam(id)) },
                onSubmitted = { navController.popBackStack(AppRoute.HOME, inclusive = false) },
            )
        }
        composable(AppRoute.COURSE_SIGN) { entry ->
            CourseSignScreen(courseId(entry), onBack = back, onConfirmed = back)
        }
        composable(AppRoute.RECORDS) { RecordsScreen() }
        composable(AppRoute.PROFILE) {
            // Logout pops up to the graph's own id inclusively, which clears every entry before
            // LOGIN is pushed. A manual check overwrites updateInfo, so a null result also hides a
            // dialog that was showing.
            ProfileScreen(
                onLogout = {
                    navController.navigate(AppRoute.LOGIN) { popUpTo(navController.graph.id) { inclusive = true } }
                },
                onCheckUpdate = { scope.launch { updateInfo = VersionUpdateManager.checkForUpdate(context) } },
            )
        }
        composable(AppRoute.HAZARD_REPORT) { PlaceholderScreen("隐患上报", onBack = back) }
        composable(AppRoute.TRIPLE_CHECK) { PlaceholderScreen("三查三定", onBack = back) }
    }

    // Only onDismiss clears updateInfo, so the dialog stays up after a finished or failed download
    // and confirm can be pressed again.
    updateInfo?.let { info ->
        UpdateAvailableDialog(
            info = info,
            downloading = downloading,
            downloadProgress = downloadProgress,
            onConfirm = {
                scope.launch {
                    downloading = true
                    downloadProgress = 0
                    try {
                        // download reports percentages through the callback and returns the file,
                        // which install hands to the system installer. A failure in either step
                        // lands in the catch.
                        apkInstaller.install(apkInstaller.download(info) { downloadProgress = it })
                    } catch (e: Exception) {
                        Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Reset in finally, so the dialog leaves the downloading state after both
                        // success and failure.
                        downloading = false
                    }
                }
            },
            onDismiss = { updateInfo = null },
        )
    }
}
