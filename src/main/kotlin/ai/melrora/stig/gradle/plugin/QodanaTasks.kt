package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.qodana.QodanaGate
import ai.melrora.stig.gradle.qodana.QodanaToolchain
import org.gradle.api.Project
import org.jetbrains.qodana.QodanaPluginExtension
import org.jetbrains.qodana.tasks.QodanaScanTask

/** Registers `stigExtendedCheckModel` on the root project: `stigCheckModel` plus a native,
 *  pinned Qodana scan whose results must pass [QodanaGate]. */
fun registerStigExtendedCheckModel(project: Project) {
  // Subprojects return before applying the plugin, so the aggregator exists once.
  if (project != project.rootProject) return
  project.pluginManager.apply("org.jetbrains.qodana")
  project.extensions.configure(QodanaPluginExtension::class.java) { qodana ->
    qodana.resultsPath.set(project.layout.buildDirectory.dir("qodana/results").map { it.asFile.absolutePath })
    qodana.cachePath.set(project.layout.buildDirectory.dir("qodana/cache").map { it.asFile.absolutePath })
  }
  // Checked at configuration time, not when the scan runs.
  val hasOwnQodanaConfig =
    project.rootProject.file("qodana.yaml").exists() || project.rootProject.file("qodana.yml").exists()
  val installation = project.layout.buildDirectory.dir("qodana/toolchain")
  project.tasks
    .named("qodanaScan", QodanaScanTask::class.java) { t ->
      t.description = "Runs the pinned Qodana JVM Community analyzer natively, without Docker."
      // This only orders the two tasks; stigExtendedCheckModel's dependsOn is what makes both run.
      t.mustRunAfter("stigCheckModel")
      // Pin the analyzer version: no nightly builds
      t.useNightly.set(false)
      // Any later attempt to set this property fails instead of enabling nightly builds.
      t.useNightly.disallowChanges()
      // Ensure no external override of the distribution
      t.environment.remove("QODANA_DIST")
      // Prepare the toolchain at execution time and point the scan at it
      t.doFirst { task ->
        val scan = task as QodanaScanTask
        // Runs in doFirst so the toolchain is prepared only when the scan executes; its returned
        // path feeds both the CLI path and the arguments.
        val ide = QodanaToolchain.prepare(installation.get().asFile.toPath(), scan.resultsDir.get().toPath())
        scan.qodanaPath.set(QodanaToolchain.cliPath(ide).toFile())
        scan.arguments.set(QodanaToolchain.scanArguments(ide, hasOwnQodanaConfig))
      }
      t.doLast { task ->
        // Fail the task unless the scan results pass the gate
        QodanaGate.verify((task as QodanaScanTask).resultsDir.get().toPath())
      }
    }
  project.tasks.register("stigExtendedCheckModel") { t ->
    t.group = "stig - check"
    t.description = "[root aggregator] Runs stigCheckModel plus a whole-repository scan with the free pinned Qodana Community linter (native mode, no Docker/license or manual installation). Requires complete evidence and zero unsuppressed findings."
    t.dependsOn("stigCheckModel", "qodanaScan")
  }
}
