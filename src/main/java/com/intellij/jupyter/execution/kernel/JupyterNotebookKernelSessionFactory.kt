/*
 * Starts a Jupyter kernel session for a notebook file under a background progress indicator,
 * making up to three attempts to start it and verify it. Subclasses supply the kernel client and
 * the connection parameters, and each attempt gets a fresh pair. An attempt starts the kernel,
 * wraps it in a session that owns the client, and then verifies it with a kernel-info request
 * followed by a validation execute request. A failed start disposes the client, and a failed
 * verification disposes the whole session. After the third failure, the last error is thrown,
 * wrapped as a start or verification exception.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.session.JupyterNotebookSessionFactory
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterProcessStartException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterVerifySessionException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendKernelInfoRequestAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.execution.core.sendValidateTaskAndWaitReply
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.helper.getAllJupyterEditors
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Base for factories whose sessions run on a SeparateJupyterKernelClient. Subclasses only decide
 * which client and which connection parameters to use, and both are requested again on every
 * attempt.
 */
abstract class JupyterNotebookKernelSessionFactory : JupyterNotebookSessionFactory {
    /**
     * Either returns a verified session or throws once the last attempt fails, so this path never
     * produces null.
     */
    override suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession? {
        return withBackgroundProgress(project, JupyterBundle.message("kernel.start.progress.title")) {
            createSessionWithSeveralTries(file, project)
        }
    }

    /**
     * Both hooks do nothing here, so no dependency installation or post-creation work happens
     * unless a subclass overrides them.
     */
    override suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {}

    override suspend fun afterSessionCreation(session: JupyterNotebookSession) {}

    protected abstract fun createKernelClient(): SeparateJupyterKernelClient

    protected abstract fun createConnectionParameters(): JupyterConnectionParameters

    private suspend fun createSessionWithSeveralTries(file: BackedNotebookVirtualFile, project: Project): JupyterNotebookSession {
        val log = Logger.getInstance(JupyterNotebookKernelSessionFactory::class.java)
        var lastException: Throwable? = null
        val verificationAttemptsCount = 3

        for (i in 0 until verificationAttemptsCount) {
            log.debug("Trying to create session for file ${file.file.path} with attempt ${i + 1}/$verificationAttemptsCount.")

            if (i > 0) {
                // Backoff grows with the attempt index: attempt 2 waits 1000 ms and attempt 3
                // waits 2000 ms. After a verification failure this adds to the 2000 ms cleanup
                // pause, so attempt 2 then starts about 3 s later.
                val delayMs = 1000L * i
                log.debug("Waiting ${delayMs}ms before retry attempt ${i + 1}, file = ${file.file.path}")
                delay(delayMs)
            }

            val session = try {
                tryToCreateSession(project, file)
            } catch (e: Throwable) {
                // Throws if the coroutine itself was cancelled, so a user cancel ends the loop
                // instead of being logged and retried as a failed start.
                currentCoroutineContext().ensureActive()
                lastException = JupyterProcessStartException(e)
                log.warn("Cannot create session for file ${file.file.path} with attempt ${i + 1}/$verificationAttemptsCount.", e)
                continue
            }

            // Index 0 gives 10 s and index 1 gives 20 s. Index 2 is past the list and falls back
            // to 30 s, so each retry waits longer for the kernel-info reply.
            val currentTimeout = KERNEL_VERIFICATION_TIMEOUTS.getOrElse(i) { KERNEL_VERIFICATION_ATTEMPT_TIMEOUT }
            log.debug("Verifying session for file ${file.file.path} with attempt ${i + 1}/$verificationAttemptsCount, timeout = $currentTimeout.")

            try {
                verifySession(session, currentTimeout)
                log.debug("Session created and verified successfully for file ${file.file.path}")
                return session
            } catch (e: Throwable) {
                lastException = JupyterVerifySessionException(e)
                log.warn("Cannot verify created session for file ${file.file.path} with attempt ${i + 1}/$verificationAttemptsCount.", e)

                // Dispose the failed session before retrying
                log.debug("Disposing failed session, file = ${file.file.path}")
                // Disposing the session also disposes its kernel client, because
                // tryToCreateSession registered the client under the session.
                Disposer.dispose(session)
                // This check comes after disposal, so the failed session is cleaned up even when
                // cancellation is what stopped the loop.
                currentCoroutineContext().ensureActive()

                // Give the kernel a bit of time to clean up before next retry
                if (i < verificationAttemptsCount - 1) {
                    log.debug("Waiting for kernel cleanup before next retry, file = ${file.file.path}")
                    delay(2000L)
                }
            }
        }
        // Only reached after every attempt fell into one of the two catch blocks, and each of them
        // sets lastException, so it is non-null here.
        throw lastException!!
    }

