package ir.tapsell.sdk.platform;

public class PlatformInfo {

    /**
     * "unity" when the app runs inside a Unity player, else "android".
     */
    public static String getDevPlatform() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return "unity";
        } catch (ClassNotFoundException e) {
            return "android";
        }
    }
}
