/*
 * Maps each topic string to its listeners, keyed by a reference number taken from a shared counter
 * that only increases. publish does not call listeners directly: it launches each one on the main
 * dispatcher in EmbeddedCare.shared.scope, so they run after publish returns.
 */
package clinic.felt.embeddedcare

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PubSub {
    private var subscriptions = ConcurrentHashMap<String, MutableMap<Int, (Any?) -> Unit>>()
    private var subscriptionRef = AtomicInteger(0)

    fun publish(topic: String, data: Any?) {
        subscriptions[topic]?.forEach { (_, listener) ->
            EmbeddedCare.shared.also {
                it.scope.launch(Dispatchers.Main) {
                    listener.invoke(data)
                }
            }
        }
    }

    fun subscribe(topic: Topic, callback: (Any?) -> Unit): Int {
        val ref = subscriptionRef.incrementAndGet()
        // The first subscription to a topic creates that topic's listener map.
        subscriptions[topic.value]?.set(ref, callback) ?: run { subscriptions[topic.value] = mutableMapOf(ref to callback) }

        return ref
    }

    /**
     * Topics are passed here as raw strings, which must equal Topic.value.
     */
    fun unsubscribe(topic: String, subscriptionRef: Int) {
        subscriptions[topic]?.remove(subscriptionRef)
    }

    fun unsubscribeAll() {
        subscriptions.clear()
    }
}
