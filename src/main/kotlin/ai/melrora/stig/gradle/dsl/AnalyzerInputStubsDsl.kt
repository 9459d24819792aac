package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.references.StigRepoFile

/**
 * DSL for stub enrichment. Controls whether stubs are enabled and the
 * user-supplied `-iquote` paths and stub sources.
 */
class AnalyzerInputStubsDsl {
    private val enabledProperty = CascadingDslProperty(true)
    /** Enable stubs. Default on. */
    var enabled: Boolean by enabledProperty
    internal val enabledOverride get() = enabledProperty.override

    private val iQuotePathsProperty = CascadingDslProperty<List<String>>(emptyList())
    var iQuotePaths: List<String> by iQuotePathsProperty
    internal val iQuotePathsOverride get() = iQuotePathsProperty.override

    private val stubSourcesProperty = CascadingDslProperty<List<String>>(emptyList())
    var stubSources: List<String> by stubSourcesProperty
    internal val stubSourcesOverride get() = stubSourcesProperty.override

    /** Add the absolute path of a [StigRepoFile] to [iQuotePaths]. */
    fun iQuotePath(path: StigRepoFile) {
        // Each call assigns a new list through the property instead of mutating the old one. List
        // plus does not deduplicate, so adding the same file twice keeps both entries.
        iQuotePaths = iQuotePaths + path.file.absolutePath
    }

    /** Add the root directory of a [StigRepoDir] to [iQuotePaths]. */
    fun iQuotePath(dir: StigRepoDir) {
        // The directory's rootDir is stored as an absolute path, just as a file is.
        iQuotePaths = iQuotePaths + dir.rootDir.absolutePath
    }

    /** Add stub source files by their absolute paths. */
    fun stubSource(vararg files: StigRepoFile) {
        stubSources = stubSources + files.map { it.file.absolutePath }
    }

    /** Add stub source files by raw path. */
    fun stubSource(vararg paths: String) {
        // Raw paths are stored exactly as given and are not made absolute, unlike the StigRepoFile
        // overload.
        stubSources = stubSources + paths.toList()
    }
}
