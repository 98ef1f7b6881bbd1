/*
 * Builds the home page: a greeting, a row of entry buttons that each pass a fixed route to
 * onNavigate, and a list of courses still to study. The list uses the same my-courses call as the
 * course list screen, keeps only courses that are not completed and reduces each to id and title.
 * Tapping a course goes straight to that course's learn route. A loading failure only shows a
 * toast and leaves the list empty.
 */
package com.lanrinor.safety.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.domain.model.CourseLearnStatus
import com.lanrinor.safety.ui.navigation.AppRoute

/** 首页：功能入口与未完成课程（带红点） */
@Composable
fun HomeScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    // Read once and remembered, so the greeting and the query use the same name for this
    // composition.
    val userName = remember { CloudAuth.getUserName(context) }
    var courses by remember { mutableStateOf<List<HomeCourseItem>>(emptyList()) }

    // Keyed on userName, which is remembered and so fixed; the fetch therefore runs once each time
    // the screen enters composition.
    LaunchedEffect(userName) {
        // Any status that CourseLearnStatus.from does not map to COMPLETED is kept, so courses not
        // yet started and courses in progress both appear.
        CourseRepository.getMyCourses(userName)
            .onSuccess { list ->
                courses = list
                    .filter { CourseLearnStatus.from(it.learnStatus) != CourseLearnStatus.COMPLETED }
                    .map { HomeCourseItem(courseId = it.id, title = it.title) }
            }
            .onFailure { Toast.makeText(context, it.message ?: "加载课程失败", Toast.LENGTH_SHORT).show() }
    }

    // The buttons appear in the order of this list, and FlowRow wraps them onto further lines when
    // one row is not wide enough.
    val entries = listOf(
        "我的课程" to AppRoute.MY_COURSES,
        "隐患上报" to AppRoute.HAZARD_REPORT,
        "三查三定" to AppRoute.TRIPLE_CHECK,
        "记录" to AppRoute.RECORDS,
        "我的" to AppRoute.PROFILE,
    )

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text("你好，$userName", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            entries.forEach { (label, route) ->
                OutlinedButton(onClick = { onNavigate(route) }) { Text(label) }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("待学课程", fontWeight = FontWeight.SemiBold)
        // Nothing appears under the heading while loading, after a failure, or when every course
        // is completed.
        courses.forEach { item ->
            Card(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clickable { onNavigate(AppRoute.courseLearn(item.courseId)) }
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.title, Modifier.weight(1f))
                    // The dot comes from each HomeCourseItem itself; the content description gives
                    // it a spoken label for accessibility services.
                    if (item.hasRedDot) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier
                                .size(8.dp)
                                .background(Color.Red, CircleShape)
                                .semantics { contentDescription = "红点" }
                        )
                    }
                }
            }
        }
    }
}
