/**
 * Check values for Region: entries 14 to 17 pair with Region.keyA to keyD.
 */
public class Constants {
    public static int[] checkValues = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        3491, 47372, 47372, 25548
    };
}
