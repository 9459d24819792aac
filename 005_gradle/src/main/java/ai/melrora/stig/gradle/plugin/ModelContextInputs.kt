package ai.melrora.stig.gradle.plugin

import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

/**
 * Inputs for aggregating Model Contexts: the resolved classpath and outputs, the producing directories,
 * the logical owners of each id and the explicitly selected modules.
 */
internal class ModelContextInputs(
    val classpath: FileCollection,
    val outputs: FileCollection,
    val directories: Provider<Map<String, String>>,
    val logicalOwners: Provider<Map<String, String>>,
    val explicitModules: Provider<List<String>>,
)
