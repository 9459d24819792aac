/*
 * Checks at execution time that configured paths exist and are of the expected kind, and
 * optionally that they resolve inside a repo root; it fails the build with one combined report.
 * check walks every PathCheck and collects all problems instead of stopping at the first. It then
 * either logs a success line or throws a GradleException listing them. resolveRepoRoot derives the
 * root that a PathCheck can carry from the project's repo profiles.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.config.StigProjectConfigContext
import java.io.File
import java.io.Serializable
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Validation-only task; no outputs to cache.")
abstract class StigCheckConfigTask : DefaultTask() {
    data class PathCheck(
        val label: String,
        val file: File,
        val kind: PathKind,
        val repoRoot: File? = null,
    ) : Serializable

    enum class PathKind { FILE, DIRECTORY }

    @get:Input
    abstract val pathsToValidate: ListProperty<PathCheck>

    @get:Input
    abstract val modulePath: Property<String>

    init {
        // With these conventions, a task with nothing configured takes the empty-list early return
        // and logs an empty module path.
        pathsToValidate.convention(emptyList())
        modulePath.convention("")
    }

    @TaskAction
    fun check() {
        val checks = pathsToValidate.get()
        if (checks.isEmpty()) {
            logger.lifecycle("✓ ${modulePath.get()}: no paths to validate")
            return
        }

        val errors = mutableListOf<String>()
        for (pc in checks) {
            val f = pc.file
            // A missing path skips the kind and root checks, so it adds exactly one error.
            if (!f.exists()) {
                errors += "${pc.label}: does not exist: ${f.absolutePath}"
                continue
            }
            when (pc.kind) {
                PathKind.FILE ->
                    if (!f.isFile) {
                        errors += "${pc.label}: expected a file but found a directory: ${f.absolutePath}"
                    }

                PathKind.DIRECTORY ->
                    if (!f.isDirectory) {
                        errors += "${pc.label}: expected a directory but found a file: ${f.absolutePath}"
                    }
            }
            // The canonical path must stay inside the repo root (or be the root itself).
            pc.repoRoot?.let { root ->
                val canonicalRoot = root.canonicalPath + File.separator
                val canonicalFile = f.canonicalPath
                // The trailing separator stops sibling prefixes from matching: root /repo must not
                // accept /repo-other/x. Because of that separator, the root itself needs the
                // separate equality test.
                if (!canonicalFile.startsWith(canonicalRoot) && canonicalFile != root.canonicalPath) {
                    errors += "${pc.label}: resolved path escapes its repo root. File: $canonicalFile, repo root: ${root.canonicalPath}"
                }
            }
        }

        if (errors.isEmpty()) {
            logger.lifecycle("✓ ${modulePath.get()}: all ${checks.size} configured path(s) validated")
            return
        }

        val msg =
            buildString {
                appendLine("✗ ${modulePath.get()}: ${errors.size} path problem(s):")
                errors.forEach { appendLine("    • $it") }
            }
        throw GradleException(msg)
    }

    companion object {
        fun resolveRepoRoot(
            context: StigProjectConfigContext,
            repoName: String,
        ): File? {
            // An unknown repo name returns null, so no root check is made. A profile without
            // implementationRoot falls back to settingsDir, and a relative root is resolved
            // against settingsDir.
            val profile = context.reposByName[repoName] ?: return null
            return profile.implementationRoot?.let { root ->
                val dir = File(root)
                if (dir.isAbsolute) {
                    dir
                } else {
                    File(context.settingsDir, root)
                }
            } ?: context.settingsDir
        }
    }
}
