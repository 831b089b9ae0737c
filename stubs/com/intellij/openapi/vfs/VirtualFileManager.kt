// Stand-in for the IDE platform. A file is known while it exists on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFileManager private constructor() {
    fun findFileByNioPath(path: Path): VirtualFile? =
        if (Files.exists(path)) VirtualFile(path.toAbsolutePath().normalize().toString()) else null

    companion object {
        private val instance = VirtualFileManager()

        fun getInstance() = instance
    }
}
