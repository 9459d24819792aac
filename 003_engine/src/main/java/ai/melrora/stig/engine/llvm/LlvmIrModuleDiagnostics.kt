package ai.melrora.stig.engine.llvm

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The LLVM IR metrics of one analyzer module as the diagram appendix checks them: the module totals, split by the
 * source category of each function (selected compilation units, harness, stubs, dependencies, unknown), and one row
 * per defined function with its opcode counts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LlvmIrModuleDiagnostics(
    val modulePath: String = "",
    val summary: LlvmIrModuleSummary = LlvmIrModuleSummary(),
    val functions: List<LlvmIrFunctionMetrics> = emptyList(),
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class LlvmIrModuleSummary(
    val functionCount: Int = 0,
    val irLines: Int = 0,
    val functionIrLines: Int = 0,
    val instructionLines: Int = 0,
    val bytes: Int = 0,
    val selectedCompilationUnitFunctions: Int = 0,
    val selectedCompilationUnitInstructionLines: Int = 0,
    val harnessFunctions: Int = 0,
    val harnessInstructionLines: Int = 0,
    val stubFunctions: Int = 0,
    val stubInstructionLines: Int = 0,
    val dependencyFunctions: Int = 0,
    val dependencyInstructionLines: Int = 0,
    val unknownFunctions: Int = 0,
    val unknownInstructionLines: Int = 0,
)

@JsonIgnoreProperties(ignoreUnknown = true)
data class LlvmIrFunctionMetrics(
    val name: String = "",
    val demangledName: String = "",
    val sourceCategory: String = "unknown",
    val startLine: Int = 0,
    val irLines: Int = 0,
    val instructionLines: Int = 0,
    val bytes: Int = 0,
    val calls: Int = 0,
    val invokes: Int = 0,
    val loads: Int = 0,
    val stores: Int = 0,
    val branches: Int = 0,
    val returns: Int = 0,
)
