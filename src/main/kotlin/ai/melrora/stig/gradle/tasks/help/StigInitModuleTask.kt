/*
 * Scaffolds a STIG model library from Gradle. It resolves the requested module directory against
 * the project root and picks a package name, deriving one when none is given. It then passes
 * everything to StigEngine.initModule as a single request and logs the outcome along with each
 * file the engine reports. All options come from the command line. Conventions give every input a
 * value, so the action can read them without null checks.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initmodule.InitModuleRequest
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.config.applyStigBasePackagePrefix
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/** Creates and registers a STIG model library with its package structure. */
@DisableCachingByDefault(because = "Explicit source scaffolding outside build outputs.")
abstract class StigInitModuleTask : DefaultTask() {
    /**
     * There is no convention here, so whoever registers the task must set this property or get()
     * throws. Because it is marked Internal, it does not take part in up-to-date checks.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    @get:Input
    abstract val basePackagePrefix: Property<String>

    @get:Input
    @get:Option(option = "moduleDir", description = "Required. New module directory relative to the root project, e.g. interfaces/pecu.")
    abstract val moduleDir: Property<String>

    @get:Input
    @get:Option(option = "basePackage", description = "Kotlin package for shared declarations; defaults to the project prefix and module directory.")
    abstract val basePackage: Property<String>

    @get:Input
    @get:Option(option = "preview", description = "Show the intended files without changing project sources or settings.")
    abstract val preview: Property<Boolean>

    @get:Input
    abstract val mode: Property<WriteMode>

    /**
     * The raw command-line text is handed to WriteMode.parse, so the accepted spellings are
     * whatever that parser allows.
     */
    @Option(option = "mode", description = "Existing-file policy: CREATE_MISSING (default), OVERWRITE, or FAIL_IF_EXISTS.")
    fun optMode(raw: String) { mode.set(WriteMode.parse(raw)) }

    /**
     * Empty strings mean "not supplied". A blank moduleDir is rejected at the start of the action,
     * and a blank basePackage triggers package derivation.
     */
    init {
        moduleDir.convention("")
        basePackage.convention("")
        basePackagePrefix.convention("")
        preview.convention(false)
        mode.convention(WriteMode.CREATE_MISSING)
    }

    @TaskAction
    fun initialize() {
        require(moduleDir.get().isNotBlank()) { "--moduleDir is required." }
        val root = projectRoot.get().asFile.toPath()
        // normalize removes "." and ".." segments. For example, root /repo with
        // "interfaces/./pecu" becomes /repo/interfaces/pecu. An absolute moduleDir replaces the
        // root entirely, per Path.resolve.
        val directory = root.resolve(Path.of(moduleDir.get())).normalize()
        // A derived package is built from the path between root and directory and then passed
        // through the prefix helper. An explicit basePackage is used verbatim and never gets the
        // prefix.
        val packageName = if (basePackage.get().isBlank()) applyStigBasePackagePrefix(basePackagePrefix.get(), KotlinNames.packageFromPath(root, directory)) else basePackage.get()
        val result = StigEngine.initModule(InitModuleRequest(root, directory, packageName, mode.get(), preview.get()))
        val status = if (preview.get()) "Previewed" else "Initialized"
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "{} model library {}; settings updated: {}", status, directory, result.updatedSettings)
        result.files.forEach { stigReporter.lifecycle(StigLogEvent.ARTIFACT, "{}", it) }
    }
}
