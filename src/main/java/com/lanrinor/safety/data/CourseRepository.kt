/*
 * Wraps cloud-function and database calls for courses, learning records, video playback links,
 * study progress and course exams, and turns their loosely typed response maps into domain models.
 * Methods that take a person name trim it, then call CloudIndex.callMap or dbGet, check the
 * success flag and read fields with fallbacks. Missing numbers become 0 (attemptNo becomes 1),
 * missing strings become empty or a default label, and booleans count only when exactly true. The
 * unwrapRecord and unwrapMapList helpers accept either a map or a list that wraps maps, so
 * array-wrapped records decode the same way. The object keeps no state, and submitCompletion is
 * the one method that chains a second call after the first succeeds.
 */
package com.lanrinor.safety.data

import com.lanrinor.safety.cloud.CloudCollections
import com.lanrinor.safety.cloud.CloudIndex
import com.lanrinor.safety.cloud.CloudResult
import com.lanrinor.safety.domain.model.CourseItem
import com.lanrinor.safety.domain.model.CourseProgressDetail
import com.lanrinor.safety.domain.model.ExamCertificate
import com.lanrinor.safety.domain.model.ExamPaper
import com.lanrinor.safety.domain.model.ExamQuestionItem
import com.lanrinor.safety.domain.model.ExamSubmitResult
import com.lanrinor.safety.domain.model.ExamWrongQuestion
import com.lanrinor.safety.domain.model.LearningRecord

/**
 * 课程与学习记录 — 云函数 + 数据库
 */
object CourseRepository {

    /**
     * Trimming makes records keyed by name match even when the input has surrounding spaces, so "
     * A " is sent as "A".
     */
    private fun trimName(name: String): String = name.trim()

    @Suppress("UNCHECKED_CAST")
    suspend fun getMyCourses(personName: String): Result<List<CourseItem>> {
        val name = trimName(personName)
        val result = CloudIndex.callMap("getMyCourses", mapOf("personName" to name))
        if (!result.success) return Result.failure(Exception(result.error ?: "加载课程失败"))
        val data = result.data ?: return Result.failure(Exception("云函数返回空数据"))
        // A reply that carries platform and timestamp but no courses key is reported as the
        // HTTP-call error in the message. Without this check it would decode to an empty list and
        // look like a successful load.
        if (data.containsKey("platform") && data.containsKey("timestamp") && !data.containsKey("courses")) {
            return Result.failure(Exception("云函数 HTTP 调用异常，请重新部署 JSManage_Android"))
        }
        // A missing courses key yields an empty list, and entries that are not maps or lack both
        // courseId and _id are dropped silently.
        val list = unwrapMapList(data["courses"]).mapNotNull { mapCourseFromServer(it) }
        return Result.success(list)
    }

    /**
     * Any failure, including a missing record or a record without _id, yields null rather than an
     * error. The record may arrive as a map or wrapped in a list.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getCourseById(courseId: String): CourseItem? {
        val result = CloudIndex.callMap(
            "dbGetDoc",
            mapOf("collection" to CloudCollections.COURSES, "docId" to courseId),
        )
        if (!result.success) return null
        val record = unwrapRecord(result.data?.get("record")) ?: return null
        return mapCourse(record)
    }

    /** 云存储 fileID / http → 可播放 URL（7200s 临时链接） */
    suspend fun resolveVideoUrl(courseware: String?): String? =
        resolveVideoUrlResult(courseware).getOrNull()

