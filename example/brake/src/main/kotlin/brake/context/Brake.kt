package brake.context

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.Component

class Brake : Component(name = "Brake", description = "Wheel brake controller.", asil = ASIL.D)

val brake = Brake()
