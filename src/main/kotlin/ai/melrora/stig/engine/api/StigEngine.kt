/*
 * Gives callers one facade over every STIG operation: each function takes a request object, hands
 * it to one command object or top-level function in the commands packages, and returns that call's
 * result. The facade shares no state between calls, and nothing here requires calls in a set
 * order. Source analysis has two entry points, initSourceAnalysis and initSourceCodeAnalysis. Both
 * go through the same configuration command and return the same result type, but they take
 * different request types.
 */
package ai.melrora.stig.engine.api

import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHarnessArtifacts
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHarnessRequest
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventory
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventoryCommand
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventoryRequest
import ai.melrora.stig.engine.commands.analyzecomplexityandflow.AnalyzeComplexityAndFlowCommand
import ai.melrora.stig.engine.commands.analyzecomplexityandflow.AnalyzeComplexityAndFlowRequest
import ai.melrora.stig.engine.commands.analyzecomplexityandflow.AnalyzeComplexityAndFlowResult
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsCommand
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsRequest
import ai.melrora.stig.engine.commands.analyzefunctiondescriptions.AnalyzeFunctionDescriptionsResult
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsCommand
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsRequest
import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsResult
import ai.melrora.stig.engine.commands.check.CheckCommand
import ai.melrora.stig.engine.commands.check.CheckRequest
import ai.melrora.stig.engine.commands.check.CheckResult
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsCommand
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsRequest
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsResult
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentCommand
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentRequest
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentResult
import ai.melrora.stig.engine.commands.importcomponents.ImportComponentsCommand
import ai.melrora.stig.engine.commands.importcomponents.ImportComponentsRequest
import ai.melrora.stig.engine.commands.importcomponents.ImportComponentsResult
import ai.melrora.stig.engine.commands.initelement.InitElementCommand
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.engine.commands.initelement.InitElementResult
import ai.melrora.stig.engine.commands.initmodule.InitModuleCommand
import ai.melrora.stig.engine.commands.initmodule.InitModuleRequest
import ai.melrora.stig.engine.commands.initmodule.InitModuleResult
import ai.melrora.stig.engine.commands.initsourceanalysis.InitSourceAnalysisRequest
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHandoff
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHandoffRequest
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.InitSourceCodeAnalysisConfigurationCommand
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.InitSourceCodeAnalysisConfigurationRequest
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.InitSourceCodeAnalysisConfigurationResult

import java.nio.file.Path

/**
 * Single entry point for all STIG operations.
 */
object StigEngine {
    /**
     * Each method forwards the request unchanged to one command object and keeps no state here, so
     * behaviour and validation live in the commands.
     */
    fun initElement(request: InitElementRequest): InitElementResult = InitElementCommand.initElement(request)

    /**
     * Module setup goes to InitModuleCommand, which is a separate command from the element
     * initialisation above.
     */
    fun initModule(request: InitModuleRequest): InitModuleResult = InitModuleCommand.initModule(request)

    /**
     * Imports one component through ImportComponentCommand.
     */
    fun importComponent(request: ImportComponentRequest): ImportComponentResult =
        ImportComponentCommand.importComponent(request)

    /**
     * The batch form goes to its own command, ImportComponentsCommand, instead of calling
     * importComponent here once per item.
     */
    fun importComponents(request: ImportComponentsRequest): ImportComponentsResult =
        ImportComponentsCommand.importComponents(request)

    /**
     * The command method is named analyze rather than matching this name; bad input surfaces from
     * it as StigInputException.
     */
    fun analyzeComplexityAndFlow(request: AnalyzeComplexityAndFlowRequest): AnalyzeComplexityAndFlowResult =
        AnalyzeComplexityAndFlowCommand.analyze(request)

    /** The source interface inventory of an activity; [writeSourceInterfaceInventory] writes it, [readSourceInterfaceInventory] reads it. */
    fun extractSourceInterfaceInventory(request: SourceInterfaceInventoryRequest): SourceInterfaceInventory =
        SourceInterfaceInventoryCommand.extract(request)

    /**
     * No return type is declared, so this function returns whatever
     * SourceInterfaceInventoryCommand.write returns. Changing that return type also changes this
     * public signature.
     */
    fun writeSourceInterfaceInventory(path: Path, inventory: SourceInterfaceInventory) =
        SourceInterfaceInventoryCommand.write(path, inventory)

    /**
     * Nothing here catches errors, so any failure to read or parse the file at path reaches the
     * caller unchanged.
     */
    fun readSourceInterfaceInventory(path: Path): SourceInterfaceInventory = SourceInterfaceInventoryCommand.read(path)

    /** The analysis harness of an activity, generated from its inventory. */
    fun renderSourceAnalysisHarness(request: SourceAnalysisHarnessRequest): SourceAnalysisHarnessArtifacts =
        SourceInterfaceInventoryCommand.renderHarness(request)

    /**
     * The request goes to CheckCommand.check, and its CheckResult comes back as is.
     */
    fun check(request: CheckRequest): CheckResult = CheckCommand.check(request)

    /**
     * The command's method is named generate, not generateDocs.
     */
    fun generateDocs(request: GenerateDocsRequest): GenerateDocsResult = GenerateDocsCommand.generate(request)

    /**
     * The request type comes from the initsourceanalysis package, but the work is done by the
     * configuration command, which returns its own configuration result.
     */
    fun initSourceAnalysis(request: InitSourceAnalysisRequest): InitSourceCodeAnalysisConfigurationResult =
        InitSourceCodeAnalysisConfigurationCommand.initSourceAnalysis(request)

    /**
     * This uses the same command and result type as initSourceAnalysis, but takes the
     * configuration command's own request type.
     */
    fun initSourceCodeAnalysis(request: InitSourceCodeAnalysisConfigurationRequest): InitSourceCodeAnalysisConfigurationResult =
        InitSourceCodeAnalysisConfigurationCommand.initSourceCodeAnalysis(request)

    /**
     * The call is fully qualified because this object has a member with the same name. An
     * unqualified call would resolve to this member, not the top-level function, and would recurse
     * without end.
     */
    fun renderSourceAnalysisHandoff(request: SourceAnalysisHandoffRequest): SourceAnalysisHandoff =
        ai.melrora.stig.engine.commands.initsourceanalysis.renderSourceAnalysisHandoff(request)

    /**
     * Several commands expose a method named analyze, so the names on this facade are what tell
     * the function metrics analysis apart.
     */
    fun analyzeFunctionMetrics(request: AnalyzeFunctionMetricsRequest): AnalyzeFunctionMetricsResult =
        AnalyzeFunctionMetricsCommand.analyze(request)

    /**
     * This forwards to AnalyzeFunctionDescriptionsCommand.analyze, which is a different command
     * from the metrics analysis above.
     */
    fun analyzeFunctionDescriptions(request: AnalyzeFunctionDescriptionsRequest): AnalyzeFunctionDescriptionsResult =
        AnalyzeFunctionDescriptionsCommand.analyze(request)
}
