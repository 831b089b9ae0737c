/*
 * Writes a connection file with free local ports and a random signing key, starts the kernel
 * command with that file in its argv, and connects a DEALER socket to the kernel's shell port.
 * request then signs and sends one message and polls that socket until the reply to it arrives.
 * start must run before request, since the socket is only set there, and dispose stops the process
 * and closes the context.
 */
package com.intellij.jupyter.execution.process

import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.Disposable
import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.net.ServerSocket
import java.time.Instant
import java.util.HexFormat
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.zeromq.SocketType
import org.zeromq.ZContext
import org.zeromq.ZMQ
import org.zeromq.ZMsg

/** Runs the kernel of [kernelSpec] as a separate process and speaks to it on its shell channel. */
class SeparateJupyterKernelClient(val kernelSpec: JupyterKernelSpec) : Disposable {
    private val context = ZContext()
    /**
     * Secret written into the connection file; every message sent is signed with it, and each
     * client has its own.
     */
    private val key = UUID.randomUUID().toString()
    private val sessionId = UUID.randomUUID().toString()
    private var process: Process? = null
    private lateinit var shell: ZMQ.Socket

    fun start(options: SessionStartupOptionsImpl): JupyterSessionData {
        val connection = JSONObject(mapOf("transport" to "tcp", "ip" to "127.0.0.1", "key" to key, "signature_scheme" to "hmac-sha256"))
        for (channel in listOf("shell", "iopub", "stdin", "control", "hb")) {
            // Port 0 asks the OS for a free port, released at once so the kernel can bind it.
            connection.put("${channel}_port", ServerSocket(0).use { it.localPort })
        }
        val connectionFile = File.createTempFile("kernel-", ".json").apply { deleteOnExit() }
        connectionFile.writeText(connection.toString())
        // Every `{connection_file}` in argv becomes the temp file's path; the kernel runs in the
        // notebook's folder with its output discarded.
        process = ProcessBuilder(kernelSpec.argv.map { it.replace("{connection_file}", connectionFile.path) })
            .directory(options.path.parent.toFile())
            .redirectOutput(Redirect.DISCARD)
            .redirectError(Redirect.DISCARD)
            .start()
        shell = context.createSocket(SocketType.DEALER)
        shell.connect("tcp://127.0.0.1:${connection.getInt("shell_port")}")
        // The kernel id is made up here, not reported by the kernel.
        return JupyterSessionData(UUID.randomUUID().toString(), sessionId, options.path)
    }

    /** Sends a request signed as the Jupyter messaging protocol says, and waits for its reply's content. */
    suspend fun request(msgType: String, content: JSONObject): JSONObject {
        val msgId = UUID.randomUUID().toString()
        val header = JSONObject(mapOf("msg_id" to msgId, "session" to sessionId, "username" to "", "date" to Instant.now().toString(),
                                      "msg_type" to msgType, "version" to "5.3"))
        // Header, parent header, metadata and content in that order; a request has no parent and
        // no metadata.
        val parts = listOf(header.toString(), "{}", "{}", content.toString())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        parts.forEach { mac.update(it.toByteArray()) }
        // After the delimiter come the hex HMAC-SHA256 of the four parts, then the parts.
        ZMsg().apply { add("<IDS|MSG>"); add(HexFormat.of().formatHex(mac.doFinal())); parts.forEach(::add) }.send(shell)
        while (true) {
            // Non-blocking receive: null when nothing is waiting, so the loop can notice a dead
            // kernel and suspend rather than block.
            val frames = ZMsg.recvMsg(shell, false)?.map { it.getString(ZMQ.CHARSET) }
            if (frames == null) {
                check(process?.isAlive == true) { "Kernel process has exited" }
                // Suspending here lets cancellation or a caller's withTimeout end the wait.
                delay(20)
                continue
            }
            val at = frames.indexOf("<IDS|MSG>")
            // Frame at+3 is the reply's parent header and at+5 its content; replies to other
            // msg_ids are dropped.
            if (JSONObject(frames[at + 3]).optString("msg_id") == msgId) return JSONObject(frames[at + 5])
        }
    }

    override fun dispose() {
        process?.destroy()
        // Waits for exit, so the process is gone when dispose returns.
        process?.waitFor()
        context.close()
    }
}
