// Stand-in for the cloud function JSManage_Android (POST {"action", "data"}) and for the app's
// update server (version.json + APK download). Stand-in for tests, not the real service:
// collections and files live in memory, seeded from the class-path resource cloud/seed.json.
package stubs.cloud

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

private typealias Json = Map<String, Any?>
private typealias Doc = MutableMap<String, Any?>

private const val USERS = "JSManage_users"
private const val COURSES = "JSManage_courses"
private const val EXAMS = "JSManage_exams"
private const val RECORDS = "JSManage_learning_records"
private const val PROGRESS = "JSManage_learning_progress"
private const val EXAM_RECORDS = "JSManage_exam_records"
private val COURSE_KEYS = listOf("title", "type", "duration", "videoDurationSeconds", "courseware", "examEnabled", "examId", "examTitle")
private val PAPER_KEYS = setOf("id", "type", "content", "options", "score")

@Suppress("UNCHECKED_CAST")
class CloudStandIn : AutoCloseable {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val mapType = object : TypeToken<Json>() {}.type
    private val lock = Any()
    private val db = HashMap<String, MutableList<Doc>>()            // guarded by lock
    private val files = ConcurrentHashMap<String, ByteArray>()      // key: path without "cloud://"
    private val received = ArrayList<String>()                      // guarded by itself
    private val pool = Executors.newCachedThreadPool { Thread(it, "cloud-stand-in").apply { isDaemon = true } }
    private val random = SecureRandom()
    private val server: HttpServer

    val baseUrl: String
    val functionUrl: String
    val versionJsonUrl: String
    val actions: List<String> get() = synchronized(received) { received.toList() }

