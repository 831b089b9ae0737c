/*
 * Builds sessions through the factory with several kernel commands and checks the outcome of each:
 * a python kernel gives kernel info and leaves a child process that disposal ends; a missing
 * executable fails to start; a kernel that exits at once fails verification; cancelling a build
 * that is retrying ends in cancellation. The first test needs /usr/bin/python3 with ipykernel.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterProcessStartException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterVerifySessionException
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.util.findNotebookVirtualFileOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class SeparateJupyterKernelSessionFactoryTest {
    /**
     * A fresh temp folder per test, which is also the kernel's working directory.
     */
    private val notebook = Files.createTempDirectory("notebooks").resolve("a.ipynb").apply { writeText("{}") }
        .findNotebookVirtualFileOrNull()!!

    private suspend fun buildSession(vararg argv: String) =
        SeparateJupyterKernelSessionFactory(JupyterKernelSpec(argv.toList())).buildSession(object : Project {}, notebook)!!

    @Test
    fun `builds a verified session on the python kernel, and disposing it ends the kernel`() = runBlocking {
        val session = buildSession("/usr/bin/python3", "-m", "ipykernel_launcher", "-f", "{connection_file}")
        assertEquals("python", session.kernelInfo!!.getJSONObject("language_info").getString("name"))
        // Counts the JVM's direct children, so the kernel must be the only one.
        assertEquals(1, ProcessHandle.current().children().count())
        Disposer.dispose(session)
        // Zero right away, since dispose waits for the process to exit.
        assertEquals(0, ProcessHandle.current().children().count())
    }

    @Test
    fun `a kernel command that does not exist fails to start`() = runBlocking<Unit> {
        assertFailsWith<JupyterProcessStartException> { buildSession("/nonexistent/kernel") }
    }

    @Test
    fun `a kernel that exits at once fails verification`() = runBlocking<Unit> {
        // The process starts fine but exits before it can answer, so verification fails.
        assertFailsWith<JupyterVerifySessionException> { buildSession("/usr/bin/python3", "-c", "pass") }
    }

    @Test
    fun `cancelling the build in its last attempt cancels it`() = runBlocking<Unit> {
        val starts = Path(notebook.file.path).resolveSibling("starts")
        // Each launch appends a line to starts in the notebook's folder; launches one and two exit
        // at once, the third sleeps, so the build is cancelled while waiting on its third kernel.
        val build = async { buildSession("sh", "-c", "echo >> starts; [ $(wc -l < starts) -lt 3 ] || exec sleep 60") }
        while (!starts.exists() || starts.readLines().size < 3) delay(20)
        build.cancel()
        assertFailsWith<CancellationException> { build.await() }
    }
}
