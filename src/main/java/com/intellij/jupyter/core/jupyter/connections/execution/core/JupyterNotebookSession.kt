package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** A notebook's session on a running kernel; the kernel client is registered on it and goes with it. */
class JupyterNotebookSession(
    val project: Project,
    val file: BackedNotebookVirtualFile,
    val kernelClient: SeparateJupyterKernelClient,
    val connectionParameters: JupyterConnectionParameters,
    val kernelSpec: JupyterKernelSpec,
    val kernelId: String,
    val sessionId: String,
    val path: Path,
    val frontEndApis: List<() -> Any>,
) : Disposable {
    /**
     * Null until setKernelInfo is called; only that setter writes it.
     */
    var kernelInfo: JSONObject? = null
        private set

    fun setKernelInfo(info: JSONObject) {
        kernelInfo = info
    }

    /**
     * Empty: the kernel client is registered on the session, so Disposer disposes it before this
     * runs.
     */
    override fun dispose() {}
}

/** The content of the reply to `kernel_info_request`; no reply within [timeout] fails with a CancellationException. */
suspend fun JupyterNotebookSession.sendKernelInfoRequestAndWaitReply(timeout: Duration): Result<JSONObject> =
    runCatching { withTimeout(timeout) { request("kernel_info_request", JSONObject()) } }

/**
 * Runs `pass` silently, so the kernel neither broadcasts output nor counts an execution. Unlike
 * the kernel-info request it has no timeout; it ends with a reply or when the kernel process
 * exits.
 */
suspend fun JupyterNotebookSession.sendValidateTaskAndWaitReply(): Result<JSONObject> =
    runCatching { request("execute_request", JSONObject().put("code", "pass").put("silent", true)) }

/** The reply's content; a reply whose status isn't `ok` is an error. */
private suspend fun JupyterNotebookSession.request(msgType: String, content: JSONObject) =
    kernelClient.request(msgType, content).also { check(it.optString("status") == "ok") { "Kernel replied $it" } }
