/*
 * Resolves a filesystem path to its notebook virtual file through the IDE's virtual file system.
 */
package com.intellij.jupyter.execution.util

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Path

fun Path.findNotebookVirtualFileOrNull(): BackedNotebookVirtualFile? {
  // Returns null right away when no virtual file is found for this path.
  val file = VirtualFileManager.getInstance().findFileByNioPath(this) ?: return null
  return BackedNotebookVirtualFile.takeBackend(file)
}
