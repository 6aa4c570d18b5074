package dortarex;

import java.lang.reflect.Method;

import viewpoint.camera.ThirdPerson;
import viewpoint.core.View;
import viewpoint.input.Look;

/**
 * Viewpoint's view and look state in one place.
 */
final class VpRefs {
	static boolean enabled() {
		return View.enabled;
	}

	/** Match viewpoint's camera, flipping only when they differ. */
	static void thirdPerson(boolean wanted) {
		// flip toggles the mode, so calling it only on a mismatch keeps repeated calls idempotent.
		if (View.thirdPerson != wanted)
			ThirdPerson.flip();
	}

	/** Sets viewpoint's mouse look angles. */
	static void look(float yaw, float pitch) {
		Look.yaw = yaw;
		Look.pitch = pitch;
	}

	static String describeLook() {
		return String.format("look yaw %.2f pitch %.2f, third person %s", Look.yaw, Look.pitch, View.thirdPerson);
	}

	private static Method markAll;

	/**
	 * Marks every chunk in viewpoint's chunk cache, through reflection, so the world is rebuilt.
	 */
	static void rebuildChunks() {
		try {
			if (markAll == null) {
				// Resolved once and cached; the argument 1 is passed as it stands.
				Method method = Class.forName("viewpoint.world.ChunkCache").getDeclaredMethod("markAll", int.class);
				method.setAccessible(true);
				markAll = method;
			}
			markAll.invoke(null, 1);
		} catch (ReflectiveOperationException e) {
			// Failures are rethrown unchecked, unlike VpCamera which goes quiet.
			throw new IllegalStateException("ChunkCache.markAll", e);
		}
	}

	private VpRefs() {
	}
}
