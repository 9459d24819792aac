/*
 * Marks chosen function rewrite rules as CONFIRMED by rewriting the text of the root Gradle build
 * file. The registry is parsed from JSON, narrowed first by the optional module paths and then by
 * the optional exact identities, and checked: no unknown names, a non-empty result, and no rule
 * for which requiresConcreteModel holds. The rewritten script always goes to the candidate
 * directory. It replaces the root file only outside preview, when the text differs, and when the
 * file is unchanged since it was read. A JSON report is written last.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.common.writeStringAtomically
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.confirmFunctionRewriteRules
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.requiresConcreteModel
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Explicit maintenance command updates the project registry in its root Gradle file.")
abstract class StigConfirmFunctionRewriteRulesTask : DefaultTask() {
  init {
    // These conventions let get() return empty values when nothing is set. With no --modules,
    // modules.get() is empty, and that case selects the whole registry.
    availableModules.convention(emptyMap())
    availableRuleIdentities.convention(emptyMap())
    modules.convention(emptyList())
    functions.convention(emptyList())
    preview.convention(false)
    // The task is never up to date, so every invocation runs again even when its declared inputs
    // and outputs look unchanged.
    outputs.upToDateWhen { false }
  }

  @get:Internal
  abstract val availableModules: MapProperty<String, StigAnalysisEvidenceModule>

  @get:Internal
  abstract val availableRuleIdentities: MapProperty<String, List<String>>

  @get:Input
  abstract val transformRegistryJson: Property<String>

  @get:Input
  @get:Option(option = "modules", description = "Select shared rules used by these comma-separated absolute activity project paths; repeatable. Omit to select project registry rules directly.")
  abstract val modules: ListProperty<String>

  @get:Input
  @get:Option(option = "function", description = "Exact project registry rule identity whose semantic review is complete; repeatable. Omit to confirm every selected rule.")
  abstract val functions: ListProperty<String>

  @get:Input
  abstract val preview: Property<Boolean>

  @get:InputFile
  @get:PathSensitive(PathSensitivity.NONE)
  abstract val rootBuildFile: RegularFileProperty

  @get:OutputDirectory
  abstract val candidateDirectory: DirectoryProperty

  @get:OutputFile
  abstract val reportFile: RegularFileProperty

  @Option(option = "preview", description = "Write the proposed root Gradle file and status report without updating the project registry.")
  fun enablePreview() {
    preview.set(true)
  }

  @TaskAction
  fun confirm() {
    val mapper = jacksonObjectMapper()
    val registry: BitcodeTransformRegistryConfig = mapper.readValue(transformRegistryJson.get(), BitcodeTransformRegistryConfig::class.java)
    val requested = functions.get()
    // Example: ["a", "a"] fails the distinct check and " a" fails the trim check.
    require(requested.all { it.isNotBlank() && it == it.trim() } && requested.distinct().size == requested.size) {
      "--function requires distinct, non-blank exact registry identities without surrounding whitespace."
    }
    // Module lookup runs only when paths were given.
    val selectedModules = if (modules.get().isEmpty()) emptyList() else selectAnalysisEvidenceModules(modules.get(), availableModules.get())
    val moduleRules = selectedModules.flatMap { availableRuleIdentities.get()[it.projectPath] ?: emptyList() }.toSet()
    val selected = registry.rules.filter {
      modules.get().isEmpty() || analysisTransformIdentity(it) in moduleRules
    }
    val available = selected.map { analysisTransformIdentity(it) }.toSet()
    // Unknown is judged against the selected rules, not the full registry. A registry rule outside
    // the chosen modules is therefore rejected here.
    val unknown = requested.filterNot { it in available }
    require(unknown.isEmpty()) {
      "No selected project registry rule for: ${unknown.joinToString()}. Use its exact identity, including [llvm=...] when configured."
    }
    // Sorting by identity gives a stable order for the rewrite call and the report.
    val rules = selected
      .filter { requested.isEmpty() || analysisTransformIdentity(it) in requested }
      .sortedBy(::analysisTransformIdentity)
    require(rules.isNotEmpty()) { "No project registry rules were selected." }
    require(rules.none(::requiresConcreteModel)) {
      "Cannot confirm UNKNOWN models: ${rules.filter(::requiresConcreteModel).joinToString { analysisTransformIdentity(it) }}. Define and review their concrete behavior first."
    }
    val script = rootBuildFile.get().asFile
    val original = script.readText()
    val updated = confirmFunctionRewriteRules(original, rules.map(::analysisTransformIdentity))
    val candidate = candidateDirectory.get().asFile.resolve("build.gradle.kts")
    // The candidate is written even in preview, so the proposed file can always be inspected.
    writeStringAtomically(candidate.toPath(), updated)
    // Refuse to overwrite the root build file if it was edited while the candidate was prepared.
    require(script.readText() == original) {
      "The project registry changed while preparing confirmation; no source was updated."
    }
    // Writing is skipped when the text is identical, leaving the file untouched.
    if (!preview.get() && updated != original) writeStringAtomically(script.toPath(), updated)
    val output = reportFile.get().asFile
    output.parentFile.mkdirs()
    // Changed reports whether the text would differ, so in preview it can be true while nothing on
    // disk was updated.
    mapper.writerWithDefaultPrettyPrinter().writeValue(output, FunctionRewriteConfirmationReport(
      preview = preview.get(),
      registry = script.absolutePath,
      changed = original != updated,
      selectedModules = selectedModules.map { it.projectPath },
      rules = rules.map { FunctionRewriteConfirmationRule(analysisTransformIdentity(it), it.reviewStatus) },
    ))
    // The verb reflects preview ("Prepared") versus an actual update ("Recorded").
    stigReporter.lifecycle(StigLogEvent.PROGRESS, "{} {} shared project registry rule(s) as CONFIRMED: {}", if (preview.get()) "Prepared" else "Recorded", rules.size, output.absolutePath)
  }
}
