/*
 * Three raw resource ids kept as public constants; the class has no state or methods.
 */
package app.core;

/**
 * Raw sounds played through TaxiApp.playSound.
 */
public final class SoundRes {
    public static final int alert_sound = R.raw.alert_sound;
    public static final int car_arrived = R.raw.car_arrived;
    public static final int car_assigned = R.raw.car_assigned;
}
