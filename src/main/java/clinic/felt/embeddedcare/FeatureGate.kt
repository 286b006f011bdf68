package clinic.felt.embeddedcare

/**
 * Represents various feature gates that can be toggled for the application.
 *
 * @property value The unique string identifier for each feature gate.
 */
public enum class FeatureGate(public val value: String) {
    /**
     * The value string is the gate's identifier and must stay unique across entries.
     */
    GlobalRollout(value = "global_rollout")
}
