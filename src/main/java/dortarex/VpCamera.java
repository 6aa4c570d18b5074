package dortarex;

import java.lang.reflect.Field;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import viewpoint.core.Frame;

/**
 * Read only access to viewpoint's camera: each frame copies WorldToScreen's matrix, origin and
 * screen size through reflection, so world points can be projected to the screen for Lua.
 */
final class VpCamera {
	/** Scale from world z to the view's vertical units. */
	private static final float STOREY = 2.4494896f;

	/**
	 * Looked up once on the first snapshot, then reused each frame.
	 */
	private static Field screenField, matrixField;
	private static Field[] originFields, sizeFields;
	/**
	 * Set for good after any failure, so snapshot never retries and project always returns false.
	 */
	private static boolean broken;
	private static final Matrix4f viewProjection = new Matrix4f();
	private static float originX, originY, originZ;
	private static float width, height, focal;
	/** The last snapshot's frame number, -1 when there is none. */
	static volatile long frameNumber = -1;
	private static final Vector4f clip = new Vector4f();
	/** Where the last projected point landed, written by project(). */
	static double px, py, scale, depth;

	static void snapshot(Frame frame) {
		if (broken)
			return;
		try {
			if (screenField == null) {
				screenField = Class.forName("viewpoint.game.WorldText").getDeclaredField("screen");
				screenField.setAccessible(true);
				Class<?> screenClass = Class.forName("viewpoint.game.WorldToScreen");
				matrixField = screenClass.getDeclaredField("viewProjection");
				matrixField.setAccessible(true);
				originFields = new Field[]{screenClass.getDeclaredField("originX"),
						screenClass.getDeclaredField("originY"), screenClass.getDeclaredField("originZ")};
				sizeFields = new Field[]{screenClass.getDeclaredField("width"),
						screenClass.getDeclaredField("height")};
				for (Field field : originFields)
					field.setAccessible(true);
				for (Field field : sizeFields)
					field.setAccessible(true);
			}
			Object screen = screenField.get(null);
			// Copied into our own matrix so later projections do not depend on the other object.
			viewProjection.set((Matrix4f) matrixField.get(screen));
			originX = originFields[0].getFloat(screen);
			originY = originFields[1].getFloat(screen);
			originZ = originFields[2].getFloat(screen);
			width = sizeFields[0].getFloat(screen);
			height = sizeFields[1].getFloat(screen);
			// The frame's own focal length, for the scale of projected points.
			focal = frame.scene.projection.m11();
			frameNumber = frame.number;
		} catch (Throwable e) {
			// Any Throwable, including a missing class or field, cast failure or null screen,
			// disables projection for the rest of the run.
			broken = true;
			frameNumber = -1;
			Log.error("camera: Viewpoint's world text changed, no 3D positions for Lua", e);
		}
	}

	static boolean known() {
		return frameNumber >= 0 && !broken;
	}

	/** Projected px, py, scale and depth for a point in our world; false behind the camera or
	 * before any snapshot. */
	static boolean project(double x, double y, double z) {
		if (!known())
			return false;
		// Into the view's axes: x and y negated relative to the origin and swapped with z, z scaled by STOREY.
		viewProjection.transform((float) -(x - originX), (float) ((z - originZ) * STOREY),
				(float) -(y - originY), 1f, clip);
		// Points on or behind the camera, or too close, would divide by a tiny or negative w and
		// land wildly off screen.
		if (clip.w < 0.05f)
			return false;
		px = (0.5 + 0.5 * clip.x / clip.w) * width;
		// Y is flipped because clip y grows upward and screen y downward.
		py = (0.5 - 0.5 * clip.y / clip.w) * height;
		// Pixels per world unit at this depth: focal times half the screen height over w.
		scale = focal * height * 0.5 / clip.w;
		depth = clip.w;
		return true;
	}

	static String describe() {
		return known()
				? String.format("camera frame %d, origin %.2f %.2f %.2f, screen %.0f x %.0f, focal %.3f",
				frameNumber, originX, originY, originZ, width, height, focal)
				: broken ? "camera broken" : "camera not seen yet";
	}

	private VpCamera() {
	}
}
