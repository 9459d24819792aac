/*
 * Holds the inputs shared by the model tasks and a helper that loads the compiled model and passes
 * its bindings to a subclass action. Loading uses both classpaths, the project directory, and a
 * new ModelScope. The action runs while the loaded model is open, and use closes it when the
 * action returns or throws.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.engine.model.ModelBindings
import ai.melrora.stig.engine.model.ModelModule
import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.ModelScope
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Loads current compiled model declarations; subclasses define their output behavior.")
abstract class StigModelTask : DefaultTask() {
    /**
     * Internal, so the project path is not part of the task fingerprint.
     */
    @get:Internal abstract val projectRoot: DirectoryProperty
    @get:Input abstract val modules: ListProperty<ModelModule>
    /**
     * Classpath inputs are fingerprinted as a runtime classpath, so the order of entries matters.
     */
    @get:Classpath abstract val modelClasspath: ConfigurableFileCollection
    @get:Classpath abstract val modelOutputClasspath: ConfigurableFileCollection
    @get:InputFiles @get:PathSensitive(PathSensitivity.RELATIVE) abstract val kotlinSources: ConfigurableFileCollection
    /**
     * With no modules configured, ModelBindings.from receives an empty list.
     */
    init { modules.convention(emptyList()) }

    /** Loads the compiled model inside a fresh model scope and runs [action] on its bindings. */
    protected fun <T> withBindings(allowEmpty: Boolean = false, action: (ModelBindings) -> T): T =
        ModelScope.with(ModelScope()) {
            // The loader reports problems through the callback instead of throwing. Each message
            // is collected with its cause's message appended and checked once loading returns.
            val errors = mutableListOf<String>()
            CompiledModelLoader().load(
                CompiledModelLoader.Request(
                    modelClasspath.files.toList(), modelOutputClasspath.files.toList(),
                    projectRoot.get().asFile, projectRoot.get().asFile, true,
                ),
            ) { message, cause -> errors += "$message: ${cause?.message.orEmpty()}" }.use { model ->
                require(errors.isEmpty()) {
                    "Cannot read canonical Kotlin declarations. Compile/check the existing model in a separate invocation first.\n${errors.joinToString("\n")}"
                }
                val bindings = ModelBindings.from(model, modules.get())
                // Unless allowEmpty is set, the action never runs with bindings that have no
                // targets.
                require(allowEmpty || bindings.targets.isNotEmpty()) {
                    "No compiled canonical elements are available. Initialize missing modules and run stigCheckModel once before the first import."
                }
                action(bindings)
            }
        }
}
