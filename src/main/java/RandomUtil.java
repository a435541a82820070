/*
 * Wraps one shared Random: randomInt returns a value in [0, upperBound) for a positive bound, and
 * setSeed makes later draws repeatable.
 */
import java.util.Random;

public final class RandomUtil {

    private static Random random;

    public static int absolute(int number) {
        return number >= 0 ? number : -number;
    }

    public static int randomInt(int upperBound) {
        return Math.abs(random.nextInt() % upperBound);
    }

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    static {
        random = new Random();
        randomInt(Integer.MAX_VALUE);
    }
}
