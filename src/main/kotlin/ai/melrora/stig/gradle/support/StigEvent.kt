/*
 * Field-name pattern: one ASCII letter, then letters, digits, '.', '_' or '-'.
 */
package ai.melrora.stig.gradle.support

internal val STIG_EVENT_FIELD_NAME = Regex("[A-Za-z][A-Za-z0-9._-]*")
