/*
 * Renders Graphviz .dot files into SVG and/or PNG images by running an external layout tool once
 * for each file and format. The task action reads the format setting, collects .dot files from the
 * input entries, and places each image under outputDir at the .dot file's relative path. For SVG
 * it first counts node statements and skips graphs that exceed the node limit. Layout flags for
 * each file come from resolveGraphvizOptions, which sorts files into call graph, data flow or
 * detailed data flow by path and by their opening lines. Every image that is kept goes through
 * validateRenderedOutput, which fails the build on an empty file or on SVG whose root is not svg.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.resolveExecutable
import java.io.File
import javax.inject.Inject
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@Deprecated(
    message = "Replaced by StigAnalyzeP7GenerateDiagramsTask.",
    level = DeprecationLevel.WARNING
)
@CacheableTask
abstract class StigAnalyzeP7GenerateImagesFromDotTask : DefaultTask() {

    /**
     * Gradle injects this service. It launches the render tool once per .dot file and format.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Each entry may be a directory, which is walked recursively for .dot files, or a single .dot
     * file. Missing entries and other files are ignored. Inputs are tracked by relative path for
     * caching.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputDirs: ConfigurableFileCollection

    /**
     * Receives one image per .dot file and format. An SVG that goes over the node limit is also
     * deleted from here.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Passed through resolveExecutable before it goes into the command line.
     */
    @get:Input
    abstract val renderTool: Property<String>

    /**
     * Interpreted by parseFormats, so any unrecognised value renders SVG only.
     */
    @get:Input
    abstract val renderFormat: Property<String>

    /**
     * Checked against the count from countDotNodes for svg output only. PNG output is rendered
     * whatever the graph size.
     */
    @get:Input
    abstract val renderSvgMaxNodes: Property<Int>

    /**
     * Appended after the kind-specific flags and before the input path, with blank entries
     * dropped.
     */
    @get:Input
    abstract val renderOptions: ListProperty<String>

    /**
     * Used only for SVG files that resolveGraphvizOptions does not classify as data flow.
     */
    @get:Input
    abstract val callgraphGraphvizFlags: ListProperty<String>

    /**
     * Used for SVG files classified as data flow but not as detailed.
     */
    @get:Input
    abstract val dataFlowGraphvizFlags: ListProperty<String>

    /**
     * Used for SVG files classified as detailed data flow. It has no default flags.
     */
    @get:Input
    abstract val detailedDataFlowGraphvizFlags: ListProperty<String>

    /**
     * When false, the onlyIf check in init skips the whole task action.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Conventions supply defaults only where the build sets no value, so configured values take
     * precedence.
     */
    init {
        renderTool.convention("dot")
        renderFormat.convention("svg")
        renderSvgMaxNodes.convention(100)
        renderOptions.convention(emptyList())
        callgraphGraphvizFlags.convention(listOf("-Grankdir=LR"))
        dataFlowGraphvizFlags.convention(listOf("-Grankdir=LR"))
        detailedDataFlowGraphvizFlags.convention(emptyList())
        codePresent.convention(true)
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigGenerateImagesFromDot: start")
        val startedAt = System.nanoTime()
        // Returns an empty list only for "none". This branch then returns early without resolving
        // the tool or creating outputDir.
        val formats = parseFormats(renderFormat.get())
        if (formats.isEmpty()) {
            logger.lifecycle("stigGenerateImagesFromDot: renderFormat=none; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigGenerateImagesFromDot: done ({} s)", elapsedMs / 1000.0)
            return
        }

        // Resolved once here and reused for every render command below.
        val tool = resolveExecutable(renderTool.get())
        outputDir.get().asFile.mkdirs()

        // For example, an input directory /in holding a/x.dot and notes.txt yields [/in/a/x.dot].
        // A listed file /f/y.dot yields itself.
        val dotFiles = inputDirs.files.filter { it.exists() }.flatMap { dir ->
            if (dir.isDirectory) dir.walkTopDown().filter { it.isFile && it.extension == "dot" }.toList()
            else if (dir.extension == "dot") listOf(dir)
            else emptyList()
        }
        if (dotFiles.isEmpty()) {
            logger.lifecycle("stigGenerateImagesFromDot: no .dot files found; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigGenerateImagesFromDot: done ({} s)", elapsedMs / 1000.0)
            return
        }

        // rendered counts every kept output, including ones kept after a non-zero exit. Failed
        // renders are in neither counter.
        var rendered = 0
        var skippedSvgByNodeLimit = 0
        val renderedOutputs = mutableListOf<String>()
        // Blank entries are dropped so that no empty argument reaches the command line.
        val options = renderOptions.get().filter { it.isNotBlank() }
        val callgraphFlags = callgraphGraphvizFlags.get().filter { it.isNotBlank() }
        val dataFlowFlags = dataFlowGraphvizFlags.get().filter { it.isNotBlank() }
        val detailedDataFlowFlags = detailedDataFlowGraphvizFlags.get().filter { it.isNotBlank() }
        val svgNodeLimit = renderSvgMaxNodes.get()
        logger.lifecycle(
            "stigGenerateImagesFromDot: settings tool='{}' format='{}' svgMaxNodes={} callgraphGraphvizFlags='{}' dataFlowGraphvizFlags='{}' detailedDataFlowGraphvizFlags='{}'",
            tool,
            renderFormat.get(),
            svgNodeLimit,
            callgraphFlags.joinToString(" "),
            dataFlowFlags.joinToString(" "),
            detailedDataFlowFlags.joinToString(" ")
        )
        // Node counts are stored per .dot file and are computed only when svg output is requested.
        val dotNodeCountCache = mutableMapOf<File, Int>()
        dotFiles.forEach { dot ->
            // Images go under outputDir at the .dot file's path relative to its input directory.
            val inputRoot = inputDirs.files.firstOrNull { it.isDirectory && dot.startsWith(it) }
            // With inputRoot /in and dot /in/a/x.dot, outBase is outputDir/a/x.dot and the image
            // becomes outputDir/a/x.svg. A file that is not inside any input directory lands
            // directly under outputDir by its own name.
            val outBase = File(outputDir.get().asFile, inputRoot?.let { dot.relativeTo(it).path } ?: dot.name)
            // Creates the mirrored subdirectory before the tool is asked to write into it.
            outBase.parentFile.mkdirs()
            formats.forEach { fmt ->
                val outFile = File(outBase.parentFile, "${dot.nameWithoutExtension}.$fmt")
                // PNG renders never count nodes, so their svgNodeCount stays null.
                val svgNodeCount = if (fmt == "svg") {
                    dotNodeCountCache.getOrPut(dot) { countDotNodes(dot) }
                } else {
                    null
                }

                // A limit of zero or below means unbounded. With the default 100, a graph counted
                // at 101 nodes is skipped and any SVG left from an earlier run is deleted, so no
                // stale image stays in outputDir.
                if (fmt == "svg" && svgNodeLimit > 0 && (svgNodeCount ?: 0) > svgNodeLimit) {
                    // return@forEach below leaves only this format. Any other format for the same
                    // .dot file is still rendered.
                    skippedSvgByNodeLimit++
                    if (outFile.exists()) outFile.delete()
                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render skipped input='{}' format={} reason=node-limit nodes={} limit={}",
                        dot.absolutePath,
                        fmt,
                        svgNodeCount,
                        svgNodeLimit
                    )
                    return@forEach
                }

                // The three log variants differ only in whether a node count and a limit apply.
                if (fmt == "svg" && svgNodeLimit > 0) {
                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render start input='{}' format={} output='{}' nodes={} limit={}",
                        dot.absolutePath,
                        fmt,
                        outFile.absolutePath,
                        svgNodeCount,
                        svgNodeLimit
                    )
                } else if (fmt == "svg") {
                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render start input='{}' format={} output='{}' nodes={} limit=unbounded",
                        dot.absolutePath,
                        fmt,
                        outFile.absolutePath,
                        svgNodeCount
                    )
                } else {
                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render start input='{}' format={} output='{}'",
                        dot.absolutePath,
                        fmt,
                        outFile.absolutePath
                    )
                }

                val renderStartedAt = System.nanoTime()
                // Arguments are built in a fixed order: tool, -T format, kind flags, custom
                // options, input path, then -o output. Example: dot -Tsvg -Grankdir=LR /in/a.dot
                // -o /out/a.svg.
                val cmd = mutableListOf(tool, "-T$fmt")
                cmd += resolveGraphvizOptions(
                    dotFile = dot,
                    format = fmt,
                    customCallgraphGraphvizFlags = callgraphFlags,
                    customDataFlowGraphvizFlags = dataFlowFlags,
                    customDetailedDataFlowGraphvizFlags = detailedDataFlowFlags
                )
                cmd += options
                cmd += dot.absolutePath
                cmd += listOf("-o", outFile.absolutePath)
                // The exit value is ignored here so that a non-zero code does not throw. It is
                // judged below instead.
                val result = execOperations.exec {
                    it.commandLine(cmd)
                    it.isIgnoreExitValue = true
                }
                val rc = result.exitValue
                val renderElapsedMs = (System.nanoTime() - renderStartedAt) / 1_000_000

                if (rc != 0) {
                    // Graphviz may exit non-zero yet still write a usable file; keep that
                    // output and log a warning instead of treating it as a failure.
                    val outputUsable = outFile.exists() && outFile.length() > 0L
                    // A missing or zero-length output is deleted and logged, and the render is not
                    // counted. The task then continues with the next format rather than failing
                    // the build.
                    if (!outputUsable) {
                        if (outFile.exists()) outFile.delete()
                        if (fmt == "svg") {
                            logger.lifecycle(
                                "stigGenerateImagesFromDot: render failed input='{}' format={} rc={} nodes={} ({} s)",
                                dot.absolutePath,
                                fmt,
                                rc,
                                svgNodeCount,
                                renderElapsedMs / 1000.0
                            )
                        } else {
                            logger.lifecycle(
                                "stigGenerateImagesFromDot: render failed input='{}' format={} rc={} ({} s)",
                                dot.absolutePath,
                                fmt,
                                rc,
                                renderElapsedMs / 1000.0
                            )
                        }
                        return@forEach
                    }

                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render warning (kept output) input='{}' format={} rc={} bytes={} ({} s) — graphviz used a fallback layout; verify the diagram visually",
                        dot.absolutePath,
                        fmt,
                        rc,
                        outFile.length(),
                        renderElapsedMs / 1000.0
                    )
                    // Even output kept after a non-zero exit must pass validation, or a
                    // GradleException stops the task.
                    validateRenderedOutput(renderedFile = outFile, format = fmt)
                    rendered++
                    renderedOutputs += outFile.absolutePath
                    return@forEach
                }

                // Any validation failure here throws and aborts the remaining renders.
                validateRenderedOutput(renderedFile = outFile, format = fmt)
                rendered++
                renderedOutputs += outFile.absolutePath

                if (fmt == "svg") {
                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render done input='{}' format={} output='{}' rc={} nodes={} ({} s)",
                        dot.absolutePath,
                        fmt,
                        outFile.absolutePath,
                        rc,
                        svgNodeCount,
                        renderElapsedMs / 1000.0
                    )
                } else {
                    logger.lifecycle(
                        "stigGenerateImagesFromDot: render done input='{}' format={} output='{}' rc={} ({} s)",
                        dot.absolutePath,
                        fmt,
                        outFile.absolutePath,
                        rc,
                        renderElapsedMs / 1000.0
                    )
                }
            }
        }

        // Summary of this run. Renders that failed are logged individually above but are not
        // counted here.
        logger.lifecycle(
            "stigGenerateImagesFromDot: rendered {} file(s), skipped {} svg file(s) by node limit under {}",
            rendered,
            skippedSvgByNodeLimit,
            outputDir.get().asFile.absolutePath
        )
        // The full list is only joined when info logging is on, which keeps large runs cheap at
        // lifecycle level.
        if (logger.isInfoEnabled && renderedOutputs.isNotEmpty()) {
            logger.info("stigGenerateImagesFromDot: rendered files: {}", renderedOutputs.joinToString(", "))
        }
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigGenerateImagesFromDot: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Counts lines that look like attributed node statements: a non-empty head before '[' and a
     * ']' somewhere on the line. Examples: a [label="x"]; counts 1, a -> b [color=red] counts 0,
     * node [shape=box] counts 0, and a plain a; with no brackets counts 0.
     */
    private fun countDotNodes(dotFile: File): Int {
        return dotFile.useLines { lines ->
            lines.count { line ->
                val trimmed = line.trim()
                if (trimmed.isBlank()) return@count false
                if (trimmed.startsWith("//") || trimmed.startsWith("#")) return@count false
                // Any line with -> or -- is treated as an edge, even when those characters appear
                // inside a label.
                if (trimmed.contains("->") || trimmed.contains("--")) return@count false

                val bracketIndex = trimmed.indexOf('[')
                // An index of 0 rejects lines that start with '[', and -1 rejects lines with no
                // bracket at all.
                if (bracketIndex <= 0 || !trimmed.contains(']')) return@count false

                // Trimming ';' lets a head such as "graph;" still match the keyword list below.
                val head = trimmed.substring(0, bracketIndex).trim().trimEnd(';')
                if (head.isBlank()) return@count false

                // These heads are graph declarations or default attribute statements, not nodes.
                when (head.lowercase()) {
                    "digraph", "graph", "subgraph", "node", "edge" -> false
                    else -> true
                }
            }
        }
    }

    /**
     * Input is trimmed and lowercased first, so " Both " gives [svg, png], with SVG always
     * rendered first.
     */
    private fun parseFormats(raw: String): List<String> {
        return when (raw.trim().lowercase()) {
            "png" -> listOf("png")
            "svg" -> listOf("svg")
            "both" -> listOf("svg", "png")
            "none" -> emptyList()
            else -> listOf("svg")
        }
    }

    /**
     * An empty or missing file fails first. Only SVG output is then parsed as XML, while PNG is
     * checked for size alone.
     */
    private fun validateRenderedOutput(renderedFile: File, format: String) {
        if (!renderedFile.exists() || renderedFile.length() <= 0L) {
            throw GradleException(
                "stigGenerateImagesFromDot postcondition failed: rendered output missing/empty (format=$format, file=${renderedFile.absolutePath})"
            )
        }
        if (format.lowercase() == "svg") {
            validateSvgXml(renderedFile)
        }
    }

    /**
     * Every exception thrown in the try block, including the root-name GradleException, is
     * rewrapped with an "invalid SVG XML" message that keeps the original as its cause.
     */
    private fun validateSvgXml(svgFile: File) {
        try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // Security hardening: keep parser strictly local/file-based for SVG validation.
                setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                runCatching { setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
                runCatching { setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "") }
                isXIncludeAware = false
                isExpandEntityReferences = false
            }
            // The stream is closed by use even when parsing throws.
            val document = svgFile.inputStream().use { input ->
                factory.newDocumentBuilder().parse(input)
            }
            // The node name keeps any prefix, so a root named "svg:svg" passes the endsWith check.
            // An absent root becomes an empty string and is rejected.
            val rootName = document.documentElement?.nodeName?.lowercase().orEmpty()
            if (rootName.isBlank() || !rootName.endsWith("svg")) {
                throw GradleException(
                    "stigGenerateImagesFromDot postcondition failed: SVG root element is not <svg> (file=${svgFile.absolutePath}, root='$rootName')"
                )
            }
        } catch (ex: Exception) {
            throw GradleException(
                "stigGenerateImagesFromDot postcondition failed: invalid SVG XML '${svgFile.absolutePath}': ${ex.message}",
                ex
            )
        }
    }

    /**
     * Picks exactly one of the three custom flag lists for an SVG render. Other formats get no
     * kind flags.
     */
    private fun resolveGraphvizOptions(
        dotFile: File,
        format: String,
        customCallgraphGraphvizFlags: List<String>,
        customDataFlowGraphvizFlags: List<String>,
        customDetailedDataFlowGraphvizFlags: List<String>
    ): List<String> {
        if (format.lowercase() != "svg") return emptyList()
        // The linked set drops repeated flags while keeping first-seen order, so [-Grankdir=LR,
        // -Grankdir=LR] becomes a single flag.
        val resolved = linkedSetOf<String>()

        if (isDataFlowDot(dotFile)) {
            // The detailed check runs only for files already classified as data flow. Otherwise a
            // file gets the call-graph flags.
            if (isDetailedDataFlowDot(dotFile)) {
                resolved += customDetailedDataFlowGraphvizFlags
            } else {
                resolved += customDataFlowGraphvizFlags
            }
        } else {
            resolved += customCallgraphGraphvizFlags
        }
        return resolved.toList()
    }

    /**
     * Matches when the path, with separators turned into forward slashes and the whole path
     * lowercased, contains either analysis folder name as a directory segment. Otherwise it checks
     * the first six lines for the title text.
     */
    private fun isDataFlowDot(dotFile: File): Boolean {
        val normalizedPath = dotFile.toPath().toString().replace('\\', '/').lowercase()
        if (normalizedPath.contains("/${AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS.folderName()}/") ||
            normalizedPath.contains("/${AnalysisType.CASCADING_FAILURE_ANALYSIS.folderName()}/")) return true

        // A read failure is treated as "not data flow", so the file falls back to call-graph
        // flags.
        return runCatching {
            dotFile.useLines { lines ->
                lines.take(6).any { line ->
                    line.contains("Program Data Flow", ignoreCase = true)
                }
            }
        }.getOrDefault(false)
    }

    /**
     * A file whose name ends with either detailed diagram stem counts as detailed only if it also
     * passes isDataFlowDot. Otherwise the first eight lines must contain the detailed title.
     */
    private fun isDetailedDataFlowDot(dotFile: File): Boolean {
        val normalizedPath = dotFile.toPath().toString().replace('\\', '/').lowercase()
        if (normalizedPath.endsWith("${StigAnalysisPaths.diagramStem(DiagramType.DATA_FLOW_DIAGRAM, SummaryType.DETAILED_PER_IR_INSTRUCTION)}.dot") ||
            normalizedPath.endsWith("${StigAnalysisPaths.diagramStem(DiagramType.CONTROL_FLOW_DIAGRAM, SummaryType.DETAILED_PER_IR_INSTRUCTION)}.dot")) {
            return isDataFlowDot(dotFile)
        }

        // As above, an unreadable file yields false, and the caller then uses the plain data-flow
        // flags.
        return runCatching {
            dotFile.useLines { lines ->
                lines.take(8).any { line ->
                    line.contains("Program Data Flow (Detailed)", ignoreCase = true)
                }
            }
        }.getOrDefault(false)
    }

}
