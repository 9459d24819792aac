// The brake controller's hardware I/O: the registers of its sensors, its caliper and the display.
#include "brake/brake.h"

namespace brake {
namespace {

volatile int pedalRegister = 0;
volatile int wheelSpeedRegister = 0;
volatile int caliperRegister = 0;
volatile int displayRegister = 0;

}  // namespace

int readPedalPosition() { return pedalRegister; }

int readWheelSpeed() { return wheelSpeedRegister; }

void applyCaliperPressure(int bar) { caliperRegister = bar; }

void showSpeed(int kmh) { displayRegister = kmh; }

}  // namespace brake
