// Host stand-in: a progress step; the stand-in shows no progress.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.reportProgress(action: suspend () -> Unit) = action()
