// Host stand-in: the coroutine scope type that the host hands to suspend blocks.
package kotlinx.coroutines

/**
 * Empty here, with no coroutineContext, unlike kotlinx.coroutines.
 */
interface CoroutineScope
