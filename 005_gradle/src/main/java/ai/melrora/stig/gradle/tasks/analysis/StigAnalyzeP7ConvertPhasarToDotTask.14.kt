package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.support.resolveExecutable
import java.io.File
import java.util.concurrent.TimeUnit
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    companion object

    /**
     * "Nose tag" label for DOT CLUSTER elements: stereotype at top, name below.
     *
     * UML convention: types get <<class>>, namespaces/packages get <<namespace>>.
     * Detection: if last segment starts with uppercase → class; else → namespace.
     */
    private fun stereotypeClusterLabel(qualifiedName: String): String {
        val stripped = qualifiedName.trim()
        if (stripped.isBlank() || stripped == "(global)") {
            // The outer '<' and '>' delimit a Graphviz HTML-like label, so only the inner text is
            // escaped. Blank input is shown as "(global)".
            return "<<I>«namespace»</I><BR/>${escapeHtmlForDot(stripped.ifBlank { "(global)" })}>"
        }
        val lastSegment = stripped.split("::").lastOrNull().orEmpty()
        // Only the first character of the last `::` segment decides. "ns::Widget" is tagged
        // «class» and "std::detail" is tagged «namespace».
        val isClass = lastSegment.isNotEmpty() && lastSegment[0].isUpperCase()
        val tag = if (isClass) "«class»" else "«namespace»"
        return "<<I>$tag</I><BR/>${escapeHtmlForDot(stripped)}>"
    }

    /** Escape HTML special characters for Graphviz HTML-like labels. */
    private fun escapeHtmlForDot(raw: String): String =
        raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Lowest ASIL among the non-null entries, or null if there are none. */
    private fun minAsilNullable(asils: Collection<FullGraphAsil?>): FullGraphAsil? =
        asils.filterNotNull().minByOrNull { it.level }

    /** Neutral cluster fill used when [asilColoringEnabled] is false. */
    private val CLUSTER_FILL_NEUTRAL: String = "grey95"

    /**
     * Cluster fill from ASIL; a missing ASIL falls back to B.
     *
     * When [asilColoringEnabled] is false, returns [CLUSTER_FILL_NEUTRAL] regardless of ASIL.
     */
    private fun clusterFillForAsil(
        asil: FullGraphAsil?,
        asilColoringEnabled: Boolean,
        asilPaletteStyle: ASILPalette.Style,
        whiteRatio: Double,
    ): String {
        if (!asilColoringEnabled) return CLUSTER_FILL_NEUTRAL
        val effectiveAsil = asil ?: FullGraphAsil.B
        return effectiveAsil.desaturatedFillHex(asilPaletteStyle, whiteRatio)
    }

    /** Best-effort namespace prefix from the displayed function signature. */
    private fun deriveNamespaceLabel(compactFunction: String): String {
        val beforeParams = compactFunction.substringBefore('(').trim()
        if (beforeParams.isBlank()) return "(global)"
        val parts = splitDoubleColonRespectingTemplates(beforeParams)
        // A single segment has no namespace prefix. "a::b::f" gives "a::b", while "f" gives
        // "(global)".
        if (parts.size <= 1) return "(global)"
        return parts.dropLast(1).joinToString("::")
    }

    /** tred transitive reduction policy for stage 7's DOTs. */
    enum class TredMode { ENABLED, DISABLED, IF_TIMEOUT }

    /**
     * If enabled, post-process a detailed DOT in place with `tred`.
     *
     *  - DISABLED: no-op.
     *  - ENABLED:  always run tred if on PATH.
     *  - IF_TIMEOUT: probe-render with `dot -Tsvg` (writing to /dev/null) under
     *    [renderProbeTimeoutSeconds]; only run tred if the probe did not render
     *    successfully within the deadline.
     *
     * Missing tools, tred errors and replacement failures are logged and keep the
     * un-reduced DOT.
     */
    private fun maybeApplyTredToDetailedDot(dotFile: File) {
        // A missing or empty DOT is left untouched in every mode.
        if (!dotFile.exists() || dotFile.length() == 0L) return
        val mode = tredMode.get()
        // Any resolution failure becomes null; each mode then handles a missing `tred`.
        val tredExe = runCatching { resolveExecutable("tred") }.getOrNull()
        when (mode) {
            TredMode.DISABLED -> return
            TredMode.ENABLED -> {
                if (tredExe == null) {
                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: tredMode=enabled but `tred` not found on PATH; " +
                            "leaving '${dotFile.absolutePath}' as-is",
                    )
                    return
                }
                applyTredInPlace(tredExe, dotFile)
            }
            TredMode.IF_TIMEOUT -> {
                val dotExe = runCatching { resolveExecutable("dot") }.getOrNull()
                if (dotExe == null) {
                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: tredMode=if-timeout but `dot` not found on PATH; " +
                            "skipping tred for '${dotFile.absolutePath}'",
                    )
                    return
                }
                // A zero or negative setting still gives a one-second probe.
                val timeoutSec = renderProbeTimeoutSeconds.get().coerceAtLeast(1)
                val renderable = probeDotRender(dotExe, dotFile, timeoutSec)
                // tred runs only when the probe fails, times out or throws, not only on timeout.
                if (renderable) return
                if (tredExe == null) {
                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: probe-render timed out for " +
                            "'${dotFile.absolutePath}' but `tred` not on PATH; leaving as-is",
                    )
                    return
                }
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: probe-render of '${dotFile.absolutePath}' exceeded " +
                        "${timeoutSec}s; applying tred",
                )
                applyTredInPlace(tredExe, dotFile)
            }
        }
    }

    /**
     * Run `dot -Tsvg <dotFile> -o /dev/null` under [timeoutSeconds]; return true
     * iff the process exits 0 within the deadline. Stdout/stderr are discarded so
     * the child cannot block on a full pipe buffer.
     */
    private fun probeDotRender(dotExe: String, dotFile: File, timeoutSeconds: Int): Boolean {
        // Where /dev/null is absent, a temp file takes the output and is deleted on JVM exit.
        val sink = if (File("/dev/null").exists()) "/dev/null" else {
            val tmp = File.createTempFile("stig-probe-", ".svg").apply { deleteOnExit() }
            tmp.absolutePath
        }
        return try {
            // stderr is merged into stdout, which is discarded, so neither pipe can fill.
            val proc = ProcessBuilder(dotExe, "-Tsvg", dotFile.absolutePath, "-o", sink)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            val finished = proc.waitFor(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            if (!finished) {
                // A probe that overruns is killed and counts as not renderable, which leads to
                // tred.
                proc.destroyForcibly()
                false
            } else {
                proc.exitValue() == 0
            }
        } catch (ex: Exception) {
            logger.lifecycle("stigConvertPhasarRawToDot: probe-render failed for '${dotFile.absolutePath}': ${ex.message}")
            false
        }
    }

    /**
     * Run `tred` writing to a temp file then move it over the input.
     * `tred` writes the reduced graph to stdout; for in-place edits we
     * capture stdout to a temp file and rename over the source.
     */
    private fun applyTredInPlace(tredExe: String, dotFile: File) {
        // The temp file is created beside the DOT so the rename stays on one filesystem.
        val tmp = File.createTempFile("tred-", ".dot", dotFile.parentFile ?: File("."))
        try {
            val t0 = System.nanoTime()
            val proc = ProcessBuilder(tredExe, dotFile.absolutePath)
                .redirectErrorStream(false)
                .redirectOutput(tmp)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // tred has its own fixed 60-second limit, independent of the probe timeout.
            val finished = proc.waitFor(60, TimeUnit.SECONDS)
            if (!finished) {
                proc.destroyForcibly()
                logger.lifecycle("stigConvertPhasarRawToDot: tred timed out for '${dotFile.absolutePath}'; leaving as-is")
                tmp.delete()
                return
            }
            // A zero exit with empty output also counts as failure, so the DOT is never replaced
            // by an empty file.
            if (proc.exitValue() != 0 || tmp.length() == 0L) {
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: tred failed (rc=${proc.exitValue()}) for " +
                        "'${dotFile.absolutePath}'; leaving as-is",
                )
                tmp.delete()
                return
            }
            // The length is captured before replacement so the log can show both sizes.
            val originalLen = dotFile.length()
            // The original is deleted first because `File.renameTo` onto an existing target is
            // platform-dependent.
            if (!dotFile.delete() || !tmp.renameTo(dotFile)) {
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: tred wrote '${dotFile.absolutePath}' but in-place " +
                        "replacement failed; leaving original",
                )
                tmp.delete()
                return
            }
            val elapsedMs = (System.nanoTime() - t0) / 1_000_000
            logger.lifecycle(
                "stigConvertPhasarRawToDot: tred applied to '${dotFile.absolutePath}' " +
                    "(${originalLen} -> ${dotFile.length()} bytes, ${elapsedMs} ms)",
            )
        } catch (ex: Exception) {
            logger.lifecycle("stigConvertPhasarRawToDot: tred threw for '${dotFile.absolutePath}': ${ex.message}")
            if (tmp.exists()) tmp.delete()
        }
    }

    /** Split qualified name on `::` only at template bracket depth 0 (e.g. `std::vector<A::B>` stays whole). */
    private fun splitDoubleColonRespectingTemplates(raw: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        val cur = StringBuilder()
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            when {
                c == '<' -> { depth++; cur.append(c) }
                // A stray '>' never drives depth below zero, so later `::` separators still split.
                c == '>' -> { if (depth > 0) depth--; cur.append(c) }
                // Split only on `::` outside template brackets; the extra `i++` skips the second
                // colon. For example, "ns::Foo<A::B>::bar" gives ["ns", "Foo<A::B>", "bar"].
                depth == 0 && c == ':' && i + 1 < raw.length && raw[i + 1] == ':' -> {
                    parts.add(cur.toString())
                    cur.clear()
                    i++
                }
                else -> cur.append(c)
            }
            i++
        }
        if (cur.isNotEmpty()) parts.add(cur.toString())
        // Segments are trimmed and empty ones dropped, so a leading "::" or a trailing separator
        // adds no blank part.
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }

}
