package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.review.ReviewIdentity

/** The lower-case hex SHA-256 of [value]'s UTF-8 bytes, for stable element ids and file names. */
internal fun sha256(value: String): String = ReviewIdentity.sha256(value.toByteArray(Charsets.UTF_8))

@JvmName("sha256Of")
internal fun String.sha256(): String = sha256(this)
