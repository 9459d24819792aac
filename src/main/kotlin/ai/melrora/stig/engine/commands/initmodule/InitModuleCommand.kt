/*
 * Validates the module folder and package, then writes the build file from a template and
 * module.md through writeFileWithMode. It creates the package folder and registers the module in
 * the root settings through InitElementCommand.updateSettings. A preview creates no folder. The
 * result leaves out the files the write mode skipped.
 */
package ai.melrora.stig.engine.commands.initmodule

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteAction
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.commands.initelement.InitElementCommand
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path

/**
 * Creates a model library: a Gradle module whose build file declares it a MODEL_LIBRARY, its package folder under
 * src/main/kotlin with the module and package documentation, and its include in the root settings.gradle.kts.
 */
object InitModuleCommand {
    private val log = KotlinLogging.logger {}

    private const val libraryBuildTemplate: String = "ai/melrora/stig/engine/templates/model-library-build.gradle.kts"

    fun initModule(request: InitModuleRequest): InitModuleResult {
        val rootDir = request.repositoryRoot.toAbsolutePath().normalize()
        val moduleDir = rootDir.resolve(request.moduleDir).normalize()
        // After normalizing, the module must lie strictly below the root: the root itself, or a
        // path that escapes it such as ../other, is rejected.
        if (moduleDir == rootDir || !moduleDir.startsWith(rootDir)) {
            throw StigInputException("moduleDir must lie below the repository root $rootDir: ${request.moduleDir}")
        }
        // An existing folder is accepted, so the command can run again on a module.
        if (Files.exists(moduleDir) && !Files.isDirectory(moduleDir)) {
            throw StigInputException("moduleDir must be a directory: $moduleDir")
        }
        // Blank segments are dropped, so " com..acme " becomes [com, acme] and then com.acme.
        val packageSegments = request.basePackage.trim().split('.').filter { it.isNotBlank() }
        if (packageSegments.isEmpty()) throw StigInputException("basePackage must not be blank")
        val packageName = packageSegments.joinToString(".")

        // ":interfaces:pecu" for interfaces/pecu, so nested modules keep their place in the project tree.
        val relative = rootDir.relativize(moduleDir)
        val gradlePath = relative.joinToString(":", prefix = ":") { it.toString() }
        // The folder's last segment fills the template placeholder and the headings of module.md.
        val moduleName = relative.fileName.toString()
        val sourceRoot = moduleDir.resolve("src/main/kotlin")
        val files = listOf(
            moduleDir.resolve("build.gradle.kts") to InitElementCommand.loadTemplate(libraryBuildTemplate)
                .replace("{{MODULE_NAME}}", moduleName),
            sourceRoot.resolve("module.md") to "# Module $moduleName\n\nSTIG model library $moduleName.\n\n" +
                "# Package $packageName\n\nShared model declarations of $moduleName.\n",
        )
        // Each file follows the request's write mode and preview flag, and the outcomes decide
        // which paths the result lists.
        val outcomes = files.map { (path, content) -> writeFileWithMode(path, content, request.mode, request.preview) }
        // The package folder follows the segments, e.g. com/acme, and is created even when the
        // mode skipped both files.
        if (!request.preview) Files.createDirectories(sourceRoot.resolve(packageSegments.joinToString("/")))

        val updatedSettings = InitElementCommand.updateSettings(
            rootDir, moduleDir, gradlePath, ViewpointsPlacement.DIRECT, request.preview,
        )
        log.info { "InitModule ${if (request.preview) "previewed" else "finished"} for $moduleDir" }
        // Skipped files are left out, so files lists only what was written or would be.
        return InitModuleResult(
            files = outcomes.filter { it.action != WriteAction.SKIPPED }.map { it.path },
            updatedSettings = updatedSettings,
        )
    }
}
