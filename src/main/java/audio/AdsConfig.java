package audio;

/** Process-wide ads flag and the last shared Uri (kept for crash reports). */
public class AdsConfig {
    public static boolean adsEnabled = true;
    public static String sharedUri = "";
}
