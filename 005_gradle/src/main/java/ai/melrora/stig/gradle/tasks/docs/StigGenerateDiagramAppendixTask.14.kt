package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigProblemProducerTask
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Gradle may reuse this task's outputs from the build cache, keyed on its declared inputs.
 * Anything that changes the generated appendix must therefore be declared as a task input, or a
 * stale cached result can be restored. The class stays abstract so that Gradle can supply the
 * implementation of any managed properties.
 */
@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    // One rewritten bitcode symbol, with its source locations before and after the rewrite.
    private data class BitcodeRewriteRow(
        val kind: String,
        val changeKind: String,
        val label: String,
        val definition: String,
        val ruleScope: String,
        val ruleOwner: String,
        val symbolPattern: String,
        val ruleId: String,
        val reason: String,
        val subjectKind: String,
        val name: String,
        val demangledName: String,
        val originalSourceFile: String,
        val originalSourceLine: Int?,
        val originalSourceCategory: String,
        val originalCompileUnitSourceFile: String,
        val originalCompileUnitSourceCategory: String,
        val transformedSourceFile: String,
        val transformedSourceLine: Int?,
        val transformedSourceCategory: String,
        val transformedCompileUnitSourceFile: String,
        val transformedCompileUnitSourceCategory: String,
        val sourceFile: String,
        val sourceLine: Int?,
        val sourceCategory: String,
        val originalIrLines: Int?,
        val transformedIrLines: Int?,
        val implementationSourceFile: String,
        val replacementSourceFile: String,
        val usedByDataAndControlFlowAnalysis: Boolean,
        val usedByCascadingFaultsAnalysis: Boolean,
    )

    // Identifies one diagram cell in the appendix matrix.
    private data class CellKey(
        val analysisType: String,
        val depth: String,
        val mergeMode: String,
        val diagramType: String,
        val summaryType: String,
        val slug: String,
    )

    /**
     * mapOf keeps insertion order, so iterating AXIS_TITLES yields axes in the order listed here.
     * A repeated key would silently keep only the last title. Looking up an axis that is not
     * listed returns null, so callers need a fallback.
     */
    companion object {

        // Display titles for the diagram axes.
        val AXIS_TITLES: Map<String, String> = mapOf(
            "execution_paths"                    to "Execution Paths",
            "cfg"                                to "Control Flow Graph (CFG)",
            "data_flow_graph"                    to "Data Flow Graph (DFG)",
            "program_dependence_graph"           to "Program Dependence Graph (PDG)",
            "control_cluster"                    to "Control Cluster",
            "call_graph"                         to "Subroutine Call Graph",
            "abstract_syntax_tree"               to "Abstract Syntax Tree (AST)",
            "abstract_semantic_graph"            to "Abstract Semantic Graph (ASG)",
            "concrete_syntax_tree"               to "Concrete Syntax Tree",
            "data_dependence_matrix"             to "Data Dependence Matrix",
            "control_dependence_matrix"          to "Control Dependence Matrix",
            "control_dependence_structure_graph" to "Control Dependence Structure Graph (CDSG)",
            "symbol_dependence_matrix"           to "Symbol Dependence Matrix",
            "augmented_program_structure_tree"   to "Augmented Program Structure Tree (APST)",
        )

    }
}
