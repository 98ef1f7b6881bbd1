/*
 * Checks how CloudIndex.callMap unwraps replies and turns failures into errors, using a server
 * that returns one fixed body, and runs the database helpers against the in-memory cloud server.
 * It is a plain JUnit test with no Robolectric runner or harness.
 */
package com.lanrinor.safety.cloud

import com.lanrinor.safety.FixedReplyServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.cloud.CloudStandIn

class CloudIndexTest {

    private fun reply(status: Int, body: String) = FixedReplyServer(status, body).use { server ->
        System.setProperty("safety.cloudUrl", server.url)
        runBlocking { CloudIndex.callMap("any") }
    }

    @Test
    fun callMapUnwrapsTheReply() {
        // A result object with code 0 supplies data ahead of the outer data (a is 1.0, not 2), and
        // a result that is not an object is ignored. A reply without data becomes the data itself.
        // errCode without code still counts as success, and numbers come back as Double.
        assertEquals(mapOf("a" to 1.0), reply(200, """{"result":{"code":0,"data":{"a":1}},"data":{"a":2}}""").data)
        assertEquals(mapOf("b" to "x"), reply(200, """{"data":{"b":"x"}}""").data)
        assertEquals(mapOf("c" to true), reply(200, """{"result":[1],"code":0,"data":{"c":true}}""").data)
        assertEquals(mapOf("code" to 0.0, "message" to "ok", "v" to 2.0), reply(200, """{"code":0,"message":"ok","v":2}""").data)
        val errCodeAlone = reply(200, """{"errCode":5,"errMsg":"warn","v":1}""")
        assertTrue(errCodeAlone.success)
        assertEquals(5.0, errCodeAlone.data!!["errCode"])
    }

    @Test
    fun callMapTurnsFailuresIntoErrors() {
        // Failures carry the reply's message, else 请求失败 with the code, else the HTTP status and
        // body; an unparsable body fails with null data.
        assertEquals("boom", reply(200, """{"code":7,"message":"boom"}""").error)
        assertEquals("请求失败(3)", reply(200, """{"result":{"code":3}}""").error)
        assertEquals("HTTP 500: oops", reply(500, "oops").error)
        val unparsable = reply(200, "not json")
        assertFalse(unparsable.success)
        assertEquals(null, unparsable.data)
    }

    @Test
    fun databaseCallsAgainstTheCloud() = CloudStandIn().use { cloud ->
        System.setProperty("safety.cloudUrl", cloud.functionUrl)
        runBlocking {
            assertEquals(true, CloudIndex.ping().data!!["pong"])
            val id = CloudIndex.dbAdd("JSManage_hazards", mapOf("title" to "漏电", "level" to 2)).data!!["_id"].toString()
            assertTrue(CloudIndex.dbUpdate("JSManage_hazards", id, mapOf("title" to "已整改")).success)
            // An unknown docId makes the server answer code 1, so the update fails; where compares
            // numbers by value, so level 2 finds only the added record.
            assertFalse(CloudIndex.dbUpdate("JSManage_hazards", "missing", mapOf("title" to "x")).success)
            val doc = CloudIndex.callMap("dbGetDoc", mapOf("collection" to "JSManage_hazards", "docId" to id))
            assertEquals("已整改", (doc.data!!["record"] as Map<*, *>)["title"])
            assertEquals(listOf(id), CloudIndex.dbGet("JSManage_hazards", mapOf("level" to 2)).data!!.records!!.map { it["_id"] })
            assertEquals(emptyList<Any>(), CloudIndex.dbGet("JSManage_hazards", mapOf("level" to 3)).data!!.records)
        }
    }
}
