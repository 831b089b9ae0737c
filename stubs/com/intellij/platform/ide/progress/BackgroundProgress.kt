// Stand-in for the IDE platform. A headless host has no progress bar.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Unlike the platform, it shows no progress indicator and ignores title.
 */
suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    coroutineScope(action)
