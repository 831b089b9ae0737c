/*
 * Supplies the kernel client and connection parameters that the base factory builds its sessions
 * from.
 */
package com.intellij.jupyter.execution.kernel

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.execution.process.SeparateJupyterKernelClient

/** Builds sessions on kernels that run as separate processes from [kernelSpec]. */
class SeparateJupyterKernelSessionFactory(private val kernelSpec: JupyterKernelSpec) : JupyterNotebookKernelSessionFactory() {
    /**
     * Each call gives a fresh client with its own random key, session id and ZeroMQ context.
     */
    override fun createKernelClient() = SeparateJupyterKernelClient(kernelSpec)

    override fun createConnectionParameters() = JupyterConnectionParameters()
}
