// STIG element module {{MODULE_NAME}}
plugins {
    id("ai.melrora.stig")
}
