package ai.melrora.stig.gradle.tasks.docs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * `stigPrepareReviewAssets`: writes the non-secret browser review settings of the documented modules
 * (`stig-review-config.json`), which Dokka ships as a custom asset of the HTML.
 */
@DisableCachingByDefault(because = "Writes one small JSON file.")
abstract class StigPrepareReviewAssetsTask : DefaultTask() {
    /** The `review { }` configuration as JSON. */
    @get:Input
    abstract val reviewConfiguration: Property<String>

    @get:Input
    abstract val reportBaseUrl: Property<String>

    /** The HEAD commit of the root project's repository; empty outside Git. */
    @get:Input
    abstract val revision: Property<String>

    /** The pull request of the CI review link (`-Pstig.ci.review.url`); absent without one. */
    @get:Input
    @get:Optional
    abstract val pullRequestNumber: Property<Int>

    @get:Input
    @get:Optional
    abstract val pullRequestUrl: Property<String>

    @get:Input
    abstract val moduleIds: ListProperty<String>

    @get:Input
    abstract val modulePaths: ListProperty<String>

    @get:Input
    abstract val excludedModules: ListProperty<String>

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    init {
        group = "stig - docs"
    }

    @TaskAction
    fun prepare() {
        val mapper = jacksonObjectMapper()
        val config = linkedMapOf(
            "schemaVersion" to 1,
            "review" to mapper.readTree(reviewConfiguration.get()),
            "reportBaseUrl" to reportBaseUrl.get(),
            "revision" to revision.get(),
            "pullRequestNumber" to pullRequestNumber.getOrElse(0),
            "pullRequestUrl" to pullRequestUrl.getOrElse(""),
            "modules" to moduleIds.get().zip(modulePaths.get()).map { (id, path) -> mapOf("id" to id, "path" to path) },
            "excludedModules" to excludedModules.get(),
        )
        val file = outputFile.get().asFile
        file.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, config)
    }
}
