package ai.melrora.stig.gradle.settings

/** How a build accesses the project's configuration (settings, build scripts, gradle.properties). */
public enum class StigProjectConfigurationAccessMode {
    /** Shared with other reading builds; held until the projects are evaluated. */
    READ,

    /** Exclusive; held for the whole build, since its tasks edit the configuration. */
    EDIT,
}
