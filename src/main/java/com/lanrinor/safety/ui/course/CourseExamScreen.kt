/*
 * Runs a course's exam from loading to result. A keyed effect loads the course from
 * CourseRepository and either leaves early (back on a load failure, or straight to onPassed when
 * the exam is off, has no id or was already passed) or stores the fetched paper. Answers live in a
 * state map keyed by question id, which ExamQuestionCard edits through callbacks passed through
 * normalizeAnswer. submitExam sends a copy of that map and switches to the result view. retakeExam
 * fetches a fresh paper and resets answers, result and phase to taking. During a retake, the
 * paper's answerKeys let each card show the correct answer once the given answer differs from it.
 */
package com.lanrinor.safety.ui.course

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.domain.model.CourseItem
import com.lanrinor.safety.domain.model.ExamPaper
import com.lanrinor.safety.domain.model.ExamQuestionItem
import com.lanrinor.safety.domain.model.ExamSubmitResult
import kotlinx.coroutines.launch

/**
 * Screen state is local to this composable: phase picks between the question list and the result
 * view, and the paper's attempt data (attemptNo, isRetake, answerKeys) is copied into separate
 * state so a retake can replace it all at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseExamScreen(
    courseId: String,
    onBack: () -> Unit,
    onPassed: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and remembered, so recompositions do not query CloudAuth again; personName goes to
    // the pass check, the paper fetch and the submit, while userId goes only to the submit.
    val personName = remember { CloudAuth.getUserName(context) }
    val userId = remember { CloudAuth.getUserId(context) }

    var loading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var course by remember { mutableStateOf<CourseItem?>(null) }
    var paper by remember { mutableStateOf<ExamPaper?>(null) }
    // Only the two values "taking" and "result" are ever assigned.
    var phase by remember { mutableStateOf("taking") } // taking | result
    var result by remember { mutableStateOf<ExamSubmitResult?>(null) }
    // Maps question id to the current answer; choice answers are stored normalized, essay text is
    // stored as typed, and a state map makes each edit recompose the cards.
    val answers = remember { mutableStateMapOf<String, String>() }
    var attemptNo by remember { mutableIntStateOf(1) }
    var isRetake by remember { mutableStateOf(false) }
    // Correct keys per question id, read only by the retake hint in ExamQuestionCard.
    var answerKeys by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Reruns whenever courseId changes; the checks run in order so that a missing course, a
    // disabled exam and an earlier pass are all settled before any paper is requested.
    LaunchedEffect(courseId) {
        loading = true
        val c = CourseRepository.getCourseById(courseId)
        course = c
        val examId = c?.examId
        if (c == null) {
            Toast.makeText(context, "课程加载失败", Toast.LENGTH_SHORT).show()
            onBack()
            return@LaunchedEffect
        }
        // A course with the exam turned off or with a blank exam id is handled as already passed.
        if (!c.examEnabled || examId.isNullOrBlank()) {
            onPassed(courseId)
            return@LaunchedEffect
        }
        if (CourseRepository.hasPassedCourseExam(courseId, examId, personName)) {
            onPassed(courseId)
            return@LaunchedEffect
        }
        val resolvedPaper = CourseRepository.getExamPaper(courseId, examId, personName)
        // A paper with no questions is handled the same as one that failed to load.
        if (resolvedPaper == null || resolvedPaper.questions.isEmpty()) {
            Toast.makeText(context, "试卷加载失败", Toast.LENGTH_SHORT).show()
            onBack()
            return@LaunchedEffect
        }
        paper = resolvedPaper
        isRetake = resolvedPaper.isRetake
        attemptNo = resolvedPaper.attemptNo
        answerKeys = resolvedPaper.answerKeys
        // loading is cleared only here, so every early exit above leaves the spinner showing while
        // the navigation callback takes over.
        loading = false
    }

    // Ignored while there is no paper or while a submit is in flight.
    fun submitExam() {
        val p = paper ?: return
        if (submitting) return
        // A whitespace-only answer counts as missing, and the first unanswered question stops the
        // submit before any network call.
        val missing = p.questions.firstOrNull { q -> answers[q.id].orEmpty().isBlank() }
        if (missing != null) {
            Toast.makeText(context, "请完成所有题目后再提交", Toast.LENGTH_SHORT).show()
            return
        }
        // submitting is set inside the coroutine, and the submit button reads it to disable itself
        // until the call returns.
        scope.launch {
            submitting = true
            // toMap copies the answers, so edits made while the request runs do not change what is
            // sent.
            result = CourseRepository.submitCourseExam(
                courseId, p.examId, personName, userId, answers.toMap()
            )
            // phase changes even when the result is null; the result branch below also needs a
            // non-null result, so in that case the question list shows again with its answers
            // kept.
            phase = "result"
            submitting = false
            val r = result
            if (r != null && r.passed) {
                Toast.makeText(context, "证书已生成", Toast.LENGTH_SHORT).show()
            } else if (r != null) {
                // The attempt suffix is added only from the second attempt on, for example
                // attemptNo 3 adds a note naming attempt 3.
                val retakeNote = if (r.attemptNo > 1) "（第 ${r.attemptNo} 次）" else ""
                Toast.makeText(
                    context,
                    "未达及格线，得分 ${r.score} 分$retakeNote",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // Fetches a new paper with the same course, exam and person; if the fetch fails or has no
    // questions, nothing changes and the result view stays.
    fun retakeExam() {
        scope.launch {
            val examId = course?.examId.orEmpty()
            val fresh = CourseRepository.getExamPaper(courseId, examId, personName)
            if (fresh == null || fresh.questions.isEmpty()) {
                return@launch
            }
            paper = fresh
            attemptNo = fresh.attemptNo
            isRetake = fresh.isRetake
            answerKeys = fresh.answerKeys
            // Clearing answers makes the previous attempt's choices disappear, so the completeness
            // check in submitExam requires every question to be answered again.
            answers.clear()
            result = null
            phase = "taking"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(course?.title ?: "课程测试") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        when {
            // Branch order matters: the spinner wins while loading, then the result view, and only
            // then the question list.
            loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            phase == "result" && result != null -> {
                // The when condition above has already checked result for null.
                val r = result!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Icon(
                                    if (r.passed) Icons.Default.Leaderboard
                                    else Icons.Default.Book,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Text(
                                    if (r.passed) "测试通过" else "未通过",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                            Text("得分：${r.score} 分")
                            Text("及格分：${r.passingScore} 分")
                            Text("答对：${r.correctCount} / ${r.total} 题")
                            Text("累计积分：${r.totalPoints}")
                            // The attempt line appears only after the first attempt.
                            if (r.attemptNo > 1) {
                                Text("第 ${r.attemptNo} 次考试")
                            }
                            if (r.passed) {
                                // Certificate details appear only for a pass whose result carries
                                // a certificate.
                                r.certificate?.let { cert ->
                                    Spacer(Modifier.height(8.dp))
                                    Text("证书编号：${cert.certificateId}")
                                    Text("初发证书已更新为最终成绩，全网唯一验证码：${cert.verifyCode}")
                                }
                            }
                        }
                    }
                    if (!r.passed) {
                        Spacer(Modifier.height(16.dp))
                        Text("错题解析", fontWeight = FontWeight.SemiBold)
                        // Wrong-question analysis is shown only on a failed result; w.index is
                        // zero-based, so index 0 is shown as question 1.
                        r.wrongQuestions.forEach { w ->
                            Spacer(Modifier.height(8.dp))
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text(
                                        "第 ${w.index + 1} 题 · ${w.type}",
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(w.questionPreview)
                                    // A blank stored answer is replaced by a placeholder label.
                                    Text("你的答案：${w.userAnswer.ifBlank { "未作答" }}")
                                    Text("正确答案：${w.correctAnswer}")
                                    Text("解析：${w.explanation}")
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = { retakeExam() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("重新测试")
                        }
                    } else {
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = { onPassed(courseId) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("继续学习")
                        }
                    }
                }
            }
            else -> {
                // With no paper yet, the content area stays empty.
                val p = paper ?: return@Scaffold
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 16.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The attempt number is appended to the passing-score line only during a
                    // retake.
                    Text(
                        "及格分 ${p.passingScore} 分" +
                            if (isRetake) " · 第 $attemptNo 次考试" else "",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    p.questions.forEachIndexed { idx, q ->
                        val current = answers[q.id].orEmpty()
                        // Multiple-choice toggling rebuilds the answer from its letters, flips the
                        // first character of the key and stores the sorted result, so with "AC"
                        // stored, toggling B gives "ABC" and toggling A gives "C"; an empty key
                        // leaves the answer unchanged.
                        ExamQuestionCard(
                            index = idx,
                            item = q,
                            answer = current,
                            isRetake = isRetake,
                            correctKey = answerKeys[q.id],
                            onEssayChange = { answers[q.id] = it },
                            onSingleSelect = { key -> answers[q.id] = normalizeAnswer(q.type, key) },
                            onMultipleToggle = { key ->
                                val letters = answers[q.id].orEmpty().toCharArray().toMutableList()
                                val ch = key.firstOrNull() ?: return@ExamQuestionCard
                                val set = letters.toMutableSet()
                                if (set.contains(ch)) set.remove(ch) else set.add(ch)
                                answers[q.id] = normalizeAnswer(
                                    "multiple",
                                    set.sorted().joinToString("")
                                )
                            }
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Disabled while a submit is running, which together with the guard in
                    // submitExam prevents a second request.
                    Button(
                        onClick = { submitExam() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        enabled = !submitting
                    ) {
                        Text(if (submitting) "提交中…" else "提交试卷")
                    }
                }
            }
        }
    }
}

/**
 * Draws one question and reports edits upward without holding any state; the answer keys for
 * choice options are letters taken from option order.
 */
