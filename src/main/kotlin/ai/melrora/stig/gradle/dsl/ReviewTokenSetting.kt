package ai.melrora.stig.gradle.dsl

import java.io.Serializable

/** A labelled value to enter in the token creation form. */
data class ReviewTokenSetting(val label: String, val value: String) : Serializable
