/*
 * Shows a four-tab records screen where only the first tab loads data. When that tab is selected,
 * it reads the user name from CloudAuth and queries the learning-records collection filtered by
 * that name through CloudIndex.dbGet. Each returned record is drawn as a card with its course id
 * and status. The selected tab, the loaded records and the loading flag live in remembered Compose
 * state, so the fetch and the drawing share them across recompositions.
 */
package com.lanrinor.safety.ui.records

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.cloud.CloudCollections
import com.lanrinor.safety.cloud.CloudIndex
import kotlinx.coroutines.launch

@Composable
fun RecordsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starting at index 0 means the learning-records fetch runs on the first composition.
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf("学习记录", "安全检查", "隐患治理", "车辆三检")
    var learningRecords by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    // Keyed on tab, so the effect restarts whenever the tab changes, and returning to tab 0
    // fetches the records again.
    LaunchedEffect(tab) {
        if (tab == 0) {
            scope.launch {
                loading = true
                val personName = CloudAuth.getUserName(context)
                val res = CloudIndex.dbGet(CloudCollections.LEARNING_RECORDS, mapOf("personName" to personName))
                // A null data or records value becomes an empty list, which shows the empty-state
                // text rather than cards.
                learningRecords = res.data?.records ?: emptyList()
                loading = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        TabRow(selectedTabIndex = tab) {
            tabs.forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title, maxLines = 1) })
            }
        }
        Spacer(Modifier.height(16.dp))
        // Only index 0 has content; indices 1 to 3 fall through to the placeholder text.
        when (tab) {
            // The loading check comes first, so the spinner replaces any previously loaded cards
            // while a fetch runs.
            0 -> if (loading) CircularProgressIndicator() else if (learningRecords.isNotEmpty()) learningRecords.forEach { rec ->
                val status = rec["status"]?.toString() ?: "-"
                val courseId = rec["courseId"]?.toString() ?: "-"
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("课程: $courseId")
                        Text("状态: $status")
                    }
                }
            } else Text("暂无学习记录")
            else -> Text("功能开发中", modifier = Modifier.padding(8.dp))
        }
    }
}