    @Suppress("UNCHECKED_CAST")
    suspend fun resolveVideoUrlResult(courseware: String?): Result<String> {
        val raw = courseware?.trim().orEmpty()
        if (raw.isBlank()) return Result.failure(Exception("该课程未上传课件"))
        // Links that are already http or https are returned unchanged without any cloud call.
        if (raw.startsWith("http://") || raw.startsWith("https://")) return Result.success(raw)

        val fileId = if (raw.startsWith("cloud://")) raw else "cloud://$raw"
        val params = mapOf<String, Any?>(
            "fileList" to listOf(fileId),
            "maxAge" to 7200,
        )
        val result = CloudIndex.callMap("getTempFileURL", params)
        if (!result.success) {
            return Result.failure(Exception(result.error ?: "获取视频链接失败"))
        }
        val data = result.data
        val fileEntry = unwrapMapList(data?.get("fileList")).firstOrNull()
        if (fileEntry == null) {
            return Result.failure(Exception("云存储未返回播放地址"))
        }
        // An absent or blank code is accepted, and any other value besides SUCCESS fails with that
        // code in the message.
        val status = fileEntry["code"]?.toString()
        if (!status.isNullOrBlank() && status != "SUCCESS") {
            return Result.failure(Exception("视频文件不可用($status)"))
        }
        // The three key spellings are tried in order, and the first non-null value wins.
        val url = fileEntry["tempFileURL"]?.toString()
            ?: fileEntry["download_url"]?.toString()
            ?: fileEntry["downloadUrl"]?.toString()
        if (url.isNullOrBlank()) return Result.failure(Exception("视频临时链接为空"))
        return Result.success(url)
    }

    /**
     * The map cast does not check key types. A list recurses on its first element, so [[{...}]]
     * still unwraps, and an empty list gives null.
     */
    private fun unwrapRecord(raw: Any?): Map<String, Any?>? = when (raw) {
        is Map<*, *> -> raw as Map<String, Any?>
        is List<*> -> unwrapRecord(raw.firstOrNull())
        else -> null
    }

    /**
     * A value that is not a list gives an empty list, and elements that do not unwrap to a map are
     * skipped.
     */
    private fun unwrapMapList(raw: Any?): List<Map<String, Any?>> {
        if (raw !is List<*>) return emptyList()
        return raw.mapNotNull { unwrapRecord(it) }
    }

    /** 未完成的记录优先于已完成的记录 */
    suspend fun getLearningRecord(courseId: String, personName: String): LearningRecord? {
        val result = CloudIndex.dbGet(
            CloudCollections.LEARNING_RECORDS,
            mapOf("courseId" to courseId, "personName" to trimName(personName)),
            limit = 10,
        )
        val records = result.data?.records.orEmpty()
        val record = records.firstOrNull { it["status"]?.toString() != "completed" }
            ?: records.firstOrNull()
            ?: return null
        return mapLearningRecord(record)
    }

    /** getCourseProgress 云函数 */
    suspend fun getCourseProgress(courseId: String, personName: String): CourseProgressDetail? {
        val result = CloudIndex.callMap(
            "getCourseProgress",
            mapOf(
                "courseId" to courseId,
                "personName" to trimName(personName),
            ),
        )
        // Null is returned on failure or empty data. A missing progressSeconds becomes 0, and a
        // fractional value is truncated, so 12.9 becomes 12.
        if (result.success && result.data != null) {
            return CourseProgressDetail(
                progressSeconds = (result.data["progressSeconds"] as? Number)?.toInt() ?: 0,
                source = result.data["source"]?.toString(),
            )
        }
        return null
    }

    /**
     * Only the call's success flag is returned. The source defaults to "student".
     */
    suspend fun saveCourseProgress(
        courseId: String,
        personName: String,
        progressSeconds: Int,
        source: String = "student",
    ): Boolean {
        val result = CloudIndex.callMap(
            "saveCourseProgress",
            mapOf(
                "courseId" to courseId,
                "personName" to trimName(personName),
                "progressSeconds" to progressSeconds,
                "source" to source,
            ),
        )
        return result.success
    }

    /**
     * A null userId is sent as an empty string, and the result is the call's success flag.
     */
    suspend fun upsertLearningStart(
        courseId: String,
        personName: String,
        startPhotoFileId: String,
        userId: String?,
    ): Boolean {
        val result = CloudIndex.callMap(
            "upsertLearningStart",
            mapOf(
                "courseId" to courseId,
                "personName" to trimName(personName),
                "startPhotoFileId" to startPhotoFileId,
                "userId" to (userId ?: ""),
            ),
        )
        return result.success
    }

    /**
     * The fileID is read from the response data without checking the success flag, and null comes
     * back when the data or key is absent.
     */
    suspend fun uploadFile(cloudPath: String, base64Content: String): String? {
        val result = CloudIndex.callMap(
            "uploadFile",
            mapOf("cloudPath" to cloudPath, "fileContent" to base64Content),
        )
        return result.data?.get("fileID")?.toString()
    }

