package ai.melrora.stig.engine.api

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

/**
 * Single entry point for all STIG operations.
 */
object StigEngine {
    /**
     * Each method forwards the request unchanged to one command object and keeps no state here, so
     * behaviour and validation live in the commands.
     */
    fun initElement(request: InitElementRequest): InitElementResult = InitElementCommand.initElement(request)

    fun initModule(request: InitModuleRequest): InitModuleResult = InitModuleCommand.initModule(request)

    fun importComponent(request: ImportComponentRequest): ImportComponentResult =
        ImportComponentCommand.importComponent(request)

    fun importComponents(request: ImportComponentsRequest): ImportComponentsResult =
        ImportComponentsCommand.importComponents(request)

    /**
     * The command method is named analyze rather than matching this name; bad input surfaces from
     * it as StigInputException.
     */
    fun analyzeComplexityAndFlow(request: AnalyzeComplexityAndFlowRequest): AnalyzeComplexityAndFlowResult =
        AnalyzeComplexityAndFlowCommand.analyze(request)

    fun check(request: CheckRequest): CheckResult = CheckCommand.check(request)

    fun generateDocs(request: GenerateDocsRequest): GenerateDocsResult = GenerateDocsCommand.generate(request)

    fun analyzeFunctionMetrics(request: AnalyzeFunctionMetricsRequest): AnalyzeFunctionMetricsResult =
        AnalyzeFunctionMetricsCommand.analyze(request)

    fun analyzeFunctionDescriptions(request: AnalyzeFunctionDescriptionsRequest): AnalyzeFunctionDescriptionsResult =
        AnalyzeFunctionDescriptionsCommand.analyze(request)
}
