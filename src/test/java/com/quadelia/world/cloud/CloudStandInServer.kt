package com.quadelia.world.cloud

import com.quadelia.world.BuildConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The cloud stand-in (stubs/cloud/CloudStandIn.java) for tests: started once per test JVM at the
 * build's BuildConfig.NATIVE_CLOUD_BASE_URL, or used as it is when one already listens there
 * (started from this checkout, so it shares target/cloud-standin's trust store, which the
 * surefire argLine names). Also drives the stand-in's loopback admin entry.
 */
object CloudStandInServer {
    val baseUrl: String = BuildConfig.NATIVE_CLOUD_BASE_URL

    private val started: Unit by lazy {
        val port = URI(baseUrl).port
        if (!listening(port)) {
            val java = "${System.getProperty("java.home")}/bin/java"
            val process = ProcessBuilder(java, "stubs/cloud/CloudStandIn.java", "--port", "$port", "--dir", "target/cloud-standin")
                .redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val output = process.inputStream.bufferedReader()
            val first = output.readLine()
            check(first?.startsWith("cloud stand-in listening") == true) { "cloud stand-in did not start: $first" }
            thread(isDaemon = true) { output.forEachLine { } }
        }
    }

    fun start(): String {
        started
        return baseUrl
    }

    /** A fresh single-use pairing code for a seeded account. */
    fun pairingCode(accountId: Long): String =
        admin("/admin/pairing-code", """{"accountId":$accountId}""").getValue("code").jsonPrimitive.content

    /** Publishes an uploaded video, with evidence when given (a JSON object). */
    fun approve(videoId: String, evidence: String? = null) {
        admin("/admin/approve/$videoId", evidence?.let { """{"evidence":$it}""" } ?: "{}")
    }

    /** Adds records the app can't create (same shape as stubs/cloud/seed.json). */
    fun seed(json: String) {
        admin("/admin/seed", json)
    }

    private fun admin(path: String, body: String) = start().let {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        val reply = connection.inputStream.use { it.readBytes().decodeToString() }
        Json.parseToJsonElement(reply).jsonObject.getValue("data").jsonObject
    }

    private fun listening(port: Int) = runCatching {
        Socket().use { it.connect(InetSocketAddress("localhost", port), 500) }
    }.isSuccess
}