@Composable
private fun ExamQuestionCard(
    index: Int,
    item: ExamQuestionItem,
    answer: String,
    isRetake: Boolean,
    correctKey: String?,
    onSingleSelect: (String) -> Unit,
    onMultipleToggle: (String) -> Unit,
    onEssayChange: (String) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text("${index + 1}. ", fontWeight = FontWeight.Bold)
                Text("${item.type} · ${item.score}分")
            }
            Spacer(Modifier.height(8.dp))
            Text(item.content)
            Spacer(Modifier.height(8.dp))
            // Any type other than judgment, single or multiple gets a free-text field.
            when (item.type) {
                "judgment" -> {
                    // The chosen option text is stored as the answer, and normalizeAnswer maps
                    // both option texts back to themselves, so the radio selection compares equal
                    // after normalizing.
                    val judgeOptions = listOf("正确", "错误")
                    judgeOptions.forEach { opt ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            RadioButton(
                                selected = answer == opt,
                                onClick = { onSingleSelect(opt) }
                            )
                            Text(opt, modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                }
                "single" -> {
                    // Option keys come from position, index 0 giving A and index 2 giving C, so
                    // they depend on the order of item.options.
                    item.options.forEachIndexed { optIdx, opt ->
                        val key = ('A' + optIdx).toString()
                        Row(modifier = Modifier.fillMaxWidth()) {
                            RadioButton(
                                selected = answer == key,
                                onClick = { onSingleSelect(key) }
                            )
                            Text("$key. $opt", modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                }
                "multiple" -> {
                    item.options.forEachIndexed { optIdx, opt ->
                        val key = ('A' + optIdx).toString()
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Checked when the stored letter string contains this key's letter,
                            // for example "AC" checks A and C.
                            Checkbox(
                                checked = answer.contains(key),
                                onCheckedChange = { onMultipleToggle(key) }
                            )
                            Text("$key. $opt", modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                }
                else -> {
                    // Text is passed up as typed; whitespace is removed only when normalizeAnswer
                    // compares essays.
                    OutlinedTextField(
                        value = answer,
                        onValueChange = onEssayChange,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("请输入简答题作答") },
                        minLines = 3
                    )
                }
            }
            // The hint needs a retake, a non-blank key and a non-blank answer that differs after
            // normalizing, so on a retake it appears as soon as a wrong option is picked.
            if (isRetake && !correctKey.isNullOrBlank() && isAnswerWrong(item, answer, correctKey)) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "正确答案：${formatCorrectDisplay(item, correctKey)}",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** 按题型规范化答案，便于比较 */
private fun normalizeAnswer(type: String, raw: String): String {
    // Surrounding whitespace is removed first for every type.
    val trimmed = raw.trim()
    // Multiple keeps only the letters A through H after uppercasing and sorts them, so " c,a "
    // becomes "AC"; essay removes all whitespace, so "a b\nc" becomes "abc"; single and unknown
    // types are only uppercased.
    return when (type) {
        "multiple" -> trimmed.uppercase().filter { it in 'A'..'H' }.toList().sorted().joinToString("")
        "judgment" -> when {
            // Matching is exact, so only the listed spellings, including "TRUE" and "true", map to
            // the first value, while any other input such as "True" or a blank answer maps to the
            // second.
            trimmed == "对" || trimmed == "是" || trimmed == "正确" ||
                trimmed == "TRUE" ||
                trimmed == "true" -> "正确"
            else -> "错误"
        }
        "single" -> trimmed.uppercase()
        "essay" -> trimmed.replace("\\s+".toRegex(), "")
        else -> trimmed.uppercase()
    }
}

/**
 * Compares the two answers after normalizing both by the question's type, so "ca" and "AC" count
 * as equal for a multiple-choice question.
 */
private fun isAnswerWrong(question: ExamQuestionItem, userAnswer: String, correctKey: String): Boolean {
    // An unanswered question is not reported as wrong, which keeps the retake hint hidden until
    // something is entered.
    if (userAnswer.isBlank()) return false
    return normalizeAnswer(question.type, userAnswer) != normalizeAnswer(question.type, correctKey)
}

/**
 * Turns a choice key into readable option text, for example key "ca" with options [x, y, z] gives
 * "A. x；C. z".
 */
private fun formatCorrectDisplay(question: ExamQuestionItem, correctKey: String): String {
    // Judgment, essay and unknown types show the key as stored.
    if (question.type != "single" && question.type != "multiple") return correctKey
    // Single-choice keys also go through the multiple rules, so a lowercase or padded key still
    // yields its letter.
    val letters = normalizeAnswer("multiple", correctKey)
    return letters.map { ch ->
        val idx = ch - 'A'
        // A letter with no matching option is shown alone instead of failing.
        val text = question.options.getOrNull(idx)
        if (text != null) "$ch. $text" else "$ch"
    }.joinToString("；")
}
