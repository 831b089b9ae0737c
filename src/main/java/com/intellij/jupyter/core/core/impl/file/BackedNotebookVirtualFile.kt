package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

/** A notebook's file; for a notebook opened from disk, [file] and [originFile] are both that file. */
class BackedNotebookVirtualFile(val file: VirtualFile, val originFile: VirtualFile) {
    /**
     * Only the name is checked, case-sensitively: `A.IPYNB` gives null, and the content is never
     * read.
     */
    companion object {
        /** Null when [file] is not an `.ipynb` notebook. */
        fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile? =
            if (file.name.endsWith(".ipynb")) BackedNotebookVirtualFile(file, file) else null
    }
}
