package ai.melrora.stig.engine.commands.common

enum class FailOn { ERROR, WARNING, NONE }
