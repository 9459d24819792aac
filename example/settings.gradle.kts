rootProject.name = "example"

// STIG: modules
include(":brake")
