/*
 * Builds a JSON context for reviewing active transforms. The Gradle task indexes the original LLVM
 * module, reads a configuration proposal, and for each active transform records its sorted,
 * de-duplicated symbol lists and the original-module state of each symbol. originalTransformSymbol
 * resolves one symbol against that index, following alias chains. readTransformReviewContext loads
 * a written file back and checks its schema, or returns a context marking the evidence unavailable
 * when no file exists.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.llvm.LlvmReviewIndexer
import ai.melrora.stig.engine.llvm.LlvmReviewModuleIndex
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigPrepareTransformReviewEvidenceTask : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val originalModule: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val proposalFile: RegularFileProperty

    @get:OutputFile
    abstract val contextFile: RegularFileProperty

    @TaskAction
    fun prepare() {
        val index = LlvmReviewIndexer.index(originalModule.get().asFile)
        // Parent directories are created first because the output location may not exist yet.
        val output = contextFile.get().asFile.also { it.parentFile.mkdirs() }
        val mapper = jacksonObjectMapper()
        val proposal = mapper.readValue(
            proposalFile.get().asFile,
            SourceCodeAnalysisConfigurationProposal::class.java,
        )
        val activeTransforms = proposal.manifest.activeTransforms
        // Every map is keyed by transform identity, so if two transforms share an identity, only
        // the last one's lists are kept.
        val context = StigTransformReviewContext(
            p3Matches = activeTransforms.associate { transform ->
                transform.identity to transform.matchedSymbols
                    .map { it.mangledSymbol ?: it.symbol }
                    .distinct()
                    .sorted()
            },
            p5InputMatches = activeTransforms.associate { transform ->
                transform.identity to requireNotNull(transform.p5InputMatchedSymbols)
                    .distinct()
                    .sorted()
            },
            ownerUnits = activeTransforms.associate { transform ->
                transform.identity to transform.ownerUnits.distinct().sorted()
            },
            originalSymbols = activeTransforms.associate { transform ->
                val exact = transform.matchedSymbols.map { it.mangledSymbol ?: it.symbol }
                val source = transform.p5InputMatchedSymbols ?: emptyList()
                // Exact and source matches are merged, de-duplicated and sorted before each is
                // resolved, so [b, a, b] becomes [a, b].
                transform.identity to (exact + source)
                    .distinct()
                    .sorted()
                    .map { symbol -> originalTransformSymbol(index, symbol) }
            },
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(output, context)
    }
}

fun originalTransformSymbol(
    index: LlvmReviewModuleIndex,
    symbol: String,
): StigTransformOriginalSymbol {
    val canonical = canonicalLlvmSymbol(symbol)
    // A symbol missing from the index is reported with state ABSENT and no definition.
    val direct = index.symbols[canonical] ?: return StigTransformOriginalSymbol(canonical, "ABSENT")
    // Follow alias chains to their target, stopping on cycles or missing targets.
    var resolved = direct
    // The set starts with the requested name, so an alias that points back ends the loop: with
    // a→b→a, resolution stops at b.
    val visited = hashSetOf(canonical)
    while (resolved.kind == "ALIAS") {
        val target = resolved.aliasTarget ?: break
        if (!visited.add(target)) break
        resolved = index.symbols[target] ?: break
    }
    // Only a defined function or global at the end of the chain counts as a definition; any other
    // end, including an unresolved alias, leaves definitionSymbol null.
    val definition = resolved.takeIf {
        it.state == "DEFINED" && it.kind in setOf("FUNCTION", "GLOBAL")
    }
    return StigTransformOriginalSymbol(
        symbol = canonical,
        state = direct.state,
        definitionSymbol = definition?.symbol,
    )
}

fun readTransformReviewContext(file: File?): StigTransformReviewContext {
    // A null path or a path that is not an existing regular file yields a placeholder context
    // instead of an error.
    if (file?.isFile != true) {
        return StigTransformReviewContext(
            unavailable = listOf("original LLVM definition evidence"),
        )
    }
    val context = jacksonObjectMapper().readValue(file, StigTransformReviewContext::class.java)
    // Any other schema id or version fails with IllegalArgumentException.
    require(
        context.schemaId == "ai.melrora.stig/transform-review-context" &&
            context.schemaVersion == 2,
    ) {
        "Unsupported transform review context: $file"
    }
    return context
}
