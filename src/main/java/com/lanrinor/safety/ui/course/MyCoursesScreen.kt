/*
 * Lists every course for the logged-in user name with its type, duration in minutes and study
 * status. A tap opens a course by id through the caller's callback. A single effect loads the
 * list, and the body then shows exactly one of a spinner, the error text, an empty notice or the
 * cards.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.domain.model.CourseItem
import com.lanrinor.safety.domain.model.CourseLearnStatus
import com.lanrinor.safety.domain.model.courseTypeLabel

/** 我的课程：全部课程及学习状态 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyCoursesScreen(onBack: () -> Unit, onOpenCourse: (String) -> Unit) {
    val context = LocalContext.current
    var courses by remember { mutableStateOf<List<CourseItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list is fetched once each time the screen enters composition, using
    // the user name read at that moment.
    LaunchedEffect(Unit) {
        CourseRepository.getMyCourses(CloudAuth.getUserName(context))
            .onSuccess { courses = it }
            .onFailure { error = it.message ?: "加载课程失败" }
        // Cleared after either outcome, so a failure ends on the error text instead of a spinner.
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的课程") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") } }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Order matters: loading wins over everything else, and an error is shown even though
            // courses is also empty after a failure. For example, a failed load with no message
            // shows 加载课程失败 rather than the empty notice.
            when {
                loading -> CircularProgressIndicator()
                error != null -> Text(error.orEmpty())
                courses.isEmpty() -> Text("暂无课程")
                else -> courses.forEach { c ->
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable { onOpenCourse(c.id) }
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(c.title, fontWeight = FontWeight.SemiBold)
                            // Type, minutes and status are joined with middle dots; the raw
                            // learnStatus goes through CourseLearnStatus.from before its label is
                            // shown.
                            Text("${courseTypeLabel(c.type)} · ${c.durationMinutes} 分钟 · ${CourseLearnStatus.from(c.learnStatus).label}")
                        }
                    }
                }
            }
        }
    }
}
