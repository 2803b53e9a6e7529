package camera;

/**
 * The picture aspect ratios the camera screen takes, bounds exclusive: index 0 is 4:3.
 */
public class AspectRatioRange {
    public static final float[] minAspectRatios = {1.3f};
    public static final float[] maxAspectRatios = {1.34f};
}
