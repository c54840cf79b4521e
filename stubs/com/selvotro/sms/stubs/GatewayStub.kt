// STAND-IN: the gateway server is not rebuilt here. This is a plain in-memory stand-in for it,
// served on a loopback port by okhttp3's MockWebServer, for the tests and the start (README).
package com.selvotro.sms.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Keeps devices, received SMS and status reports in memory. Only API keys in [apiKeys] are
 * accepted (401 otherwise); a device answers only to the key it was last registered with.
 */
class GatewayStub : Dispatcher() {
    class Device(val id: String, @Volatile var apiKey: String, @Volatile var enabled: Boolean)

    val apiKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val devices = ConcurrentHashMap<String, Device>()
    val received: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    val statuses: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    /** The device config served to every device; set by the caller. */
    @Volatile var config = JsonObject()

    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on a loopback port and gives the API base URL. */
    fun start(): String {
        server.start(InetAddress.getLoopbackAddress(), 0)
        return server.url("/api/v1/").toString()
    }

    fun reset() {
        apiKeys.clear(); devices.clear(); received.clear(); statuses.clear(); requests.clear()
        config = JsonObject()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        val key = request.getHeader("x-api-key")
        if (key == null || key !in apiKeys) return answer(401, error("invalid API key"))
        val path = request.requestUrl?.encodedPath?.removePrefix("/api/v1/") ?: ""
        val parts = path.split("/")
        if (request.method == "GET" && path == "billing/current-subscription") {
            return answer(200, JsonObject().apply { addProperty("planName", "Free"); addProperty("free", true) })
        }
        if (parts.size < 2 || parts[0] != "gateway" || parts[1] != "devices") return answer(404, error("not found"))
        if (parts.size == 2 && request.method == "POST") return register(key, body(request))
        val device = parts.getOrNull(2)?.let { devices[it] } ?: return answer(404, error("device not found"))
        if (device.apiKey != key) return answer(401, error("key does not own this device"))
        return when {
            parts.size == 3 && request.method == "PATCH" -> {
                body(request).get("enabled")?.let { device.enabled = it.asBoolean }
                answer(200, deviceJson(device))
            }
            parts.size == 4 && parts[3] == "config" && request.method == "GET" -> answer(200, config)
            parts.size == 4 && parts[3] == "received-sms" && request.method == "POST" ->
                record(received, device, body(request))
            parts.size == 4 && parts[3] == "sms-status" && request.method == "POST" ->
                record(statuses, device, body(request))
            else -> answer(404, error("not found"))
        }
    }

    // A body naming a device id reconnects that device under the key; one without makes a new device.
    private fun register(key: String, body: JsonObject): MockResponse {
        val id = body.get("deviceId")?.takeIf { !it.isJsonNull }?.asString
        val device = if (id == null) {
            Device(newId(), key, true).also { devices[it.id] = it }
        } else {
            devices[id]?.also { it.apiKey = key } ?: return answer(404, error("device not found"))
        }
        return answer(200, deviceJson(device))
    }

    private fun record(into: MutableList<JsonObject>, device: Device, body: JsonObject): MockResponse {
        into.add(body.deepCopy().apply { addProperty("deviceId", device.id) })
        return answer(201, JsonObject().apply { addProperty("success", true) })
    }

    private fun newId(): String = (1..24).map { "0123456789abcdef"[(0..15).random()] }.joinToString("")

    private fun deviceJson(device: Device) = JsonObject().apply {
        addProperty("id", device.id)
        addProperty("enabled", device.enabled)
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrDefault(JsonObject())

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun answer(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        /**
         * One stand-in per test sandbox, started on first use; it points the app at itself through
         * the "gateway.api.url" property, so touch it before the app's first request.
         */
        val shared: GatewayStub by lazy {
            GatewayStub().also { System.setProperty("gateway.api.url", it.start()) }
        }
    }
}
