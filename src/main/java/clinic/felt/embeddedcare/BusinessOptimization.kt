/*
 * Wraps the shared Statsig client for user identity, feature gate checks and event logging on
 * EmbeddedCare.
 */
package clinic.felt.embeddedcare

import com.statsig.androidlocalevalsdk.Statsig
import com.statsig.androidlocalevalsdk.StatsigUser

/**
 * Replaces the client's global user with one built from userID and email; the gate checks and
 * logging below pass null instead of a user.
 */
internal fun EmbeddedCare.updateBusinessOptimizationUser(userID: String?, email: String?) {
    val user = StatsigUser(userID)
    user.setEmail(email)
    Statsig.getClient().setGlobalUser(user)
}

fun EmbeddedCare.checkFeatureGate(gate: FeatureGate): Boolean = checkFeatureGate(gate.value)

fun EmbeddedCare.checkFeatureGate(name: String): Boolean = Statsig.getClient().checkGate(null, name)

fun EmbeddedCare.logEvent(
    name: String,
    value: String? = null,
    metadata: Map<String, String>? = null,
) = Statsig.getClient().logEvent(null, name, value, metadata)
