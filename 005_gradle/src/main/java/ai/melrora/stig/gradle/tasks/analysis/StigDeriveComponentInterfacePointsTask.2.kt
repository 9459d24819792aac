package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.support.buildDemangledToMangledMap
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    private fun runDslDeclarationMode(startedAt: Long, reporter: StigProblemReporter) {
        // Normalise the default ASIL; a blank value means no default.
        val defaultAsil = dslDefaultAsil.get().trim().uppercase().ifBlank { null }
        // A blank class name falls back to "component" so that the output file always has a
        // component name.
        val componentName = implementationClassName.get().trim().ifBlank { "component" }

        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode — {} source(s), {} sink(s), defaultAsil={}",
            dslSourceTokens.get().size, dslSinkTokens.get().size, defaultAsil ?: "<none>"
        )

        // ── Resolve module.ll and build demangled→mangled map ────────────────
        val moduleLlFile = validateModuleLlInput(reporter)
        val mangledSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val demangledResult = buildDemangledToMangledMap(
            execOperations,
            mangledSymbols,
            cxxfiltBinary.get()
        )
        val mangledByDemangled = demangledResult.map
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode resolved {} demangled → mangled mappings from {} LLVM symbols",
            mangledByDemangled.size, mangledSymbols.size
        )
        if (demangledResult.duplicates.isNotEmpty()) {
            // Mangled names are sorted so that the report text is the same on every run.
            val dupReport = demangledResult.duplicates.entries.joinToString("\n") { (demangled, mangledSet) ->
                "demangled=$demangled -> mangled=${mangledSet.sorted()}"
            }
            val msg = "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode — " +
                "${demangledResult.duplicates.size} demangled name(s) resolve to multiple mangled symbols " +
                "(ambiguous resolution would make the selected LLVM symbol non-deterministic)."
            reporter.fail(
                DataContractViolation(
                    problem = msg,
                    details = dupReport
                )
            )
        }
        fun resolveMangled(token: String): String? = resolveDeclarationTokenToMangledName(
            declarationToken = token,
            mangledByDemangled = mangledByDemangled,
            sourceLabel = "DSL_DECLARATION mode token"
        )

        val sourcePoints = dslSourceTokens.get().mapNotNull { raw ->
            // Format: Type::method|<paramIndex, negative or absent = return value>|<asil>
            val parts = raw.split("|", limit = 3)
            val token = parts[0].trim()
            if (token.isBlank()) return@mapNotNull null
            // An absent, non-numeric or negative index means the source is the return value, so
            // "A::f" marks the return value and "A::f|2|B" marks parameter 2 with ASIL B.
            val paramIndex = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: -1
            val asil = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: defaultAsil
            val mangled = resolveMangled(token)
            StigComponentInterfacePoint(
                StigComponentInterfacePointMode.DSL_DECLARATION,
                StigComponentInterfacePointDirection.SOURCE,
                "",
                null,
                mangled ?: token,
                token,
                paramIndex < 0,
                if (paramIndex >= 0) listOf(paramIndex) else emptyList(),
                asil
            )
        }

        val sinkPoints = dslSinkTokens.get().mapNotNull { raw ->
            // Format: Type::method|<paramIndex>|<asil>
            val parts = raw.split("|", limit = 3)
            val token = parts[0].trim()
            if (token.isBlank()) return@mapNotNull null
            // Sinks default to parameter 1 rather than -1, and they never mark a return value, so
            // any parsed index, even a negative one, is kept as given.
            val paramIndex = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1
            val asil = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: defaultAsil
            val mangled = resolveMangled(token)
            val resolvedMangled = mangled ?: token
            StigComponentInterfacePoint(
                StigComponentInterfacePointMode.DSL_DECLARATION,
                StigComponentInterfacePointDirection.SINK,
                "",
                null,
                resolvedMangled,
                token,
                false,
                listOf(paramIndex),
                asil
            )
        }

        // Sources come before sinks, in their declared order, in the written points list.
        val derivedPoints = sourcePoints + sinkPoints
        // A point whose name still equals its token was not mapped to a mangled symbol.
        val unresolved = derivedPoints.filter { it.name == it.demangledName }
        if (unresolved.isNotEmpty()) {
            val unresolvedDetails = unresolved.joinToString(", ") { p -> p.demangledName }
            reporter.fail(
                MissingResource(
                    problem = "${unresolved.size} DSL_DECLARATION symbol token(s) could not be resolved to mangled LLVM names.",
                    severity = ProblemSeverity.CRITICAL,
                    details = unresolvedDetails
                )
            )
        }

        // ── Entry points ─────────────────────────────────────────────────────
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        if (selectors.isEmpty()) {
            reporter.fail(
                PreconditionViolated(
                    problem = "DSL_DECLARATION mode requires at least one non-blank entry point selector.",
                    severity = ProblemSeverity.CRITICAL
                )
            )
        }

        // DSL mode has no interface ASIL data, so only the module and the entry point selectors
        // are supplied.
        val prepared = PreparedInputs(
            moduleLlFile,
            null,
            InterfaceAsil(emptyList(), emptyList()),
            selectors
        )
        val entryPointSelectors = resolveEntryPoints(prepared, reporter)

        // Any exception thrown by the check becomes a CRITICAL postcondition problem; its text
        // falls back from the message to the class name and then to "unknown error".
        runCatching {
            validateEntryPointSymbolsAgainstModuleLl(
                entryPoints = entryPointSelectors,
                moduleLlFile = moduleLlFile
            )
        }.onFailure { error ->
            reporter.fail(
                PostconditionViolated(
                    "Code-analysis check failed.",
                    ProblemSeverity.CRITICAL,
                    error.message ?: error::class.simpleName ?: "unknown error",
                    error
                )
            )
        }

        // ── Write outputs ─────────────────────────────────────────────────────
        val outFile = componentInterfacePointsOutFile.get().asFile
        // The parent directory is created first so that writeValue does not fail on a missing
        // directory.
        outFile.parentFile.mkdirs()
        val mapper = jacksonObjectMapper()
        // Null fields, such as an ASIL when there is no default, are left out of the JSON instead
        // of being written as null.
        mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        val result = StigComponentInterfacePointsFile(
            componentName = componentName,
            points = derivedPoints,
            entryPoints = entryPointSelectors
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, result)

        // This discovery file is optional and is skipped when the property is unset.
        discoverySymbolsOutFile.orNull?.asFile?.also { symbolFile ->
            symbolFile.parentFile.mkdirs()
            val discovery = StigSymbolSetFile(
                symbols = derivedPoints.map { it.name }.distinct().sorted()
            )
            mapper.writerWithDefaultPrettyPrinter().writeValue(symbolFile, discovery)
        }

        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode wrote {} interface point(s) " +
                "({} sources, {} sinks), {} entry point(s) to {}",
            derivedPoints.size, sourcePoints.size, sinkPoints.size,
            entryPointSelectors.size, outFile.absolutePath
        )

        val endNanos = System.nanoTime()
        // startedAt is compared with System.nanoTime(), so the integer division first truncates to
        // whole milliseconds and then scales to seconds; for example, 2_345_678_901 ns gives 2345
        // ms, which is logged as 2.345 s.
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: done ({} s)", (endNanos - startedAt) / 1_000_000 / 1000.0)
    }
}
