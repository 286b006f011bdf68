/*
 * Lists message topics, each paired with its string value.
 */
package clinic.felt.embeddedcare

internal enum class Topic(val value: String) {
    Navigate("navigate"),
    Dismiss("dismiss"),
    ContentLoaded("contentLoaded"),
    LayoutUpdated("layoutUpdated"),
    Error("error");
}
