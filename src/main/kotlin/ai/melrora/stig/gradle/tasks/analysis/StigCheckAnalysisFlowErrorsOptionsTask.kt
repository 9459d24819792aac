/*
 * Holds the command-line options shared by flow-gap lifecycle tasks: source collection, forced git
 * add, and an optional archive password.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because = "Shared option carrier for non-cacheable flow-gap lifecycle tasks.",
)
abstract class StigCheckAnalysisFlowErrorsOptionsTask : DefaultTask() {
    /**
     * The defaults are source collection on and forced add off. The password stays absent unless
     * the option supplies one.
     */
    init {
        includeSource.convention(true)
        forceAdd.convention(false)
    }

    @get:Input abstract val includeSource: Property<Boolean>

    @get:Input abstract val forceAdd: Property<Boolean>

    /**
     * This property is Internal, so the password is not recorded as a task input used for
     * up-to-date checks.
     */
    @get:Internal abstract val archivePassword: Property<String>

    @Option(
        option = "includeSource",
        description =
            "Copy the bounded P5/native-action/LLVM-debug source dependency closure (enabled by default).",
    )
    fun enableSourceCollection() {
        includeSource.set(true)
    }

    @Option(
        option = "forceAdd",
        description = "Explicitly run git add -f for the generated evidence ZIP (disabled by default).",
    )
    fun enableForceAdd() {
        forceAdd.set(true)
    }

    @Option(
        option = "password",
        description =
            "Encrypt ZIP contents with AES-256 using this password; omitted means an unencrypted archive.",
    )
    fun configureArchivePassword(value: String) {
        // require throws IllegalArgumentException for an empty or whitespace-only value. A blank
        // password is therefore rejected instead of being treated as omitted.
        require(value.isNotBlank()) { "stigCheckAnalysisFlowErrors --password must not be blank." }
        archivePassword.set(value)
    }
}
