package elbenix;

/**
 * The platform's configuration holder. Reading initMarker loads the class.
 */
public class ConfigHolder extends LooperHelper {

    public static int initMarker = 1;

    public ConfigHolder() {
    }
}
