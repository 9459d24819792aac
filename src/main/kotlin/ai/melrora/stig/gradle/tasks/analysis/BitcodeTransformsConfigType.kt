/*
 * Jackson type token for reading JSON into a BitcodeTransformsConfig value.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformsConfig

import com.fasterxml.jackson.core.type.TypeReference

internal class BitcodeTransformsConfigType : TypeReference<BitcodeTransformsConfig>()
