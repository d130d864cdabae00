/*
 * Implements Flow with one class whose classId selects how block is collected. 0 runs a builder
 * lambda against a SafeCollector, and 1 combines an array of flows and emits each combined row as
 * a List. 2 emits a List's elements, and any other id emits an Array's elements. block is cast
 * unchecked at collect time, so it must match classId.
 */
package kotlinx.coroutines.flow

import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.flow.internal.combineInternal
import kotlin.coroutines.coroutineContext

class SafeFlow(@JvmField val classId: Int, @JvmField val block: Any?) : Flow<Any?> {

    constructor(block: suspend FlowCollector<Any?>.() -> Unit) : this(0, block)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (classId) {
            // flow builder block
            0 -> {
                val safeCollector = SafeCollector<Any?>(collector, coroutineContext)
                try {
                    (block as suspend FlowCollector<Any?>.() -> Unit).invoke( safeCollector)
                } finally {
                    // This runs in finally so the release happens even when the block throws.
                    safeCollector.releaseIntercepted()
                }
            }
            // combination of several flows
            1 -> {
                val flows = block as Array<Flow<Any?>>
                collector.combineInternal(flows, { arrayOfNulls<Any?>(flows.size) }) { emit(it.toList()) }
            }
            // elements of a list
            2 -> {
                (block as List<Any?>).forEach { collector.emit(it) }
            }
            // elements of an array
            else -> {
                (block as Array<Any?>).forEach { collector.emit(it) }
            }
        }
    }
}
