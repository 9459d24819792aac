package ai.melrora.stig.gradle.settings

/** Which source links the pages show: to view a file, to edit it, and to open it in IntelliJ IDEA. */
data class SourceLinksConfig(
    val view: Boolean = true,
    val edit: Boolean = false,
    val idea: Boolean = true,
)

/** `sourceLinks { }` of `generateHtml`. */
open class SourceLinksDsl {
    var view: Boolean = true
    var edit: Boolean = false
    var idea: Boolean = true

    internal fun toConfig(): SourceLinksConfig = SourceLinksConfig(view, edit, idea)
}

/** The local preview server of the HTML pages (the JDK's `jwebserver`): whether it runs, and where it listens. */
data class JWebServerConfig(
    val enabled: Boolean = true,
    val bindAddress: String = "127.0.0.1",
    val port: Int = 8000,
)

/** `jwebserver { }` of `generateHtml`. */
open class JWebServerDsl {
    var enabled: Boolean = true
    var bindAddress: String = "127.0.0.1"
    var port: Int = 8000

    internal fun toConfig(): JWebServerConfig = JWebServerConfig(enabled, bindAddress.trim(), port)
}
