// Options state container (sound/music toggles).
public final class Options {
	// Sound effects enabled.
	public static boolean soundEnabled = false;
	// Background music enabled.
	public static boolean musicEnabled = true;
}
