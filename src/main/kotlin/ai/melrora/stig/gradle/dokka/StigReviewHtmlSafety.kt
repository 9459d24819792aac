package ai.melrora.stig.gradle.dokka

import java.net.URI
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/** Makes page content safe to serve beside the review page's script, and the policy that page is served under. */
internal object StigReviewHtmlSafety {
    /**
     * The content of [html] without scripts, embedded frames or objects, event handler attributes and `javascript:`
     * links; sprite references (`#stig-icons-…`) point at the published sprite under [rootPath] (the images folder).
     */
    fun clean(html: String, rootPath: String): Element {
        val body = Jsoup.parseBodyFragment(html).also { it.outputSettings().prettyPrint(false) }.body()
        body.select("script, iframe, object, embed").remove()
        body.getAllElements().forEach { element ->
            element.attributes().asList()
                .filter { it.key.startsWith("on", ignoreCase = true) || isScriptUrl(it.value) }
                .forEach { element.removeAttr(it.key) }
        }
        body.select("use[href^=#stig-icons-]").forEach { it.attr("href", "${rootPath}stig-icons.svg${it.attr("href")}") }
        return body
    }

    /** Whether [value], read the way a browser reads a URL (tabs and newlines dropped, edges trimmed), has a script scheme. */
    private fun isScriptUrl(value: String): Boolean {
        val url = value.filterNot { it == '\t' || it == '\n' || it == '\r' }.trim { it <= ' ' }
        return url.startsWith("javascript:", ignoreCase = true) || url.startsWith("vbscript:", ignoreCase = true)
    }

    /** The text a review is taken on: the target's visible text with its whitespace collapsed. */
    fun targetText(target: Element): String = target.text()

    /** The Content-Security-Policy: the page's own origin, plus the review API and the issue trackers for requests. */
    fun csp(apiUrl: String, issueOrigins: Set<String>): String {
        val api = apiUrl.takeIf(String::isNotBlank)?.let { URI(it) }?.let { "${it.scheme}://${it.rawAuthority}" }
        val connect = (listOf("'self'") + listOfNotNull(api) + issueOrigins.sorted()).distinct().joinToString(" ")
        return "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' data:; connect-src $connect; object-src 'none'; base-uri 'self'"
    }
}
