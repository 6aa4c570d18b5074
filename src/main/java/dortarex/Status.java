package dortarex;

/** Lets the panel say whether it is working. */
final class Status {
	/** How long ago, in nanoseconds, still counts as recent: two seconds. */
	private static final long RECENT = 2_000_000_000L;

	/**
	 * Zero means never, which the checks below treat as not recent; the times are nanoTime
	 * readings and are only compared by difference.
	 */
	private static volatile long lastCapture;
	private static volatile long lastSurfaces;
	private static volatile long lastVehicle;

	static void captured() {
		lastCapture = System.nanoTime();
	}

	static void capturedVehicle() {
		lastVehicle = System.nanoTime();
	}

	static boolean capturingVehicles() {
		// The difference is used rather than a deadline so nanoTime wrap-around does not matter.
		return lastVehicle != 0 && System.nanoTime() - lastVehicle < RECENT;
	}

	static void surfaces() {
		lastSurfaces = System.nanoTime();
	}

	static boolean capturing() {
		return lastCapture != 0 && System.nanoTime() - lastCapture < RECENT;
	}

	static boolean drawing() {
		return lastSurfaces != 0 && System.nanoTime() - lastSurfaces < RECENT;
	}

	private Status() {}
}
