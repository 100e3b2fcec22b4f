package elbenix;

/**
 * What LooperProbe.newHelper hands out; the platform's ConfigHolder is one.
 */
public class LooperHelper {
}
