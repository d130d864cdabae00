package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.foldCopies
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Channel flow that collects another [flow] as its input.
 */
internal abstract class ChannelFlowOperator<S, T>(
    capacity: Int,
    context: CoroutineContext,
    onBufferOverflow: BufferOverflow,
    @JvmField val flow: Flow<S>,
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    /**
     * Collects without a channel when no buffer is requested and the dispatcher stays the same.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        // Fast-path w/o additional context switches
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            // Copyable thread context elements have to be copied into the new context
            val newContext = if (!context.fold(false) { result, element -> result || element is CopyableThreadContextElement<*> }) {
                collectContext + context
            } else {
                foldCopies(collectContext, context, false)
            }
            // When the operator's context adds nothing to the caller's, collect directly with no
            // context switch.
            if (newContext == collectContext) {
                return flowCollect(collector)
            }
            // Same dispatcher: only the context changes, no dispatch is needed
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                // SendingCollector and NopCollector are passed through as is; any other collector
                // is wrapped with the caller's original context.
                val originalContextCollector = when (collector) {
                    is SendingCollector, is NopCollector -> collector
                    else -> UndispatchedContextCollector(collector, collectContext)
                }
                // The new context's thread context elements are passed so they are installed
                // around the undispatched collection.
                return withContextUndispatched(newContext, originalContextCollector, threadContextElements(newContext)) {
                    flowCollect(it)
                }
            }
        }
        // A buffer was requested or the dispatcher differs, so collection goes through the
        // channel-based path.
        return super.collect(collector)
    }

    /**
     * Upstream values are sent into the producer scope's channel.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override fun toString() = "$flow -> ${super.toString()}"
}
