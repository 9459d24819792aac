/*
 * Holds the command-line options shared by the flow-gap lifecycle tasks: two boolean inputs that
 * default to true and an optional archive password, which subclasses read when they report.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Shared option carrier for non-cacheable flow-gap lifecycle tasks.")
abstract class StigAnalyzeFlowGapsOptionsTask : DefaultTask() {

    @get:Input
    abstract val includeSource: Property<Boolean>

    @get:Input
    abstract val forceAdd: Property<Boolean>

    /** Optional AES-256 archive password; internal, so it is not a task input. */
    @get:Internal
    abstract val archivePassword: Property<String>

    init {
        includeSource.convention(true)
        forceAdd.convention(true)
    }

    @Option(
        option = "includeSource",
        description = "Copy the bounded P5/native-action/LLVM-debug source dependency closure (enabled by default).",
    )
    /**
     * Takes no value and sets true, which matches the convention set in init.
     */
    fun enableSourceCollection() {
        includeSource.set(true)
    }

    @Option(
        option = "forceAdd",
        description = "Run git add -f for the generated evidence ZIP (enabled by default).",
    )
    fun enableForceAdd() {
        forceAdd.set(true)
    }

    @Option(
        option = "password",
        description = "Encrypt ZIP contents with AES-256 using this password; omitted means an unencrypted archive.",
    )
    fun configureArchivePassword(value: String) {
        // Rejects empty or whitespace-only values such as "  " with an IllegalArgumentException.
        // When the option is never given, the property stays absent, and the summary shows that as
        // unencrypted.
        require(value.isNotBlank()) { "stigAnalyzeFlowGaps --password must not be blank." }
        archivePassword.set(value)
    }
}
