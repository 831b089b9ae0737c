// Stand-in for the IDE platform.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    /** Disposes what was registered on [disposable], then [disposable] itself. */
    fun dispose(disposable: Disposable) {
        synchronized(this) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
        disposable.dispose()
    }
}
