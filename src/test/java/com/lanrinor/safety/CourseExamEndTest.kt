/*
 * Runs the exam and end steps of a course end to end against the in-memory cloud server that
 * AppHarness starts, signed in through @SignedIn. learnToTheEnd takes each test through photo,
 * start and playback. The test then answers the paper, or signs and photographs on the end step.
 * It checks both the screens and what the server stored or received.
 */
package com.lanrinor.safety

import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrinor.safety.data.CourseSessionStore
import com.lanrinor.safety.ui.course.CourseEndScreen
import com.lanrinor.safety.ui.course.CourseExamScreen
import com.lanrinor.safety.ui.course.SignaturePadView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CourseExamEndTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The start photo is required before 开始学习 is accepted; playUntil then steps playback until the
     * next step's text shows.
     */
    private fun learnToTheEnd(title: String, next: String) {
        compose.openCourse(title)
        compose.takePhoto()
        compose.onNodeWithText("开始学习").performClick()
        compose.playUntil(next)
    }

    /** Radio buttons in paper order: q1's A-D, then q3's 正确, 错误; check boxes: q2's A-D. */
    private fun choose(index: Int, checkbox: Boolean = false) =
        compose.onAllNodes(if (checkbox) isToggleable() else isSelectable())[index].performScrollTo().performClick()

    /** q1 single (B, index 1, is right), q2 multiple ABC, q3 judgment (错误, index 5, is right), q4 essay 湿毛巾. */
    private fun answerAll(single: Int, judgment: Int) {
        choose(single)
        (0..2).forEach { choose(it, checkbox = true) }
        choose(judgment)
        // The space is deliberate: the server strips whitespace from essay answers before
        // comparing, so this still matches the key 湿毛巾.
        compose.onNodeWithText("请输入简答题作答").performScrollTo().performTextInput("湿 毛巾")
        compose.onNodeWithText("湿 毛巾").assertExists()
        compose.onNodeWithText("提交试卷").performScrollTo().performClick()
    }

    private fun clickScrolled(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    @SignedIn
    fun aWrongAnswerFailsAndTheRetakeShowsTheKeys() {
        learnToTheEnd("消防安全基础", "及格分 60 分")
        // Indices 0 and 4 pick A for q1 and 正确 for q3, both wrong, while q2's ABC and the essay
        // are right; the expected 50 points fall short of the pass mark of 60.
        answerAll(0, 4)
        compose.waitForText("未通过")
        compose.onNodeWithText("得分：50 分").assertExists()
        compose.onNodeWithText("第 3 题 · judgment").assertExists()
        compose.onNodeWithText("第 1 题 · single").assertExists()
        compose.onNodeWithText("你的答案：A").assertExists()
        // The failed submit was stored, so the new paper is attempt 2 and carries the answer keys;
        // the test expects q1's key to show once an option is chosen.
        clickScrolled("重新测试")
        compose.waitForText("及格分 60 分 · 第 2 次考试")
        choose(0)
        compose.onNodeWithText("正确答案：B. 119").assertExists()
    }

    @Test
    @SignedIn
    fun aRightSubmitPassesAndContinuesToTheEndStep() {
        learnToTheEnd("消防安全基础", "及格分 60 分")
        // Indices 1 and 5 pick B and 错误, so every answer matches.
        answerAll(1, 5)
        compose.waitForText("测试通过")
        compose.onNodeWithText("证书编号：CERT-", substring = true).assertExists()
        clickScrolled("继续学习")
        compose.waitForText("恭喜完成学习")
    }

    @Test
    @SignedIn
    fun anUnansweredQuestionIsCaughtAndNothingIsSent() {
        learnToTheEnd("消防安全基础", "及格分 60 分")
        // Only q1 is answered; besides the toast, the server's action log must lack
        // submitCourseExam, so nothing was sent.
        choose(1)
        clickScrolled("提交试卷")
        compose.waitForToast("请完成所有题目后再提交")
        assertFalse("submitCourseExam" in harness.cloud.actions)
    }

    @Test
    @SignedIn
    fun aCourseThatIsNotFoundLeavesTheExamAndTheEndStep() {
        var left = 0
        var passed = false
        // Both screens are composed directly with an id the server does not have; each must toast,
        // call onBack once so that left reaches 2, and never call onPassed.
        compose.runOnUiThread {
            compose.activity.setContent {
                CourseExamScreen("no-such-course", onBack = { left++ }, onPassed = { passed = true })
                CourseEndScreen("no-such-course", onBack = { left++ }, onGoSign = {}, onSubmitted = {})
            }
        }
        compose.waitForToast("课程加载失败")
        compose.waitUntil(15_000) { left == 2 }
        assertFalse(passed)
    }

    /**
     * Draws one stroke from (40, 40) to (120, 120): down, move and up share one timestamp and are
     * dispatched on the UI thread straight to the pad view.
     */
    private fun drawOn(pad: View) = compose.runOnUiThread {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 120f).forEach { (action, x) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, x, 0))
        }
    }

    /**
     * Searches depth-first and gives null when no SignaturePadView is in the tree.
     */
    private fun findPad(view: View): SignaturePadView? = view as? SignaturePadView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPad(g.getChildAt(it)) } }

    /** End step → sign screen; returns its pad. */
    private fun openSignPad(): SignaturePadView {
        compose.onNodeWithText("去签名").performClick()
        compose.waitForText("重写")
        return findPad(compose.activity.window.decorView)!!
    }

    @Test
    @SignedIn
    fun theEndStepNeedsASignatureAndAPhotoThenCompletesTheCourse() {
        learnToTheEnd("劳动防护用品使用", "恭喜完成学习")
        var pad = openSignPad()
        // An empty pad is refused; 重写 clears a stroke, and 取消 leaves without saving, so the end
        // step still asks for a signature.
        compose.onNodeWithText("确定").performClick()
        compose.waitForToast("请先签名")
        drawOn(pad)
        compose.onNodeWithText("重写").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitForToast("请先签名")
        drawOn(pad)
        compose.onNodeWithText("取消").performClick()
        compose.waitForText("恭喜完成学习")
        compose.onNodeWithText("确认提交").performClick()
        compose.waitForToast("请先签名")

        pad = openSignPad()
        drawOn(pad)
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("恭喜完成学习")
        // Width and height are swapped against the pad: a pad 300 wide and 800 tall gives a PNG
        // 800 wide and 300 tall.
        val png = Base64.decode(CourseSessionStore.getSignatureBase64(harness.app), Base64.DEFAULT)
        val signature = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(pad.height to pad.width, signature.width to signature.height)

        compose.waitForText("重新签名")
        compose.onNodeWithContentDescription("签名").assertExists()
        // Submit then still needs the end photo; after it, home shows and the server holds one
        // completed record whose endPhoto and signature ids point to stored files.
        compose.onNodeWithText("确认提交").performClick()
        compose.waitForToast("请先拍照")
        compose.takePhoto("开始拍照")
        compose.waitForText("重新拍摄")
        compose.onNodeWithText("确认提交").performClick()
        compose.waitForText("你好，张三")
        val record = harness.cloud.records("JSManage_learning_records").single()
        assertEquals("completed", record["status"])
        assertNotNull(harness.cloud.file(record["endPhoto"].toString()))
        assertNotNull(harness.cloud.file(record["signature"].toString()))

        compose.onNodeWithText("记录").performClick()
        compose.waitForText("状态: completed")
        compose.onNodeWithText("安全检查").performClick()
        compose.waitForText("功能开发中")
    }

    @Test
    @SignedIn
    fun reSigningWhileTheUploadsRunLeavesTheSubmitToFinish() {
        learnToTheEnd("劳动防护用品使用", "恭喜完成学习")
        drawOn(openSignPad())
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("重新签名")
        compose.takePhoto("开始拍照")
        compose.waitForText("重新拍摄")
        // Replies code 1 after 2 seconds, so the submit is still waiting when 重新签名 is pressed, and
        // its failure toast must still appear; the test relies on the app reading safety.cloudUrl
        // at request time.
        FixedReplyServer(200, """{"code":1,"message":"busy"}""", delayMillis = 2_000).use { slow ->
            System.setProperty("safety.cloudUrl", slow.url)
            compose.onNodeWithText("确认提交").performClick()
            compose.onNodeWithText("重新签名").performClick()
            compose.waitForToast("上传失败，请重试")
        }
    }
}
