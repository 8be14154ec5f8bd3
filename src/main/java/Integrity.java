/**
 * Check values for GameCanvas (entries 8 to 13, seeds P to U) and BitmapFont (18 and 19, seeds G
 * and H). Each method of those classes returns early unless its seed equals its entry here.
 */
public class Integrity {
    public static int[] values = {
        0, 0, 0, 0, 0, 0, 0, 0,
        16019, 50987, 4847, 17918, 597, 56826,
        0, 0, 0, 0,
        13025, 23152
    };
}
