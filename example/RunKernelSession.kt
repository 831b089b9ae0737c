/*
 * Takes a notebook path and a kernel command line from the arguments, builds a session on that
 * kernel, prints the kernel info the session holds with two-space JSON indent (or null), and then
 * disposes the session.
 */
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.kernel.SeparateJupyterKernelSessionFactory
import com.intellij.jupyter.execution.util.findNotebookVirtualFileOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Does the host's part: args[0] is a notebook, the rest the kernel's argv. */
fun main(args: Array<String>) = runBlocking {
    // The kernel argv is args.drop(1), so args[0] must name an existing `.ipynb` file, or this
    // throws IllegalStateException.
    val notebook = Path.of(args[0]).findNotebookVirtualFileOrNull() ?: error("Not a notebook: ${args[0]}")
    val session = SeparateJupyterKernelSessionFactory(JupyterKernelSpec(args.drop(1))).buildSession(object : Project {}, notebook)!!
    println(session.kernelInfo?.toString(2))
    Disposer.dispose(session)
}
