package ai.melrora.stig.metamodels.highway
