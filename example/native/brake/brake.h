// The brake controller: it reads the brake pedal and the wheel speed, commands the caliper pressure and shows the
// speed to the driver.
#pragma once

namespace brake {

// The highest caliper pressure the controller commands, in bar.
constexpr int kMaxPressure = 160;

// The pedal travel the driver applies, 0 (released) to 100 (fully pressed).
int readPedalPosition();

// The speed of the wheel, in km/h.
int readWheelSpeed();

// Commands the pressure of the brake caliper, in bar.
void applyCaliperPressure(int bar);

// Shows the speed on the driver's display, in km/h.
void showSpeed(int kmh);

// One control cycle: the pedal sets the caliper pressure; the wheel speed goes to the display.
void step();

}  // namespace brake
