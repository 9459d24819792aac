/*
 * Describes one Highway JSON export: which subject, elements and viewpoints to write, and where.
 * The setters only collect values, and export() copies them into an engine ModelExport. The
 * modules field is internal and is not read here, because export takes its module set as an
 * argument.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.model.ModelExport
import ai.melrora.stig.engine.model.ModelExportSubject
import ai.melrora.stig.engine.model.ModelFormat
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.references.StigRepoFile

import java.io.File

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

public class ModelExportDsl internal constructor(private val projectRoot: File) {
    public var enabled: Boolean = true
    public var what: ModelExportSubject = ModelExportSubject.MODEL
    /**
     * Linked sets keep insertion order and drop duplicate names.
     */
    internal val modules = linkedSetOf<String>()
    private val elements = linkedSetOf<String>()
    private val viewpoints = linkedSetOf<Viewpoint>()
    private var destination: File? = null

    public fun fromModules(vararg selected: String) {
        modules.addAll(selected)
    }

    public fun elements(vararg selected: String) {
        elements.addAll(selected)
    }

    public fun viewpoints(vararg selected: Viewpoint) {
        viewpoints.addAll(selected)
    }

    /**
     * A relative path is resolved against the project root, and a rooted path is used as given.
     * Each output call replaces the destination set by any earlier one.
     */
    public fun output(path: String) {
        destination = projectRoot.resolve(path)
    }

    public fun output(file: File) {
        destination = file
    }

    public fun output(file: StigRepoFile) {
        destination = file.file
    }

    /**
     * The provider is read right away, so it must already hold a value at configuration time, and
     * later changes to it are not seen.
     */
    public fun output(file: Provider<RegularFile>) {
        destination = file.get().asFile
    }

    internal fun export(resolvedModules: Set<String>): ModelExport {
        // Fails with IllegalArgumentException when no output overload was called.
        val output = requireNotNull(destination) { "Specify export output(path)." }
        return ModelExport(
            what = what,
            format = ModelFormat.HIGHWAY_JSON,
            modules = resolvedModules,
            elements = elements.toSet(),
            viewpoints = viewpoints.toSet(),
            destination = output,
        )
    }
}
