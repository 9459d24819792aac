package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import java.nio.file.Files

/**
 * Deletes a test's folder [dir] holding a copy of the example at [example] whose element `brake` built with Bazel. The
 * example's Bazel output base (its startup options, in brake/build.gradle) links into Bazel's install base: Bazel
 * removes it, and stops its server, itself; then no link leads out of the folder.
 */
internal fun removeBazelOutputsAndCleanUp(dir: File, example: File) {
    if (File(example, "brake/build/bazel").isDirectory) {
        ProcessBuilder("bazel", "--batch_cpu_scheduling", "--output_base=../brake/build/bazel", "--max_idle_secs=300", "clean", "--expunge")
            .directory(File(example, "native")).inheritIO().start().waitFor()
    }
    Files.walk(dir.toPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
}
