/*
 * Gathers the navigation fragments carried by AddToNavigationCommand template tags, keys each one
 * by its module's output path relative to the output directory, and passes them in sorted path
 * order to StigNavigationAssets.write.
 */
package ai.melrora.stig.gradle.dokka

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.dokka.base.templating.AddToNavigationCommand
import org.jetbrains.dokka.base.templating.Command
import org.jetbrains.dokka.plugability.DokkaContext
import org.jetbrains.dokka.templates.CommandHandler
import org.jsoup.nodes.Element

/**
 * Fragments are put into memory and written once in `finish`, not per partial HTML file.
 */
class StigNavigationCommandHandler(private val context: DokkaContext) : CommandHandler {
    private val fragments = ConcurrentHashMap<String, Element>()

    override fun canHandle(command: Command): Boolean = command is AddToNavigationCommand

    override fun handleCommandAsTag(command: Command, body: Element, input: File, output: File) {
        command as AddToNavigationCommand
        // A command whose module name matches no configured module, or more than one, is dropped.
        val module = context.configuration.modules.singleOrNull { it.name == command.moduleName } ?: return
        val path = module.relativePathToOutputDirectory
            .relativeToOrSelf(context.configuration.outputDir)
            .invariantSeparatorsPath
        // Cloned so that later changes to body don't reach the stored copy; a second fragment for
        // the same path replaces the first.
        fragments[path] = body.clone()
    }

    override fun finish(output: File) {
        if (fragments.isEmpty()) return
        StigNavigationAssets.write(output, fragments.toSortedMap())
    }
}