    init {
        val seed = gson.fromJson<Json>(String(resource("cloud/seed.json")!!, Charsets.UTF_8), mapType)
        (seed["collections"] as Map<String, List<Json>>).forEach { (name, docs) ->
            db[name] = docs.mapTo(ArrayList()) { LinkedHashMap(it) }
        }
        (seed["files"] as Map<String, String>).forEach { (path, res) ->
            files[path] = resource(res) ?: error("seed file missing: $res")
        }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) { send(ex, 500, e.toString().toByteArray(), "text/plain") } finally { ex.close() }
        }
        server.executor = pool
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        functionUrl = "$baseUrl/JSManage_Android"
        versionJsonUrl = "$baseUrl/version.json"
    }

    fun records(collection: String): List<Map<String, Any?>> =
        synchronized(lock) { db[collection].orEmpty().map { LinkedHashMap(it) } }

    fun file(fileId: String): ByteArray? = files[fileId.removePrefix("cloud://")]?.copyOf()

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    // ---------- HTTP ----------

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/JSManage_Android") {
            if (ex.requestMethod != "POST") return send(ex, 405, ByteArray(0), "text/plain")
            val reply = call(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            return send(ex, 200, reply.toByteArray(), "application/json; charset=utf-8")
        }
        val found = when {
            ex.requestMethod != "GET" -> null
            path == "/version.json" -> resource("update/version.json")?.let {
                String(it, Charsets.UTF_8).replace("{base}", baseUrl).toByteArray() to "application/json; charset=utf-8"
            }
            path.startsWith("/update/") -> path.removePrefix("/update/")
                .takeIf { it.isNotEmpty() && '/' !in it && ".." !in it }
                ?.let { resource("update/$it") }?.let { it to "application/octet-stream" }
            path.startsWith("/files/") -> files[path.removePrefix("/files/")]
                ?.let { it to if (path.endsWith(".mp4")) "video/mp4" else "application/octet-stream" }
            else -> null
        }
        if (found == null) send(ex, 404, "not found".toByteArray(), "text/plain")
        else send(ex, 200, found.first, found.second)
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun resource(name: String): ByteArray? =
        CloudStandIn::class.java.classLoader.getResourceAsStream(name)?.use { it.readBytes() }

    /** One function call → JSON reply; any exception becomes code 1 with its message. Serialised under the lock. */
    private fun call(body: String): String {
        val req = runCatching { gson.fromJson<Json>(body, mapType) }.getOrNull()
        val action = req?.get("action")?.toString().orEmpty()
        synchronized(received) { received += action }
        val data = req?.get("data") as? Json ?: emptyMap()
        return synchronized(lock) {
            val reply = try {
                mapOf("code" to 0, "message" to "ok", "data" to handle(action, data))
            } catch (e: Exception) {
                mapOf("code" to 1, "message" to (e.message ?: e.toString()))
            }
            gson.toJson(reply)
        }
    }

    // ---------- actions ----------

    private fun handle(action: String, d: Json): Json = when (action) {
        "ping" -> mapOf("pong" to true, "time" to System.currentTimeMillis())
        "loginEmployee" -> {
            val u = find(USERS, mapOf("name" to need(d, "name"), "phone" to need(d, "phone"))).firstOrNull()
                ?: error("姓名或手机号不正确")
            mapOf("uid" to u["_id"]) + listOf("name", "phone", "role", "departmentId", "companyId").map { it to u[it] }
        }
        "getMyCourses" -> {
            val name = need(d, "personName")
            val courses = if (find(USERS, mapOf("name" to name)).isEmpty()) emptyList() else col(COURSES).map { c ->
                val recs = find(RECORDS, mapOf("courseId" to c["_id"], "personName" to name))
                val status = if (recs.any { it["status"] == "completed" }) "completed" else if (recs.isNotEmpty()) "learning" else "pending"
                mapOf("courseId" to c["_id"]) + COURSE_KEYS.map { it to c[it] } + ("learnStatus" to status)
            }
            mapOf("courses" to courses)
        }
        "dbGetDoc" -> mapOf("record" to doc(need(d, "collection"), need(d, "docId")))
        "dbGet" -> {
            val limit = (d["limit"] as? Number)?.toInt() ?: 100
            mapOf("records" to find(need(d, "collection"), d["where"] as? Json ?: emptyMap()).take(limit))
        }
        "dbAdd" -> mapOf("_id" to add(need(d, "collection"), d["record"] as? Json ?: error("缺少 record"))["_id"])
        "dbUpdate" -> {
            val doc = doc(need(d, "collection"), need(d, "docId"))
            doc.putAll((d["record"] as? Json ?: error("缺少 record")) - "_id")
            mapOf("updated" to 1)
        }
        "getTempFileURL" -> mapOf("fileList" to (d["fileList"] as? List<*>).orEmpty().map { raw ->
            val id = raw.toString()
            val path = id.removePrefix("cloud://")
            if (files.containsKey(path)) mapOf("fileID" to id, "code" to "SUCCESS", "tempFileURL" to "$baseUrl/files/${encodePath(path)}")
            else mapOf("fileID" to id, "code" to "STORAGE_FILE_NONEXIST", "tempFileURL" to "")
        })
        "uploadFile" -> {
            val path = need(d, "cloudPath")
            val bytes = try { Base64.getDecoder().decode(s(d, "fileContent")) } catch (e: IllegalArgumentException) { error("文件内容不是有效的 Base64") }
            if (bytes.isEmpty()) error("文件内容为空")
            files[path] = bytes
            mapOf("fileID" to "cloud://$path")
        }
        "getCourseProgress" -> {
            val p = find(PROGRESS, personCourse(d)).firstOrNull()
            mapOf("progressSeconds" to (p?.get("progressSeconds") ?: 0), "source" to p?.get("source"))
        }
        "saveCourseProgress" -> {
            val secs = d["progressSeconds"] as? Number ?: error("progressSeconds 无效")
            val p = find(PROGRESS, personCourse(d)).firstOrNull() ?: add(PROGRESS, personCourse(d))
            p += mapOf("progressSeconds" to secs, "source" to s(d, "source").ifBlank { "student" })
            mapOf("progressSeconds" to secs)
        }
        "upsertLearningStart" -> {
            val rec = openRecord(d) ?: add(RECORDS, personCourse(d))
            rec += mapOf("startPhoto" to s(d, "startPhotoFileId"), "status" to "learning", "userId" to s(d, "userId"))
            mapOf("_id" to rec["_id"])
        }
        "upsertLearningComplete" -> {
            if (file(s(d, "endPhotoFileId")) == null) error("结束照片未上传")
            if (file(s(d, "signatureFileId")) == null) error("签名未上传")
            val rec = openRecord(d) ?: add(RECORDS, personCourse(d) + ("startPhoto" to s(d, "startPhotoFileId")))
            rec += mapOf("endPhoto" to s(d, "endPhotoFileId"), "signature" to s(d, "signatureFileId"),
                "status" to "completed", "userId" to s(d, "userId"))
            mapOf("_id" to rec["_id"])
        }
        "hasPassedCourseExam" -> mapOf("passed" to attempts(d).any { it["passed"] == true })
        "getExamPaper" -> {
            val exam = exam(d)
            val earlier = attempts(d).size
            val qs = questions(exam)
            mapOf(
                "examId" to exam["_id"], "title" to exam["title"],
                "passingScore" to exam["passingScore"], "duration" to exam["duration"],
                "questions" to qs.map { q -> q.filterKeys { it in PAPER_KEYS } },
                "isRetake" to (earlier > 0), "attemptNo" to earlier + 1,
                "answerKeys" to if (earlier > 0) qs.associate { it["id"].toString() to it["answer"] } else emptyMap(),
            )
        }
        "submitCourseExam" -> submitExam(d)
        else -> error("unknown action: $action")
    }

    private fun submitExam(d: Json): Json {
        val exam = exam(d); val qs = questions(exam)
        val given = (d["answers"] as? List<*>).orEmpty().filterIsInstance<Json>()
            .associate { it["questionId"].toString() to it["answer"]?.toString().orEmpty() }
        var score = 0; var correct = 0
        val wrong = ArrayList<Json>()
        qs.forEachIndexed { i, q ->
            val type = q["type"].toString()
            val user = given[q["id"].toString()].orEmpty()
            val key = q["answer"].toString()
            if (user.isNotBlank() && normalize(type, user) == normalize(type, key)) {
                score += num(q["score"]); correct++
            } else {
                val content = q["content"].toString()
                wrong += mapOf(
                    "questionId" to q["id"], "index" to i, "type" to type, "content" to content,
                    "questionPreview" to if (content.length > 20) content.take(20) + "…" else content,
                    "userAnswer" to user, "correctAnswer" to key, "explanation" to q["explanation"]?.toString().orEmpty(),
                )
            }
        }
        val passingScore = num(exam["passingScore"]); val passed = score >= passingScore
        val attemptNo = attempts(d).size + 1
        val certificate = if (passed) mapOf("certificateId" to "CERT-" + newId().take(12).uppercase(), "verifyCode" to verifyCode()) else null
        add(EXAM_RECORDS, mapOf(
            "courseId" to s(d, "courseId"), "examId" to exam["_id"], "personName" to need(d, "personName"),
            "userId" to s(d, "userId"), "answers" to given, "score" to score, "passed" to passed,
            "attemptNo" to attemptNo, "certificate" to certificate,
        ))
        return mapOf(
            "score" to score, "passed" to passed, "passingScore" to passingScore,
            "totalScore" to qs.sumOf { num(it["score"]) }, "correctCount" to correct, "total" to qs.size,
            "totalPoints" to attempts(d).sumOf { num(it["score"]) }, "attemptNo" to attemptNo,
            "certificate" to certificate, "wrongQuestions" to wrong,
        )
    }

    // ---------- helpers (called under lock) ----------

    private fun s(d: Json, key: String) = d[key]?.toString()?.trim().orEmpty()
    private fun need(d: Json, key: String) = s(d, key).ifBlank { error("缺少参数 $key") }
    private fun num(v: Any?) = (v as? Number)?.toInt() ?: 0
    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
    private fun newId() = UUID.randomUUID().toString().replace("-", "")
    private fun col(name: String) = db.getOrPut(name) { ArrayList() }
    private fun find(name: String, where: Json) =
        col(name).filter { doc -> where.all { (k, v) -> same(doc[k], v) } }
    private fun doc(name: String, id: String) = col(name).firstOrNull { it["_id"] == id } ?: error("记录不存在: $name/$id")
    private fun add(name: String, fields: Json): Doc =
        linkedMapOf<String, Any?>("_id" to newId()).apply { putAll(fields - "_id") }.also { col(name) += it }

    private fun personCourse(d: Json) = mapOf("courseId" to need(d, "courseId"), "personName" to need(d, "personName"))
    private fun openRecord(d: Json) = find(RECORDS, personCourse(d)).firstOrNull { it["status"] != "completed" }
    private fun exam(d: Json) = col(EXAMS).firstOrNull { it["_id"] == s(d, "examId") } ?: error("考试不存在")
    private fun questions(exam: Json) = (exam["questions"] as? List<*>).orEmpty().filterIsInstance<Json>()
    private fun attempts(d: Json) = find(EXAM_RECORDS, mapOf("examId" to need(d, "examId"), "personName" to need(d, "personName")))

    /** Same rules as the exam screen: letter sets for choices, 正确/错误 for judgment, no whitespace for essays. */
    private fun normalize(type: String, raw: String): String {
        val t = raw.trim()
        return when (type) {
            "single", "multiple" -> t.uppercase().filter { it in 'A'..'H' }.toSortedSet().joinToString("")
            "judgment" -> if (t == "对" || t == "是" || t == "正确" || t == "TRUE" || t == "true") "正确" else "错误"
            "essay" -> t.replace(Regex("\\s+"), "")
            else -> t.uppercase()
        }
    }

    private fun encodePath(path: String) =
        path.split("/").joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }

    private fun verifyCode() = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
}
