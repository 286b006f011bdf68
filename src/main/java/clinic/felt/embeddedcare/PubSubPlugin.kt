package clinic.felt.embeddedcare

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's channel back to the fragment: the page calls `PubSub.publish({topic, data})`, and
 * the topic and its data (a String, or a JSONObject such as `{"route": …}`) go to [pubsub].
 */
@CapacitorPlugin(name = "PubSub")
internal class PubSubPlugin(private val pubsub: PubSub) : Plugin() {
    @PluginMethod
    fun publish(call: PluginCall) {
        val topic = call.getString("topic") ?: return call.reject("A topic is required")

        pubsub.publish(topic, call.data.opt("data"))
        call.resolve()
    }
}
