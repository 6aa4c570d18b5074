/*
 * Entry points for the patched capture and render code, each returning at once when VP.supported()
 * is false. Capture hooks are called in enter/exit pairs that share a static start index: the
 * enter hook records how many model draws already exist, and the exit hook lifts the draws added
 * since then by the snow height at the object. That index is -1 when no snow volume is published,
 * and the exit hook resets it to -1 each time. A failing hook clears the enabled flag of the
 * feature it drives before logging.
 */
package dortarex;

import viewpoint.core.Frame;
import viewpoint.render.FrameContext;
import viewpoint.render.ModelDraws;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.vehicles.BaseVehicle;

/**
 * Entry points called from the patched capture and render code. Arguments
 * arrive as Object and are cast here; failures inside the hooks are logged
 * instead of being thrown back into the caller.
 */
public final class Hooks {
	/**
	 * Index of the first draw of the character being captured, or -1; captureExit reads it and
	 * then resets it.
	 */
	private static int characterFirst = -1;

	public static void captureEnter(Object frame) {
		if (!VP.supported()) return;
		// The count taken here is where this character's draws begin in the model list.
		characterFirst = SnowVolume.published != null ? ((Frame) frame).scene.models.count() : -1;
		try {
			Status.captured();
			CharacterShells.enter((Frame) frame);
		} catch (Throwable e) {
			// Clearing the flag turns character shells off after a failure.
			CharacterShells.enabled = false;
			Log.error("character capture hook", e);
		}
	}

	public static void captureExit(Object frame, Object slot, Object character) {
		if (!VP.supported()) return;
		try {
			CharacterShells.exit((Frame) frame, (ModelSlotRenderData) slot, (IsoGameCharacter) character);
		} catch (Throwable e) {
			CharacterShells.enabled = false;
			Log.error("character capture hook", e);
		}
		int first = characterFirst;
		// Reset before the lift runs, so a failing CharacterLift.apply still leaves -1 for the
		// next capture; -1 itself is passed on unchanged.
		characterFirst = -1;
		try {
			Frame stored = (Frame) frame;
			CharacterLift.apply(stored.scene.models, first, (IsoGameCharacter) character, stored.number);
		} catch (Throwable e) {
			CharacterLift.enabled = false;
			Log.error("lying character lift", e);
		}
	}

	public static void vehicleEnter(Object frame) {
		if (!VP.supported()) return;
		// A failure here clears VehicleShells.enabled, the same as a failure in vehicleExit.
		try { Status.capturedVehicle(); VehicleShells.enter((Frame) frame); }
		catch (Throwable e) { VehicleShells.enabled = false; Log.error("vehicle capture hook", e); }
	}

	public static void vehicleExit(Object frame, Object slot, Object vehicle) {
		if (!VP.supported()) return;
		try { VehicleShells.exit((Frame) frame, (ModelSlotRenderData) slot, (BaseVehicle) vehicle); }
		catch (Throwable e) { VehicleShells.enabled = false; Log.error("vehicle capture hook", e); }
	}

	public static void snapshot(Object frame) {
		if (!VP.supported()) return;
		try {
			VpCamera.snapshot((Frame) frame);
		} catch (Throwable e) {
			Log.error("snapshot hook", e);
		}
		// A separate try, so the snow volume still updates when the camera snapshot fails.
		try {
			SnowVolume.onCapture();
		} catch (Throwable e) {
			SnowVolume.enabled = false;
			Log.error("snow volume: chunks not rebuilt, switched off", e);
		}
	}

	public static void beforeModels() {
		if (!VP.supported()) return;
		try {
			Baker.run();
		} catch (Throwable e) {
			Log.error("bake hook", e);
		}
	}

	public static void afterSurfaces(Object scene) {
		if (!VP.supported()) return;
		try {
			Status.surfaces();
			FrameContext context = (FrameContext) scene;
			// The snow volume is drawn before the ground decals, and both use the same origin and
			// relief.
			SnowVolume.render(context.viewProjection, context.scene.originX, context.scene.originY,
					context.scene.originZ, context.scene.relief);
			GroundDecals.render(context.viewProjection, context.scene.originX, context.scene.originY,
					context.scene.originZ, context.scene.relief);
		} catch (Throwable e) {
			Log.error("surface hook", e);
		}
	}

	public static float bodyLift(Object body) {
		if (!VP.supported()) return 0;
		try {
			IsoDeadBody corpse = (IsoDeadBody) body;
			// Returns 0, meaning no lift, when unsupported or on any failure.
			return SnowVolume.lift(corpse.getX(), corpse.getY(), corpse.getZ());
		} catch (Throwable e) {
			Log.error("corpse card lift", e);
			return 0;
		}
	}

	public static float squareLift(Object square) {
		if (!VP.supported()) return 0;
		try {
			IsoGridSquare source = (IsoGridSquare) square;
			// Adding 0.5 samples the snow height at the centre of the square.
			return SnowVolume.lift(source.getX() + 0.5, source.getY() + 0.5, source.getZ());
		} catch (Throwable e) {
			Log.error("item card lift", e);
			return 0;
		}
	}

	private static int corpseFirst = -1;
	private static int itemFirst = -1;

	public static void corpseEnter(Object frame) {
		// A value of -1 makes corpseExit return at once, so it needs no check of its own.
		corpseFirst = VP.supported() && SnowVolume.published != null ? ((Frame) frame).scene.models.count() : -1;
	}

	public static void corpseExit(Object frame, Object corpse) {
		if (corpseFirst < 0) return;
		try {
			ModelDraws models = ((Frame) frame).scene.models;
			IsoDeadBody source = (IsoDeadBody) corpse;
			liftDraws(models, corpseFirst, SnowVolume.lift(source.getX(), source.getY(), source.getZ()));
		} catch (Throwable e) {
			Log.error("corpse model lift", e);
		}
		// Reset after the try, so a failed lift also clears the index.
		corpseFirst = -1;
	}

	public static void itemEnter(Object frame) {
		itemFirst = VP.supported() && SnowVolume.published != null ? ((Frame) frame).scene.models.count() : -1;
	}

	public static void itemExit(Object frame, Object item) {
		if (itemFirst < 0) return;
		try {
			IsoWorldInventoryObject world = ((InventoryItem) item).getWorldItem();
			if (world != null) {
				// The world item's position plus its offset inside the square.
				liftDraws(((Frame) frame).scene.models, itemFirst,
						SnowVolume.lift(world.getX() + world.xoff, world.getY() + world.yoff, world.getZ()));
			}
		} catch (Throwable e) {
			Log.error("item model lift", e);
		}
		itemFirst = -1;
	}

	/**
	 * Raise every draw recorded since first by the given height, adding it to
	 * values 13 and 25 of each draw's packed data.
	 */
	private static void liftDraws(ModelDraws models, int first, float metres) throws IllegalAccessException {
		// A zero lift, or draw data that cannot be reached, leaves the draws unchanged.
		if (metres == 0 || !DrawsAccess.ok()) return;
		float[] data = DrawsAccess.values(models);
		int stride = DrawsAccess.valuesPerDraw();
		// Each draw from first up to the current count is raised; for example, first 10 and count
		// 12 touch draws 10 and 11.
		for (int index = first; index < models.count(); index ++) {
			data[index * stride + 13] += metres;
			data[index * stride + 25] += metres;
		}
	}

	private Hooks() {}
}
