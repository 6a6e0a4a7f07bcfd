package unnamed;

/**
 * The key bits the karts read this frame: 1 up, 2 down, 4 left, 8 right, 16 fire.
 */
public final class Input {

	public static int keys;

}
