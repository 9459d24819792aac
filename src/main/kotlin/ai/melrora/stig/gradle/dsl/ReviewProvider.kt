package ai.melrora.stig.gradle.dsl

/** Opt-in future human-review tracker. Only the GitHub adapter is implemented. */
enum class ReviewProvider { GITHUB, GITLAB, JIRA, CONFLUENCE }
