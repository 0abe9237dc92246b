// Host stand-in: runs a suspend block to its end on the calling thread.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Shows no modal progress dialog and ignores the title, unlike the platform.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runSuspending { object : CoroutineScope {}.action() }

/** The host's suspend calls here never suspend, so the result is there when startCoroutine returns. */
internal fun <T> runSuspending(block: suspend () -> T): T {
  var result: Result<T>? = null
  block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
  return result!!.getOrThrow()
}
