// The brake controller's activity cycle.
#include "brake/brake_activity.h"

#include "brake/brake.h"

namespace brake {

void Controller::init() { cycles_ = 0; }

void Controller::step(const PedalInput& pedal, const WheelSpeed& wheel, CaliperCommand& caliper) {
  const int bar = pedal.position * kMaxPressure / 100;
  caliper.bar = bar < 0 ? 0 : (bar > kMaxPressure ? kMaxPressure : bar);
  showSpeed(wheel.kmh);
  brake::step();
  ++cycles_;
}

}  // namespace brake
