// Stand-in for the IDE platform. A headless host opens no editor windows.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

object FileEditorManager {
    /**
     * Always empty here; the platform returns the editors open on file.
     */
    fun getAllEditors(file: VirtualFile): Array<FileEditor> = emptyArray()
}
