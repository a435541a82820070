/**
 * Holds the camera target and last position, each clamped into minX..maxX and minY..maxY. Without
 * smoothing, setTarget snaps the last position to the target. With smoothing, it records the
 * remaining distance in deltaX and deltaY and copies speed into pendingSpeed when that distance is
 * not zero.
 */
public final class Viewport {
    public static int lastX;
    public static int lastY;
    public static int deltaX;
    public static int deltaY;
    public static int targetX;
    public static int targetY;
    public static int speed;
    public static int pendingSpeed;
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    public static boolean smoothing;

    public static void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        // The maximum is applied before the minimum, so if min exceeds max the result is min.
        if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetX < minX) {
            targetX = minX;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }
        if (targetY < minY) {
            targetY = minY;
        }
        if (smoothing) {
            deltaX = targetX - lastX;
            deltaY = targetY - lastY;
            if (deltaX != 0 || deltaY != 0) {
                pendingSpeed = speed;
            }
        } else {
            lastX = targetX;
            lastY = targetY;
        }
    }

    public static void setPosition(int x, int y) {
        lastX = x;
        lastY = y;
        if (lastX > maxX) {
            lastX = maxX;
        }
        if (lastX < minX) {
            lastX = minX;
        }
        if (lastY > maxY) {
            lastY = maxY;
        }
        if (lastY < minY) {
            lastY = minY;
        }
    }
}
