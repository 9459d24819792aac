package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * `stigSelfTest`: smoke test of a STIG module through Gradle (Kotlin bridge, cxxLibrary and a STIG analysis of it).
 * The analysis runs through the source analysis pipeline, which is not in this build yet, so the task fails and says
 * so instead of passing untested.
 */
@DisableCachingByDefault(because = "A smoke test runs every time it is asked for.")
abstract class StigSelfTestTask : DefaultTask() {
    @TaskAction
    fun selfTest() {
        throw GradleException("stigSelfTest needs the STIG source analysis pipeline, which is not in this build yet.")
    }
}
