package ai.melrora.stig.engine.llvm

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The LLVM IR metrics of one analyzer module as the diagram appendix checks them: P5's `ir_function_metrics.json`
 * report, with the module totals split by the source category of each function (selected compilation units, harness,
 * stubs, dependencies, unknown) and one row per defined function with its opcode counts.
 */
typealias LlvmIrModuleDiagnostics = LlvmIrDiagnosticsReport

/** One function row of [LlvmIrModuleDiagnostics]. */
typealias LlvmIrFunctionMetrics = LlvmIrFunctionDiagnostic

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
