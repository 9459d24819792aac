package ai.melrora.stig.gradle.plugin

import java.util.Properties

import org.gradle.api.Project

private const val VERSION_RESOURCE = "/META-INF/ai.melrora.stig/version.properties"

/**
 * Resolved once on first access; Kotlin's lazy retries the resolution on the next access if it
 * throws.
 */
private val resolvedStigVersion: String by lazy(::resolvePackagedStigVersion)

fun getStigVersion(): String = resolvedStigVersion

/** The loaded plugin's STIG version ([getStigVersion]) as a value, e.g. in `ai.melrora:stig-core:$stigVersion`. */
@get:JvmName("stigVersion")
val stigVersion: String
    get() = getStigVersion()

/** Reads the producer identity fields from the packaged version resource. */
fun getStigBuildIdentity(): Map<String, String> {
    val values = Properties()
    val resource = StigPlugin::class.java.getResourceAsStream(VERSION_RESOURCE)
        ?: throw IllegalStateException("Missing STIG producer identity resource: $VERSION_RESOURCE")
    resource.use(values::load)

    // Only sourceFingerprint is read, and a missing key fails the call instead of returning a
    // partial map.
    return listOf("sourceFingerprint").associateWith { key ->
        values.getProperty(key)
            ?: throw IllegalStateException("Missing STIG producer identity field '$key'; rebuild the plugin.")
    }
}

/** The producer identity fields ([getStigBuildIdentity]) as a value, e.g. in an evidence manifest's producer. */
@get:JvmName("stigBuildIdentity")
val stigBuildIdentity: Map<String, String>
    get() = getStigBuildIdentity()

/** Resolves the packaged STIG version from the JAR manifest and the version resource. */
private fun resolvePackagedStigVersion(): String {
    val manifestVersion = StigPlugin::class.java.`package`
        ?.implementationVersion
        .validatePackagedVersion("STIG plugin JAR Implementation-Version")
    val resourceVersion = readVersionResource()
    // Either source may be absent, but when both exist they must agree exactly after trimming.
    if (manifestVersion != null && resourceVersion != null && manifestVersion != resourceVersion) {
        throw IllegalStateException(
            "Conflicting STIG version metadata: JAR manifest reports '$manifestVersion' but $VERSION_RESOURCE reports '$resourceVersion'.",
        )
    }
    // The manifest value takes precedence; the resource is used only when the manifest has none.
    return manifestVersion
        ?: resourceVersion
        ?: throw IllegalStateException(
            "Cannot determine the STIG version from the plugin JAR manifest or $VERSION_RESOURCE. Build STIG from its own Git checkout so Axion can produce the version metadata.",
        )
}

private fun readVersionResource(): String? {
    // A missing resource is tolerated, unlike a present resource that defines no version.
    val resource = StigPlugin::class.java.getResourceAsStream(VERSION_RESOURCE) ?: return null
    return Properties()
        .apply { resource.use(this::load) }
        .getProperty("version")
        .validatePackagedVersion(VERSION_RESOURCE)
        ?: throw IllegalStateException("$VERSION_RESOURCE does not define a version.")
}

private fun String?.validatePackagedVersion(source: String): String? {
    val version = this?.trim() ?: return null
    // Blank and 0.0.0 are placeholders, so they fail here instead of falling through to the other
    // source as null does.
    if (version.isEmpty() || version == "0.0.0") {
        throw IllegalStateException("$source contains an unresolved STIG version '${version.ifEmpty { "<empty>" }}'.")
    }
    return version
}

/**
 * Rejects an internally contradictory published-plugin configuration. Local STIG
 * development ignores `stigVersion`; otherwise the pin must exactly match the
 * loaded plugin. Only the root project is checked.
 */
fun validateStigVersionCompatibility(project: Project) {
    // Subprojects return at once, so the check runs only for the root project.
    if (project != project.rootProject) return

    if (project.stigSource() == StigSource.LOCAL) {
        project.logger.info("stigSource=local: using the STIG and PhASAR working trees; stigVersion is ignored.")
        return
    }

    // With no stigVersion pin there is nothing to compare. The comparison is exact, so 1.2 does
    // not match 1.2.0.
    val requested = project.providers.gradleProperty("stigVersion").orNull?.trim() ?: return
    val actual = getStigVersion()
    if (requested != actual) {
        throw IllegalStateException(
            "stigSource=published requested stigVersion='$requested', but the loaded STIG plugin reports '$actual'. " +
                "Remove local STIG substitutions or select stigSource=local.",
        )
    }
}
