package ai.melrora.stig.engine.scm

/**
 * The web front end that shows a repository's sources. AUTO picks one from the remote's host.
 */
enum class CodeBrowser {
    AUTO,
    GITHUB,
    GITLAB
}
