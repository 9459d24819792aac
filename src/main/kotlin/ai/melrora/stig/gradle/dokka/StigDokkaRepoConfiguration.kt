package ai.melrora.stig.gradle.dokka

/** Git repository metadata passed to Dokka. */
internal data class StigDokkaRepoConfiguration(
  val root: String = "",
  val remoteUrl: String = "",
  val remotePath: String = "",
  val commit: String = "",
  val sourceCommit: String = "",
  val codeBrowser: String = "AUTO",
  val editRef: String = "",
  val ideaOrigin: String = "",
)
