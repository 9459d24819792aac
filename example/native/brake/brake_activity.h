// The brake controller as an activity: each cycle it takes the pedal and the wheel speed topics and publishes the
// caliper command.
#pragma once

namespace brake {

// Topic T1: the pedal travel the driver applies, 0 (released) to 100 (fully pressed).
struct PedalInput {
  int position;
};

// Topic T2: the speed of the wheel, in km/h.
struct WheelSpeed {
  int kmh;
};

// Topic T3: the caliper pressure the controller commands, in bar.
struct CaliperCommand {
  int bar;
};

class Controller {
 public:
  // Starts the activity: no cycle has run.
  void init();
  // One cycle: the pedal sets the commanded pressure, the wheel speed goes to the display; then the register-driven
  // control step runs.
  void step(const PedalInput& pedal, const WheelSpeed& wheel, CaliperCommand& caliper);

 private:
  int cycles_ = 0;
};

}  // namespace brake
