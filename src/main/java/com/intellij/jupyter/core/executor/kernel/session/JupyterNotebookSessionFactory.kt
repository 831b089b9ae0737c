/*
 * Declares what a session factory must do for a notebook file: build a session, which may be null,
 * check and install its dependencies, and take a hook after a session is created.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project

interface JupyterNotebookSessionFactory {
    suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession?

    suspend fun checkAndInstallDependencies(project: Project, notebookVirtualFile: BackedNotebookVirtualFile)

    suspend fun afterSessionCreation(session: JupyterNotebookSession)
}
