package ai.melrora.stig.engine.docs

import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import org.jsoup.Jsoup

/**
 * Checks that the relative references of generated documentation resolve: the links and images of generated
 * Markdown (Markdown links and HTML `href`/`src`), and every `href`/`src` of a generated HTML site. URLs with
 * a scheme, protocol-relative URLs and pure fragments are not checked.
 */
object GeneratedDocsLinkValidator {
    /** What one validation checked and the references that do not resolve (`file: reference`). */
    data class Result(val checkedFiles: Int, val checkedReferences: Int, val unresolved: List<String>) {
        val isValid: Boolean get() = unresolved.isEmpty()

        fun failureMessage(header: String): String =
            (listOf(header) + unresolved.take(MAX_REPORTED).map { "  $it" } +
                listOfNotNull("  … and ${unresolved.size - MAX_REPORTED} more".takeIf { unresolved.size > MAX_REPORTED }))
                .joinToString("\n")
    }

    private const val MAX_REPORTED = 50
    private const val DOKKA_ASSETS = "dokka/assets/"
    private val markdownLink = Regex("""!?\[[^\]]*]\(\s*<?([^)\s>]+)>?(?:\s+"[^"]*")?\s*\)""")
    private val htmlReference = Regex("""\b(?:href|src)\s*=\s*"([^"]*)"""")

    /**
     * Each reference of the [generatedMarkdown] files resolves against the file's folder or one of the
     * [searchRoots]. A reference into Dokka's `images/` folder, where Dokka puts the custom assets, resolves when
     * a search root or the bundled Dokka assets hold a file of that name.
     */
    fun validateGeneratedMarkdown(generatedMarkdown: List<Path>, searchRoots: List<Path>): Result {
        var checked = 0
        val unresolved = mutableListOf<String>()
        generatedMarkdown.forEach { file ->
            val text = Files.readString(file)
            val references = markdownLink.findAll(text).map { it.groupValues[1] } + htmlReference.findAll(text).map { it.groupValues[1] }
            references.mapNotNull(::localPath).distinct().forEach { reference ->
                checked++
                val candidates = listOf(file.parent.resolve(reference)) + searchRoots.map { it.resolve(reference) }
                val inImages = reference.substringAfterLast("images/", "").takeIf { "images/" in reference }
                val resolved = candidates.any { Files.exists(it.normalize()) } ||
                    (inImages != null && (searchRoots.any { Files.exists(it.resolve(inImages)) } || bundledAsset(inImages)))
                if (!resolved) unresolved += "$file: $reference"
            }
        }
        return Result(generatedMarkdown.size, checked, unresolved)
    }

    /**
     * Every `href` and `src` of every HTML page under [siteRoot] names a file of the site. A module's navigation
     * fragment, which Dokka leaves beside the aggregate's merged navigation, is no page.
     */
    fun validateHtmlSite(siteRoot: Path): Result {
        if (!Files.isDirectory(siteRoot)) return Result(0, 0, listOf("$siteRoot: no generated HTML site"))
        val pages = Files.walk(siteRoot).use { paths -> paths.filter { it.toString().endsWith(".html") && Files.isRegularFile(it) }.toList() }
        var checked = 0
        val unresolved = mutableListOf<String>()
        pages.forEach { page ->
            val document = Jsoup.parse(page.toFile(), "UTF-8")
            if (document.select("dokka-template-command").any { "AddToNavigationCommand" in it.attr("data") }) return@forEach
            document.select("[href], [src]").flatMap { listOf(it.attr("href"), it.attr("src")) }
                .mapNotNull(::localPath).distinct().forEach { reference ->
                    checked++
                    if (!Files.exists(page.parent.resolve(reference).normalize())) unresolved += "${siteRoot.relativize(page)}: $reference"
                }
        }
        return Result(pages.size, checked, unresolved)
    }

    /** The file part of a relative reference, decoded; null for what is not checked. */
    private fun localPath(raw: String): String? {
        val reference = raw.trim()
        if (reference.isEmpty() || reference.startsWith("#") || reference.startsWith("//")) return null
        if (runCatching { URI(reference.replace(" ", "%20")).scheme }.getOrNull() != null) return null
        if (Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(reference)) return null
        val path = reference.substringBefore('#').substringBefore('?')
        if (path.isEmpty()) return null
        return runCatching { URLDecoder.decode(path.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(path)
    }

    private fun bundledAsset(name: String): Boolean =
        GeneratedDocsLinkValidator::class.java.classLoader.getResource(DOKKA_ASSETS + name) != null
}
