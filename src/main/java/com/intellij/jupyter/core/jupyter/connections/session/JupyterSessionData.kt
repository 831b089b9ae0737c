/*
 * Carries what starting a kernel client needs (project, notebook path and file) and what start
 * returns (kernel id, session id, path).
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import java.nio.file.Path

data class JupyterSessionData(val kernelId: String, val sessionId: String, val path: Path)

class SessionStartupOptionsImpl(val project: Project, val path: Path, val file: BackedNotebookVirtualFile)
