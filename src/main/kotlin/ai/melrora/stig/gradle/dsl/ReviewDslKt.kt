/*
 * Helpers for ReviewDsl.toConfig. One builds a GitHub fine-grained token creation URL with its
 * form prefilled through the query, and the other rejects configured URLs that are not plain
 * absolute HTTPS.
 */
@file:JvmName("ReviewDslKt")

package ai.melrora.stig.gradle.dsl

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun fineGrainedTokenUrl(
    webUrl: String, tokenName: String, projectId: String,
    issueRepository: String, expirationDays: Int,
    permissions: Map<String, GitHubTokenAccess>,
): String {
    val parameters = linkedMapOf(
        "name" to tokenName,
        "description" to "Review findings for $projectId in $issueRepository.",
        "target_name" to issueRepository.substringBefore('/'),
        "expires_in" to expirationDays.toString())
    // Permissions come after the fixed keys. A permission with the same name as a fixed key would
    // overwrite that key's value.
    permissions.forEach { (name, value) -> parameters[name] = value.queryValue }
    val query = parameters.entries.joinToString("&") { (name, value) ->
        "$name=${URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")}"
    }
    return "$webUrl/settings/personal-access-tokens/new?$query"
}

internal fun secureUrl(
    raw: String, property: String, allowQuery: Boolean = false,
): URI {
    // A parse error becomes null, so bad input fails the require below with its message instead of
    // throwing URISyntaxException.
    val uri = runCatching { URI(raw.trim()) }.getOrNull()
    require(uri?.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
        uri.rawFragment == null && (allowQuery || uri.rawQuery == null) &&
        uri.normalize() == uri) {
        "$property must be an absolute HTTPS URL without credentials, fragments or relative path segments." }
    return uri
}