    /** upsertLearningComplete 失败时返回 false */
    suspend fun submitCompletion(
        courseId: String,
        personName: String,
        userId: String?,
        startPhotoFileId: String,
        endPhotoFileId: String,
        signatureFileId: String,
        fullProgressSeconds: Int,
    ): Boolean {
        // The trimmed name is reused for the follow-up progress save, so both calls use the same
        // key.
        val name = trimName(personName)
        val result = CloudIndex.callMap(
            "upsertLearningComplete",
            mapOf(
                "courseId" to courseId,
                "personName" to name,
                "userId" to (userId ?: ""),
                "startPhotoFileId" to startPhotoFileId,
                "endPhotoFileId" to endPhotoFileId,
                "signatureFileId" to signatureFileId,
            ),
        )
        if (!result.success) return false
        // Full progress is saved only after the completion upsert succeeds and only when it is
        // positive. The save's result is ignored, so true is returned even if that second call
        // fails.
        if (fullProgressSeconds > 0) {
            saveCourseProgress(courseId, name, fullProgressSeconds, "student")
        }
        return true
    }

    suspend fun hasPassedCourseExam(courseId: String, examId: String, personName: String): Boolean {
        val result = CloudIndex.callMap(
            "hasPassedCourseExam",
            mapOf(
                "courseId" to courseId,
                "examId" to examId,
                "personName" to trimName(personName),
            ),
        )
        // Only a Boolean true counts as passed. A string "true", a missing key or a failed call
        // all give false.
        return result.data?.get("passed") == true
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun getExamPaper(courseId: String, examId: String, personName: String): ExamPaper? {
        val result = CloudIndex.callMap(
            "getExamPaper",
            mapOf(
                "courseId" to courseId,
                "examId" to examId,
                "personName" to trimName(personName),
            ),
        )
        if (!result.success) return null
        val data = result.data ?: return null
        // Questions without an id are dropped. The type defaults to "single", and the options
        // become an empty list when they are not a list.
        val questions = unwrapMapList(data["questions"]).mapNotNull { q ->
            val id = q["id"]?.toString() ?: return@mapNotNull null
            ExamQuestionItem(
                id = id,
                type = q["type"]?.toString() ?: "single",
                content = q["content"]?.toString().orEmpty(),
                options = unwrapStringList(q["options"]),
                score = (q["score"] as? Number)?.toInt() ?: 0,
            )
        }
        // A map of question id to answer text. Null values become empty strings, and a non-map
        // value gives an empty map.
        val answerKeys = (data["answerKeys"] as? Map<String, Any?>)?.mapValues { it.value?.toString().orEmpty() }.orEmpty()
        // The examId falls back to the requested id, and attemptNo defaults to 1 when the server
        // omits it.
        return ExamPaper(
            examId = data["examId"]?.toString() ?: examId,
            title = data["title"]?.toString() ?: "课后考试",
            passingScore = (data["passingScore"] as? Number)?.toInt() ?: 0,
            duration = (data["duration"] as? Number)?.toInt() ?: 0,
            questions = questions,
            isRetake = data["isRetake"] == true,
            attemptNo = (data["attemptNo"] as? Number)?.toInt() ?: 1,
            answerKeys = answerKeys,
        )
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun submitCourseExam(
        courseId: String,
        examId: String,
        personName: String,
        userId: String?,
        answers: Map<String, String>,
    ): ExamSubmitResult? {
        // Each map entry becomes a {questionId, answer} object, in the map's iteration order, so
        // {"q1":"A"} is sent as [{questionId:"q1", answer:"A"}].
        val answersList = answers.map { (questionId, answer) ->
            mapOf("questionId" to questionId, "answer" to answer)
        }
        val result = CloudIndex.callMap(
            "submitCourseExam",
            mapOf(
                "courseId" to courseId,
                "examId" to examId,
                "personName" to trimName(personName),
                "userId" to (userId ?: ""),
                "answers" to answersList,
            ),
        )
        if (!result.success) return null
        val data = result.data ?: return null
        // Wrong-question entries without a questionId are skipped, and all their text fields
        // default to empty.
        val wrongQuestions = unwrapMapList(data["wrongQuestions"]).mapNotNull { w ->
            val qid = w["questionId"]?.toString() ?: return@mapNotNull null
            ExamWrongQuestion(
                questionId = qid,
                content = w["content"]?.toString().orEmpty(),
                correctAnswer = w["correctAnswer"]?.toString().orEmpty(),
                index = (w["index"] as? Number)?.toInt() ?: 0,
                type = w["type"]?.toString().orEmpty(),
                questionPreview = w["questionPreview"]?.toString().orEmpty(),
                userAnswer = w["userAnswer"]?.toString().orEmpty(),
                explanation = w["explanation"]?.toString().orEmpty(),
            )
        }
        // The certificate is built only when the response holds a map, or a list whose first
        // element is a map; otherwise it is null. Its id and verify code default to empty strings.
        return ExamSubmitResult(
            score = (data["score"] as? Number)?.toInt() ?: 0,
            passed = data["passed"] == true,
            passingScore = (data["passingScore"] as? Number)?.toInt() ?: 0,
            totalScore = (data["totalScore"] as? Number)?.toInt() ?: 0,
            wrongQuestions = wrongQuestions,
            attemptNo = (data["attemptNo"] as? Number)?.toInt() ?: 1,
            correctCount = (data["correctCount"] as? Number)?.toInt() ?: 0,
            total = (data["total"] as? Number)?.toInt() ?: 0,
            totalPoints = (data["totalPoints"] as? Number)?.toInt() ?: 0,
            certificate = unwrapRecord(data["certificate"])?.let { c ->
                ExamCertificate(
                    certificateId = c["certificateId"]?.toString().orEmpty(),
                    verifyCode = c["verifyCode"]?.toString().orEmpty(),
                )
            },
        )
    }

    /**
     * Null elements are dropped and the others are converted with toString, so numeric options
     * become their text form.
     */
    private fun unwrapStringList(raw: Any?): List<String> {
        if (raw !is List<*>) return emptyList()
        return raw.mapNotNull { it?.toString() }
    }

    /**
     * courseId is preferred over _id as the identifier, and an entry with neither is rejected.
     * learnStatus defaults to "pending".
     */
    private fun mapCourseFromServer(raw: Map<String, Any?>): CourseItem? {
        val id = raw["courseId"]?.toString() ?: raw["_id"]?.toString() ?: return null
        return CourseItem(
            id = id,
            title = raw["title"]?.toString() ?: "未命名课程",
            type = raw["type"]?.toString() ?: "video",
            durationMinutes = (raw["duration"] as? Number)?.toInt() ?: 0,
            videoDurationSeconds = (raw["videoDurationSeconds"] as? Number)?.toInt() ?: 0,
            courseware = raw["courseware"]?.toString(),
            learnStatus = raw["learnStatus"]?.toString() ?: "pending",
            examEnabled = raw["examEnabled"] == true,
            examId = raw["examId"]?.toString(),
            examTitle = raw["examTitle"]?.toString(),
        )
    }

    /**
     * Only _id identifies the course here, and learnStatus is not read, unlike in
     * mapCourseFromServer.
     */
    private fun mapCourse(raw: Map<String, Any?>): CourseItem? {
        val id = raw["_id"]?.toString() ?: return null
        return CourseItem(
            id = id,
            title = raw["title"]?.toString() ?: "未命名课程",
            type = raw["type"]?.toString() ?: "video",
            durationMinutes = (raw["duration"] as? Number)?.toInt() ?: 0,
            videoDurationSeconds = (raw["videoDurationSeconds"] as? Number)?.toInt() ?: 0,
            courseware = raw["courseware"]?.toString(),
            examEnabled = raw["examEnabled"] == true,
            examId = raw["examId"]?.toString(),
            examTitle = raw["examTitle"]?.toString(),
        )
    }

    /**
     * The id may be null, and the status defaults to "pending" when absent.
     */
    private fun mapLearningRecord(raw: Map<String, Any?>): LearningRecord = LearningRecord(
        id = raw["_id"]?.toString(),
        courseId = raw["courseId"]?.toString().orEmpty(),
        personName = raw["personName"]?.toString().orEmpty(),
        startPhoto = raw["startPhoto"]?.toString(),
        endPhoto = raw["endPhoto"]?.toString(),
        signature = raw["signature"]?.toString(),
        status = raw["status"]?.toString() ?: "pending",
    )
}
