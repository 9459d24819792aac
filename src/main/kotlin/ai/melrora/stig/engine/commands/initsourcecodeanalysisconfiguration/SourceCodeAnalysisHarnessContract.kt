package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

/**
 * `harness_contract.json`, what the generated analysis harness promises the final analyzer input: the harness's
 * lifecycle entry function, the analyzer entry points configured for the element (demangled names) and the interface
 * markers (`harness::SourceGroup<…>` …) it instantiates.
 */
data class SourceCodeAnalysisHarnessContract(
    val schemaVersion: Int = 1,
    val activityName: String,
    val generatedLifecycleEntryPoint: String,
    val configuredAnalyzerEntryPoints: List<String>,
    val markers: List<String> = emptyList(),
)