    private suspend fun tryToCreateSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession {
        // Parameters and client are created fresh on every call, so a retry never reuses a client
        // that a previous failure disposed.
        val connectionParameters = createConnectionParameters()
        val kernelClient = createKernelClient()
        val kernelSpec = kernelClient.kernelSpec

        try {
            val optionsImpl = SessionStartupOptionsImpl(project, Paths.get(file.file.path), file)
            val log = Logger.getInstance(JupyterNotebookKernelSessionFactory::class.java)
            log.debug("Starting Kernel. File = $file")

            val sessionData = kernelClient.start(optionsImpl)
            log.debug("Kernel is started. File = $file, data = $sessionData")

            val session = createSession(project, kernelClient, sessionData, file, connectionParameters, kernelSpec)
            // From here the session owns the client, and disposing the session disposes the
            // kernel.
            Disposer.register(session, kernelClient)
            return session
        } catch (e: Throwable) {
            val log = Logger.getInstance(JupyterNotebookKernelSessionFactory::class.java)
            log.warn("Exception during kernel starting. File = $file")
            // The client is not yet owned by any session, so it must be disposed here. Rethrowing
            // lets the retry loop count this as a failed start.
            Disposer.dispose(kernelClient)
            throw e
        }
    }

    /**
     * Runs two checks in order and throws on the first failure: a kernel-info request bounded by
     * the given timeout, then a validation execute request. Returning normally means the session
     * passed both.
     */
    private suspend fun verifySession(session: JupyterNotebookSession, timeout: Duration = KERNEL_VERIFICATION_ATTEMPT_TIMEOUT) {
        val log = Logger.getInstance(JupyterNotebookKernelSessionFactory::class.java)

        log.debug("Verifying by send kernel info request with timeout = $timeout")
        val resultKernel = session.sendKernelInfoRequestAndWaitReply(timeout)
        // A cancellation during verification is rethrown as IllegalStateException, so a timeout
        // counts as a failed attempt; the caller rethrows a cancellation of the coroutine itself.
        resultKernel.onFailure { e ->
            if (e is CancellationException) {
                throw IllegalStateException("Kernel verification timed out or was cancelled", e)
            } else {
                throw e
            }
        }
        // Runs only when the request succeeded, because every failure path above has already
        // thrown.
        resultKernel.onSuccess { session.setKernelInfo(it) }

        log.debug("Verifying by send simple execute request")
        // No timeout is passed here, so the per-attempt timeout bounds only the kernel-info
        // request.
        val resultExecute = session.sendValidateTaskAndWaitReply()
        resultExecute.onFailure { e ->
            if (e is CancellationException) {
                throw IllegalStateException("Kernel validation timed out or was cancelled", e)
            } else {
                throw e
            }
        }
    }

    private fun createSession(
            project: Project,
            kernelClient: SeparateJupyterKernelClient,
            data: JupyterSessionData,
            file: BackedNotebookVirtualFile,
            connectionParameters: JupyterConnectionParameters,
            kernelSpec: JupyterKernelSpec
    ): JupyterNotebookSession {
        // May return null when the file has no open Jupyter editors; orEmpty then turns the result
        // into an empty list.
        val allEditors = getAllJupyterEditors(file.originFile)

        // Each entry is a lambda, so the front-end API is looked up only when the session invokes
        // it, not at creation time.
        val frontEndApis = allEditors?.map { editor ->
            { JupyterWebOutputApi.get(editor).getFrontEndApi() }
        }.orEmpty()

        return JupyterNotebookSession(project, file, kernelClient, connectionParameters, kernelSpec,
                                      data.kernelId, data.sessionId, data.path, frontEndApis)
    }
}

/**
 * Indexed by attempt number; attempts beyond the list's two entries use the fallback timeout
 * below.
 */
private val KERNEL_VERIFICATION_TIMEOUTS = listOf(10.seconds, 20.seconds)

private val KERNEL_VERIFICATION_ATTEMPT_TIMEOUT = 30.seconds
