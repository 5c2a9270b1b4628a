package org.evvavo.nsmbu;

/** Tells the game's native code which device it runs on; it answers 1 for a handheld with a fan. */
final class HeatGuardDevice {
    private HeatGuardDevice() {}

    static native int publish(String manufacturer, String brand, String model);
}
