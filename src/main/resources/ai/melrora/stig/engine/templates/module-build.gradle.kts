// STIG element module {{MODULE_NAME}}
{{IMPORTS}}plugins {
    id("ai.melrora.stig")
}
{{ELEMENT}}
