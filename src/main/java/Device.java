/**
 * The screen kind the layout is drawn for.
 */
final class Device {
    // 0 = 176x208 (MicroEmulator's default phone); any other value = 240x320.
    static byte screenType = 0;
}
