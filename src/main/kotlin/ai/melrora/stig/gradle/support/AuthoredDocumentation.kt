/*
 * Assigns authored Markdown files to the modules whose directories contain them, reads the Module
 * and Package headers those files declare, and turns relative link destinations into checked
 * targets. Instance methods share the canonical module directories, and `resolve` builds on
 * `owner` and `pages`. The companion holds the text helpers: `destinations` locates link ranges
 * with the GFM parser, `relocate` rewrites those ranges relative to an output file, and
 * `referencedFiles` walks links breadth-first from the starting files.
 */
package ai.melrora.stig.gradle.support

import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/**
 * Authored Markdown documentation of the configured modules. Resolves local links
 * to a file and, for Markdown targets, to the single Module or Package page they declare.
 */
class AuthoredDocumentation(
    files: Collection<File>,
    moduleDirectories: Map<String, String>,
) {

    data class Page(val module: String, val kind: String, val name: String)

    data class Target(val file: File, val fragment: String, val page: Page?)

    /**
     * Canonical directories let `owner` compare resolved paths, so `..` segments and relative
     * forms cannot cause a mismatch.
     */
    private val directories = moduleDirectories.mapValues { (_, value) -> File(value).canonicalFile }
    /**
     * Caches PNG asset paths per canonical file, so each image's bytes are hashed at most once per
     * instance.
     */
    private val pngPaths = mutableMapOf<File, String>()
    /**
     * Keeps only `.md` files, in canonical form, so the same file reached by two spellings appears
     * once.
     */
    val documents = files
        .filter { it.extension.equals("md", ignoreCase = true) }
        .map { it.canonicalFile }
        .toSet()

    /**
     * The deepest matching directory wins: with ":" at /repo and ":app" at /repo/app,
     * /repo/app/README.md belongs to ":app". `Path.startsWith` compares whole path elements, so
     * /repo/application does not match /repo/app.
     */
    fun owner(file: File): String = directories.entries
        .filter { file.canonicalFile.toPath().startsWith(it.value.toPath()) }
        .maxByOrNull { it.value.path.length }
        ?.key ?: error("Documentation file is outside the configured modules: $file")

    /**
     * Each header line gives one Page: the kind is Module or Package, and the trimmed name has
     * "[root]" mapped to an empty name. Throws through `owner` if the file lies outside every
     * module.
     */
    fun pages(file: File): List<Page> = header.findAll(file.readText())
        .map {
            Page(
                owner(file),
                it.groupValues[1],
                it.groupValues[2].trim().let { name -> if (name == "[root]") "" else name },
            )
        }
        .distinct()
        .toList()

    /**
     * Returns null for text that is not a local link. Throws if the target is missing, resolves to
     * several pages, or is a directory or Markdown file that declares no page.
     */
    fun resolve(source: File, href: String, image: Boolean = false): Target? {
        if (href.startsWith("//") || scheme.containsMatchIn(href)) return null
        // Outside images, a bare word such as "foo" counts as a link only if it ends in `.md` or
        // names an existing sibling file; otherwise it yields null.
        if (
            !image &&
            !href.startsWith("#") &&
            !href.contains('/') &&
            !href.substringBefore('#').endsWith(".md", ignoreCase = true) &&
            !File(source.parentFile, decode(href.substringBefore('#'))).exists()
        ) {
            return null
        }

        // The query is dropped from the path, while the fragment is kept for the Target.
        val pathPart = href.substringBefore('#').substringBefore('?')
        val fragment = href.substringAfter('#', "")
        val target = when {
            // A fragment-only link such as "#usage" resolves to the source file itself.
            pathPart.isEmpty() -> source.canonicalFile
            else -> File(source.parentFile, decode(pathPart)).canonicalFile
        }

        require(target.exists()) {
            "Missing documentation target '$href' in $source"
        }

        // Only the directory's direct Markdown children are considered, without recursion.
        val markdownTargets = if (target.isDirectory) {
            target.listFiles().orEmpty().filter { it.extension.equals("md", ignoreCase = true) }
        } else {
            listOf(target).filter { it.extension.equals("md", ignoreCase = true) }
        }
        val pageTargets = markdownTargets.flatMap { pages(it) }.distinct()
        require(pageTargets.size <= 1) {
            "Ambiguous documentation target '$href' in $source: $pageTargets. " +
                "Link to a specific Markdown file."
        }
        require(!target.isDirectory || pageTargets.isNotEmpty()) {
            "Directory '$href' in $source has no # Module or # Package documentation."
        }
        require(!target.extension.equals("md", true) || pageTargets.isNotEmpty()) {
            "Markdown target '$href' in $source needs a # Module or # Package header."
        }

        // Non-Markdown targets such as images have a null page.
        return Target(target, fragment, pageTargets.singleOrNull())
    }

    /**
     * `owner` runs first, so any asset outside the modules throws, PNGs included.
     */
    fun assetPath(file: File): String {
        val module = owner(file)
        if (file.extension.equals("png", true)) {
            // PNGs share one content-addressed path regardless of their module.
            return pngPaths.getOrPut(file.canonicalFile) {
                pngAssetPath(file.readBytes())
            }
        }
        val relative = file.canonicalFile.relativeTo(directories.getValue(module))
            .invariantSeparatorsPath
        // ":app:core" becomes "app/core", and the root module ":" becomes "_root"; "img/a.svg"
        // under it gives "images/authored/_root/img/a.svg".
        val prefix = module.trim(':').replace(':', '/').ifEmpty { "_root" }
        return "images/authored/$prefix/$relative"
    }

    companion object {
        /**
         * Matches only at the start of a line: "# Module" or "# Package", whitespace, then the
         * rest of the line as the name.
         */
        val header = Regex("""(?m)^# (Module|Package)\s+([^\r\n]+)$""")
        val generatedSection = Regex("""(?m)^<!-- STIG: .+ start -->""")
        /**
         * A URI scheme is a letter followed by letters, digits, '+', '.' or '-', then a colon, as
         * in "https:" or "mailto:".
         */
        private val scheme = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""")

        fun pngAssetPath(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            return "images/authored/_shared/$digest.png"
        }

        // A literal '+' stays a '+' instead of being decoded as a space.
        private fun decode(value: String): String = URLDecoder.decode(
            value.replace("+", "%2B"), StandardCharsets.UTF_8,
        )

        /**
         * The URI constructor percent-encodes characters that are not legal in a path, so "a
         * b.png" becomes "a%20b.png".
         */
        fun encodePath(value: String): String = URI(null, null, value, null).rawPath

        fun destinations(text: String): List<IntRange> {
            val tree = MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(text)

            fun walk(node: ASTNode): Sequence<ASTNode> =
                sequenceOf(node) + node.children.asSequence().flatMap(::walk)

            return walk(tree).filter { it.type == MarkdownElementTypes.LINK_DESTINATION }
                .map {
                    // `endOffset` is exclusive, and the returned ranges are inclusive. For "<a
                    // b.md>" at offsets 10 to 18, the surrounding brackets are skipped and the
                    // range is 11..16.
                    val inAngleBrackets = text[it.startOffset] == '<'
                    IntRange(
                        it.startOffset + (if (inAngleBrackets) 1 else 0),
                        it.endOffset - (if (inAngleBrackets) 2 else 1),
                    )
                }
                .toList()
        }

        /**
         * Rewrites local link destinations that point to existing files so they are relative
         * to the directory of [output]. Query and fragment parts are kept unchanged.
         */
        fun relocate(text: String, source: File, output: File): String {
            val result = StringBuilder(text)
            // Ranges are replaced from last to first, so a replacement of a different length does
            // not shift the offsets of ranges that are still waiting.
            for (range in destinations(text).asReversed()) {
                val raw = text.substring(range)
                val path = raw.substringBefore('#').substringBefore('?')
                if (path.isEmpty() || scheme.containsMatchIn(raw) || raw.startsWith("//")) {
                    continue
                }

                val target = File(source.parentFile, decode(path)).canonicalFile
                // Destinations that do not resolve to an existing file are left exactly as
                // written.
                if (!target.exists()) continue
                val relocated = output.canonicalFile.parentFile.toPath()
                    .relativize(target.toPath()).toString()
                result.replace(
                    range.first,
                    range.last + 1,
                    encodePath(relocated) + raw.removePrefix(path),
                )
            }
            return result.toString()
        }

        /**
         * Collects every file reachable through links from [start], following Markdown files.
         * A link to a directory adds every Markdown file in that directory.
         */
        fun referencedFiles(
            start: Collection<File>,
            moduleDirectories: Map<String, String>,
        ): Set<File> {
            // Directories and missing entries in `start` are dropped, and only Markdown files are
            // scanned for links.
            val files = start.filter { it.isFile }.map { it.canonicalFile }.toMutableSet()
            val pending = ArrayDeque(files.filter { it.extension.equals("md", true) })

            while (pending.isNotEmpty()) {
                val file = pending.removeFirst()
                val text = file.readText()
                // The registry is rebuilt over the current file set for each scanned file, and
                // errors thrown by `resolve` propagate to the caller.
                val registry = AuthoredDocumentation(files, moduleDirectories)
                destinations(text).forEach { range ->
                    val raw = text.substring(range)
                    val target = registry.resolve(file, raw) ?: return@forEach
                    val added = if (target.file.isDirectory) {
                        target.file.listFiles().orEmpty()
                            .filter { it.extension.equals("md", true) }
                    } else {
                        listOf(target.file)
                    }
                    added.forEach {
                        // `add` returns false for files already seen, so each file is queued at
                        // most once and link cycles terminate.
                        if (files.add(it) && it.extension.equals("md", true)) pending.add(it)
                    }
                }
            }
            return files
        }
    }
}
