/*
 * Collects the Gradle inputs for a Dokka plugin and turns them into one JSON string. The abstract
 * properties and file collections carry Gradle input annotations, so changing any of them
 * invalidates the documentation task. The init block gives every property a convention value; the
 * file collections get none and start empty. jsonEncode reads every member into an ordered map,
 * sorts file paths and zips the parallel repository lists into one object per repository root.
 */
package ai.melrora.stig.gradle.dokka

import com.fasterxml.jackson.databind.ObjectMapper
import javax.inject.Inject
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.jetbrains.dokka.gradle.engine.plugins.DokkaPluginParametersBaseSpec

/**
 * Gradle inputs consumed by the Stig Dokka plugin.
 *
 * ## Input fingerprinting
 * Simple [Property] and collection values participate directly in task input
 * fingerprints. The model module classpath is modeled as [modelClasspath]
 * so Gradle snapshots the model jars as a classpath.
 *
 * ## Ordering safety
 * File collections are sorted by canonical path before encoding to keep the
 * JSON output stable.
 */
abstract class StigDokkaPluginParameters @Inject constructor(name: String) :
    DokkaPluginParametersBaseSpec(
        name,
        "ai.melrora.stig.gradle.dokka.StigDokkaPlugin",
    ) {

    /**
     * Defaults to false through its convention, and jsonEncode falls back to false again with
     * getOrElse, so an unset flag still encodes as false.
     */
    @get:Input
    abstract val enabled: Property<Boolean>

    @get:Input
    abstract val modelLibrary: Property<Boolean>

    /**
     * Defaults to "FULL"; jsonEncode writes the string as is, without checking it against any
     * known set of modes.
     */
    @get:Input
    abstract val modelDocumentationMode: Property<String>

    /**
     * Defaults to -1 and is passed through unchanged; jsonEncode does not interpret it or check
     * its range.
     */
    @get:Input
    abstract val modelDocumentationMaxTextLength: Property<Int>

    /**
     * Keyed by string and written as a nested JSON object; an empty map, the convention, encodes
     * as {}.
     */
    @get:Input
    abstract val modelDocumentationModes: MapProperty<String, String>

    @get:Input
    abstract val modelDocumentationTextLimits: MapProperty<String, Int>

    /**
     * Holds JSON text rather than a structure; jsonEncode parses it with readTree and embeds the
     * result under "review", so malformed text makes encoding throw, while the "{}" convention
     * yields an empty object.
     */
    @get:Input
    abstract val reviewConfiguration: Property<String>

    @get:Input
    abstract val reviewModuleId: Property<String>

    /**
     * Defaults to "" and is read with get(), so it relies on that convention or a configured value
     * to encode without failing.
     */
    @get:Input
    abstract val elementId: Property<String>

    @get:Classpath
    abstract val modelClasspath: ConfigurableFileCollection

    /**
     * Fingerprinted the same way as modelClasspath and likewise encoded as sorted canonical paths,
     * so the classpath order is not kept in the JSON.
     */
    @get:Classpath
    abstract val modelOutputClasspath: ConfigurableFileCollection

    @get:Input
    abstract val modelModuleDirectories: MapProperty<String, String>

    @get:Input
    abstract val logicalOwnerProjects: MapProperty<String, String>

    @get:Input
    abstract val explicitContextModules: ListProperty<String>

    /**
     * RELATIVE path sensitivity keeps the fingerprint stable when the project directory moves,
     * although jsonEncode writes absolute canonical paths for these files.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sourceRoots: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val documentationFiles: ConfigurableFileCollection

    @get:Input
    abstract val documentationModules: MapProperty<String, String>

    @get:Input
    abstract val includeOrigins: MapProperty<String, String>

    @get:Input
    abstract val moduleIntroSources: MapProperty<String, String>

    /**
     * Encoded like sourceRoots; an empty collection gives an empty JSON array.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val issuesFiles: ConfigurableFileCollection

    @get:Input
    abstract val modelCheckTable: Property<String>

    @get:Input
    abstract val modelCheckDiagnostics: Property<String>

    /**
     * Defaults to true, unlike most flags here, which default to false.
     */
    @get:Input
    abstract val inlineIssues: Property<Boolean>

    @get:Input
    abstract val generatedSourceRoots: ListProperty<String>

    /**
     * A path kept as a string, so Gradle compares its text and never looks at the directory.
     */
    @get:Input
    abstract val projectRoot: Property<String>

    @get:Input
    abstract val elementDirectory: Property<String>

    /**
     * The three source-link flags default to view on, edit off and IDE links on.
     */
    @get:Input
    abstract val viewSourceLinks: Property<Boolean>

    @get:Input
    abstract val editSourceLinks: Property<Boolean>

    @get:Input
    abstract val ideaSourceLinks: Property<Boolean>

    @get:Input
    abstract val moduleQuickLinksEnabled: Property<Boolean>

    @get:Input
    abstract val modulePackagePrefix: Property<String>

    @get:Input
    abstract val moduleImagesPrefix: Property<String>

    @get:Input
    abstract val moduleViewpointPathPrefix: Property<String>

    /**
     * Sets how many entries "repos" has; each other repo list is read by the same index as this
     * one.
     */
    @get:Input
    abstract val repoRoots: ListProperty<String>

    @get:Input
    abstract val repoRemoteUrls: ListProperty<String>

    @get:Input
    abstract val repoRemotePaths: ListProperty<String>

    @get:Input
    abstract val repoCommits: ListProperty<String>

    @get:Input
    abstract val repoSourceCommits: ListProperty<String>

    @get:Input
    abstract val repoCodeBrowsers: ListProperty<String>

    @get:Input
    abstract val repoEditRefs: ListProperty<String>

    @get:Input
    abstract val repoIdeaOrigins: ListProperty<String>

    /**
     * Conventions apply only while no value is set, so a build script value always takes
     * precedence.
     */
    init {
        enabled.convention(false)
        modelLibrary.convention(false)
        modelDocumentationMode.convention("FULL")
        modelDocumentationMaxTextLength.convention(-1)
        modelDocumentationModes.convention(emptyMap())
        modelDocumentationTextLimits.convention(emptyMap())
        reviewConfiguration.convention("{}")
        reviewModuleId.convention("")
        inlineIssues.convention(true)
        modelCheckTable.convention("")
        modelCheckDiagnostics.convention("")
        elementId.convention("")

        generatedSourceRoots.convention(emptyList())
        documentationModules.convention(emptyMap())
        includeOrigins.convention(emptyMap())
        moduleIntroSources.convention(emptyMap())
        modelModuleDirectories.convention(emptyMap())
        logicalOwnerProjects.convention(emptyMap())
        explicitContextModules.convention(emptyList())
        projectRoot.convention("")
        elementDirectory.convention("")
        viewSourceLinks.convention(true)
        editSourceLinks.convention(false)
        ideaSourceLinks.convention(true)
        moduleQuickLinksEnabled.convention(false)
        modulePackagePrefix.convention("")
        moduleImagesPrefix.convention("")
        moduleViewpointPathPrefix.convention("")
        repoRoots.convention(emptyList())
        repoRemoteUrls.convention(emptyList())
        repoRemotePaths.convention(emptyList())
        repoCommits.convention(emptyList())
        repoSourceCommits.convention(emptyList())
        repoCodeBrowsers.convention(emptyList())
        repoEditRefs.convention(emptyList())
        repoIdeaOrigins.convention(emptyList())
    }

    /**
     * Encodes the plugin parameters as JSON.
     *
     * File collections are written as sorted canonical paths so an identical
     * set of inputs yields the same JSON text. Repository lists are zipped by
     * index into one entry per repository root, missing values becoming "".
     */
    override fun jsonEncode(): String {
        // A fresh mapper on each call; another new ObjectMapper parses reviewConfiguration.
        val mapper = ObjectMapper()

        // mapOf keeps insertion order, so the JSON keys always come out in this order. For repos,
        // when repoRoots is ["a","b"] and repoCommits is ["c1"], the result has two entries whose
        // commits are "c1" and ""; entries in other lists beyond the length of repoRoots are
        // dropped.
        val json = mapOf(

            "enabled" to enabled.getOrElse(false),

            "modelLibrary" to modelLibrary.get(),

            "modelDocumentationMode" to modelDocumentationMode.get(),

            "modelDocumentationMaxTextLength" to modelDocumentationMaxTextLength.get(),

            "modelDocumentationModes" to modelDocumentationModes.get(),

            "modelDocumentationTextLimits" to modelDocumentationTextLimits.get(),

            "review" to ObjectMapper().readTree(reviewConfiguration.getOrElse("{}")),

            "reviewModuleId" to reviewModuleId.getOrElse(""),

            "elementId" to elementId.get(),

            // Canonical absolute paths, sorted for stable output
            "modelClasspath" to modelClasspath.files.map { it.canonicalPath }.sorted(),

            "modelOutputClasspath" to modelOutputClasspath.files.map { it.canonicalPath }.sorted(),

            "modelModuleDirectories" to modelModuleDirectories.get(),

            "logicalOwnerProjects" to logicalOwnerProjects.get(),

            "explicitContextModules" to explicitContextModules.get(),

            // Canonical absolute paths, sorted for stable output
            "sourceRoots" to sourceRoots.files.map { it.canonicalPath }.sorted(),

            "documentationFiles" to documentationFiles.files.map { it.canonicalPath }.sorted(),

            "documentationModules" to documentationModules.get(),

            "includeOrigins" to includeOrigins.get(),

            "moduleIntroSources" to moduleIntroSources.get(),

            // Canonical absolute paths, sorted for stable output
            "issuesFiles" to issuesFiles.files.map { it.canonicalPath }.sorted(),

            "modelCheckTable" to modelCheckTable.get(),

            "modelCheckDiagnostics" to modelCheckDiagnostics.get(),

            "inlineIssues" to inlineIssues.get(),

            "generatedSourceRoots" to generatedSourceRoots.getOrElse(emptyList()),

            "projectRoot" to projectRoot.getOrElse(""),

            "elementDirectory" to elementDirectory.getOrElse(""),

            "viewSourceLinks" to viewSourceLinks.getOrElse(true),

            "editSourceLinks" to editSourceLinks.getOrElse(false),

            "ideaSourceLinks" to ideaSourceLinks.getOrElse(true),

            "moduleQuickLinksEnabled" to moduleQuickLinksEnabled.getOrElse(false),

            "modulePackagePrefix" to modulePackagePrefix.getOrElse(""),

            "moduleImagesPrefix" to moduleImagesPrefix.getOrElse(""),

            "moduleViewpointPathPrefix" to moduleViewpointPathPrefix.getOrElse(""),

            "repos" to repoRoots.getOrElse(emptyList()).indices.map { index ->
                mapOf(
                    "root" to repoRoots.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "remoteUrl" to repoRemoteUrls.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "remotePath" to repoRemotePaths.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "commit" to repoCommits.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "sourceCommit" to repoSourceCommits.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "codeBrowser" to repoCodeBrowsers.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "editRef" to repoEditRefs.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                    "ideaOrigin" to repoIdeaOrigins.getOrElse(emptyList()).getOrNull(index).orEmpty(),
                )
            },

        )

        // Jackson writes the maps, lists and the parsed review tree as compact JSON, and its
        // processing exceptions propagate to the caller.
        return mapper.writeValueAsString(json)
    }

    companion object {

        /**
         * Holds the same class name that the constructor passes to DokkaPluginParametersBaseSpec.
         */
        const val STIG_DOKKA_PLUGIN_FQN = "ai.melrora.stig.gradle.dokka.StigDokkaPlugin"

        /**
         * Its value is "stigExecutableModel"; no code in this class reads it.
         */
        const val PARAMETERS_NAME = "stigExecutableModel"
    }
}
