// The brake controller's control step.
#include "brake/brake.h"

namespace brake {
namespace {

// The pedal travel as a caliper pressure, limited to 0..kMaxPressure.
int pedalToPressure(int pedal) {
  const int bar = pedal * kMaxPressure / 100;
  return bar < 0 ? 0 : (bar > kMaxPressure ? kMaxPressure : bar);
}

}  // namespace

void step() {
  applyCaliperPressure(pedalToPressure(readPedalPosition()));
  showSpeed(readWheelSpeed());
}

}  // namespace brake
