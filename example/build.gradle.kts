plugins {
    id("ai.melrora.stig")
}
