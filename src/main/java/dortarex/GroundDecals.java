package dortarex;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

import viewpoint.render.FarRelief;

import zombie.core.Core;
import zombie.core.textures.Texture;

/**
 * Ground decals: decal sprites captured during the world pass as quads on the
 * ground and drawn in the 3D view on the deposit surface. Each decal rests on
 * the storey of the z level it was captured at. Runs carry one draw mode each:
 * normal alpha or multiply.
 *
 * Decals of the dent-stamp textures also record their centre and stamp values
 * in the batch's dent list, and are painted at reduced strength by paint().
 */
final class GroundDecals {
	/** One storey in world y units. */
	private static final float STOREY = 2.4494896f;
	/** Small height added to every decal above its storey. */
	private static final float LIFT = 0.015f;

	static final class Batch {
		/** Origin of the batch: floor of the first decal's ground position; vertices are relative to it. */
		double ox;
		double oy;
		/** Interleaved x y z u v, two triangles per decal; x and z are negated ground offsets from (ox, oy). */
		float[] vertices;
		/** Parallel arrays, one entry per run. */
		int[] runFirst;
		int[] runCount;
		Texture[] runTexture;
		/** Draw mode of a run: true = multiply blend, false = normal alpha. */
		boolean[] runMultiply;
		/** The run is a dent-stamp decal. */
		boolean[] runDent;
		int runs;
		int decals;
		/** Dent decals: centre x, centre y, then the three stamp values, five floats each. */
		float[] dents;
		/** Stamp index of each dent decal. */
		int[] dentStamp;
		int dentCount;
	}

	/** A captured decal before grouping into runs. */
	private static final class Pending {
		Texture tex;
		boolean multiply;
		/** Stamp index of a dent-stamp decal, or -1 for an ordinary decal. */
		int stamp = -1;
		/** The three stamp values of a dent-stamp decal; null otherwise. */
		float[] dent;
		/** Layer the decal was captured in. */
		int layer;
		double[] ground = new double[8];
		/** Level z of the capture: the decal rests at this storey. */
		int z;
	}

	private static final HashMap<String, Texture> textures = new HashMap<>();
	private static ArrayList<Pending> pending;
	/** Layer counter of the capture in progress; reset to 0 by begin(). */
	private static int layer;
	/** Draw mode of the captures in progress. */
	private static boolean layerMultiply;
	/** Last finished batch; dropped by clear(). */
	static volatile Batch published;
	static int missingTextures;

	private static Batch uploaded;
	private static Object uploadedGrid;
	private static float uploadedLevels;
	private static boolean ready;
	private static boolean broken;
	private static int program;
	private static int uViewProjection;
	private static int uOffset;
	private static int uStrength;
	private static int vao;
	private static int vbo;
	private static int sampler;
	private static final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
	private static final IntBuffer drawBuffers = BufferUtils.createIntBuffer(4);
	private static final IntBuffer albedoOnly = BufferUtils.createIntBuffer(4);
	private static final ByteBuffer mask = BufferUtils.createByteBuffer(16);
	private static final GlTools.State state = new GlTools.State();
	/** Floats per vertex: x y z u v. */
	private static final int FLOATS = 5;
	private static final int[] CORNERS = {0, 1, 2, 0, 2, 3};

	static int drawnDecals;
	static long drawnFrames;

	static void begin() {
		pending = new ArrayList<>();
		layer = 0;
		layerMultiply = false;
	}

	/** The pass starts a new layer: every decal until the next call belongs to it. */
	static void layer(boolean multiply) {
		layer++;
		layerMultiply = multiply;
	}

	/**
	 * Capture one decal quad of the given sprite at screen-anchored world
	 * position (x, y, height) on level z. Textures that cannot be found are
	 * counted; textures not yet ready are skipped.
	 */
	static void add(double x, double y, double height, int z, String sprite) {
		if (pending == null || sprite == null) {
			return;
		}

		Texture texture = textures.get(sprite);
		if (texture == null) {
			texture = Texture.getSharedTexture(sprite);
			if (texture == null) {
				missingTextures++;
				return;
			}
			textures.put(sprite, texture);
		}
		// A texture still loading is skipped for this capture but stays cached, so a later capture
		// can use it.
		if (!texture.isReady() || texture.getWidth() <= 0 || texture.getHeight() <= 0) {
			return;
		}

		double tileScale = Core.tileScale;
		double half = tileScale / 2.0;
		double sourceWidth = texture.getWidth();
		double sourceHeight = texture.getHeight();

		Pending decal = new Pending();
		decal.tex = texture;
		decal.multiply = layerMultiply;
		decal.layer = layer;
		decal.z = z;
		for (int corner = 0; corner < 4; corner ++) {
			double u = (corner == 1 || corner == 2) ? sourceWidth : 0.0;
			double v = corner >= 2 ? sourceHeight : 0.0;
			// Inverse of the isometric projection: screen offset of the corner from the sprite
			// anchor is scaled back to tile units, then px and py are rotated into ground x and y
			// below.
			double px = x - y + (u - sourceWidth * half / 2.0) / (32.0 * tileScale);
			// Height above the capture level lifts the sprite on screen by 6 units per level; z is
			// subtracted so only the height within the level counts.
			double py = x + y - 6.0 * (height - z) + (v - 3.0 * sourceHeight * half / 4.0) / (16.0 * tileScale);
			decal.ground[corner * 2] = (px + py) / 2;
			decal.ground[corner * 2 + 1] = (py - px) / 2;
		}
		// Dent stamps are parsed only on level 0 and only while DentStamps still works; other
		// decals keep stamp -1 and a null dent.
		if (z == 0 && !DentStamps.broken) {
			float[] weight = new float[3];
			decal.stamp = DentStamps.parse(sprite, weight);
			decal.dent = decal.stamp >= 0 ? weight : null;
		}
		pending.add(decal);
	}

	/** Finish the sheet, group the captures into runs and publish. Returns the decal count. */
	static int end() {
		ArrayList<Pending> decals = pending;
		pending = null;
		if (decals == null) {
			return 0;
		}

		// Sorting by layer first keeps capture order between layers, so a multiply layer never
		// draws before the normal layer under it; within a layer, decals of one texture become
		// adjacent and merge into one run. The identity hash only groups, so the order among
		// textures in a layer is arbitrary.
		decals.sort((a, b) -> a.layer != b.layer
				? Integer.compare(a.layer, b.layer)
				: Integer.compare(System.identityHashCode(a.tex), System.identityHashCode(b.tex)));

		Batch sheet = new Batch();
		sheet.decals = decals.size();
		sheet.vertices = new float[decals.size() * 6 * FLOATS];
		sheet.runFirst = new int[decals.size()];
		sheet.runCount = new int[decals.size()];
		sheet.runTexture = new Texture[decals.size()];
		sheet.runMultiply = new boolean[decals.size()];
		sheet.runDent = new boolean[decals.size()];
		sheet.dents = new float[decals.size() * DentStamps.FLOATS];
		sheet.dentStamp = new int[decals.size()];
		if (!decals.isEmpty()) {
			// The origin is floored so vertex floats stay small and keep precision far from the
			// world origin; with no decals it stays at 0 and the batch has zero runs.
			sheet.ox = Math.floor(decals.get(0).ground[0]);
			sheet.oy = Math.floor(decals.get(0).ground[1]);
		}

		int vertex = 0;
		Pending previous = null;
		for (Pending decal : decals) {
			// A new run starts on any change of texture, layer or dent stamp, so one texture split
			// across layers gives several runs, and runs never exceed the decal count the run arrays
			// were sized for.
			if (previous == null || previous.tex != decal.tex || previous.layer != decal.layer
					|| (previous.stamp >= 0) != (decal.stamp >= 0)) {
				// runFirst is a vertex index for glDrawArrays, not a float index: vertex counts
				// floats, so it is divided by FLOATS.
				sheet.runFirst[sheet.runs] = vertex / FLOATS;
				sheet.runTexture[sheet.runs] = decal.tex;
				sheet.runMultiply[sheet.runs] = decal.multiply;
				sheet.runDent[sheet.runs] = decal.stamp >= 0;
				sheet.runs++;
			}
			// Six vertices per decal: two triangles built from CORNERS.
			sheet.runCount[sheet.runs - 1] += 6;

			float u0 = decal.tex.getXStart();
			float v0 = decal.tex.getYStart();
			float u1 = decal.tex.getXEnd();
			float v1 = decal.tex.getYEnd();

			if (decal.stamp >= 0) {
				int dent = sheet.dentCount * DentStamps.FLOATS;
				sheet.dents[dent] = (float) ((decal.ground[0] + decal.ground[2] + decal.ground[4] + decal.ground[6]) / 4.0);
				sheet.dents[dent + 1] = (float) ((decal.ground[1] + decal.ground[3] + decal.ground[5] + decal.ground[7]) / 4.0);
				sheet.dents[dent + 2] = decal.dent[0];
				sheet.dents[dent + 3] = decal.dent[1];
				sheet.dents[dent + 4] = decal.dent[2];
				sheet.dentStamp[sheet.dentCount ++] = decal.stamp;
			}
			// Each decal floats LIFT above its storey so it does not z-fight the surface it rests
			// on.
			float baseZ = decal.z * STOREY + LIFT;
			for (int index : CORNERS) {
				// Ground x and y become negated offsets from the origin; render adds -origin - ox
				// and -origin - oy back in the uOffset uniform, so both signs must change
				// together.
				sheet.vertices[vertex++] = (float) -(decal.ground[index * 2] - sheet.ox);
				sheet.vertices[vertex++] = baseZ;
				sheet.vertices[vertex++] = (float) -(decal.ground[index * 2 + 1] - sheet.oy);
				sheet.vertices[vertex++] = (index == 1 || index == 2) ? u1 : u0;
				sheet.vertices[vertex++] = index >= 2 ? v1 : v0;
			}
			previous = decal;
		}
		// Publishing is a single volatile write of a fully built batch, so a reader of published
		// sees either the old batch or the complete new one.
		published = sheet;
		return sheet.decals;
	}

	/** Drop the pending captures and the published batch. */
	static void clear() {
		pending = null;
		published = null;
	}

	/** Draw the published sheet on the deposit surface. */
	static void render(Matrix4f viewProjection, double originX, double originY, double originZ, FarRelief.Lift terrain) {
		// Read published once; a concurrent end() or clear() cannot change the batch mid-draw.
		Batch batch = published;
		if (broken || batch == null || batch.runs == 0) {
			return;
		}

		state.save();
		int blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		int blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		drawBuffers.clear();
		for (int index = 0; index < 4; index++) {
			drawBuffers.put(GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + index));
		}
		drawBuffers.flip();
		mask.clear();
		GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
		try {
			if (!ready) {
				init();
			}

			FarRelief.Field relief = terrain == null || terrain.levels() <= 0 ? null : terrain.grid();
			float levels = relief == null ? 0 : terrain.levels();
			// Vertices are re-uploaded only when the batch, the relief grid or the level scale
			// changes; otherwise the buffer from a previous frame is reused.
			if (uploaded != batch || uploadedGrid != relief || uploadedLevels != levels) {
				FloatBuffer buffer = BufferUtils.createFloatBuffer(batch.vertices.length);
				buffer.put(lifted(batch, relief, levels)).flip();
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
				uploaded = batch;
				uploadedGrid = relief;
				uploadedLevels = levels;
			}
			// The relief's own ground height is subtracted through uOffset so lifted vertices sit
			// on the surface relative to it.
			float relSurface = relief == null ? 0.0f : terrain.ground() * levels * STOREY;

			albedoOnly.clear();
			albedoOnly.put(GL30.GL_COLOR_ATTACHMENT0).put(0).put(0).put(0).flip();
			GL20.glDrawBuffers(albedoOnly);
			// Alpha writes to the first attachment are masked off, and only attachment 0 is drawn
			// to, so decals change colour only.
			GL30.glColorMaski(0, true, true, true, false);
			GL11.glEnable(GL11.GL_DEPTH_TEST);
			GL11.glDepthFunc(GL11.GL_LEQUAL);
			// Depth is tested with LEQUAL but not written, so decals lying at the same height do
			// not hide each other.
			GL11.glDepthMask(false);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glEnable(GL11.GL_BLEND);

			GL20.glUseProgram(program);
			matrix.clear();
			viewProjection.get(matrix);
			GL20.glUniformMatrix4fv(uViewProjection, false, matrix);
			GL20.glUniform3f(uOffset, (float) (-originX - batch.ox), (float) -originY - relSurface, (float) (-originZ - batch.oy));
			GL20.glUniform1f(uStrength, 1.0f);
			GL30.glBindVertexArray(vao);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL33.glBindSampler(0, sampler);

			// The blend function is set only when the draw mode changes between runs
			int drawn = 0;
			boolean blend = false;
			for (int run = 0; run < batch.runs; run++) {
				int id = batch.runTexture[run].getID();
				// Runs whose texture has no GL id yet are skipped and not counted as drawn.
				if (id <= 0) {
					continue;
				}
				if (drawn == 0 || batch.runMultiply[run] != blend) {
					blend = batch.runMultiply[run];
					if (blend) {
						// Multiply mode: destination colour is scaled by one minus the source
						// colour; destination alpha is kept in both modes.
						GL14.glBlendFuncSeparate(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_ZERO, GL11.GL_ONE);
					} else {
						GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
					}
				}
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, batch.runFirst[run], batch.runCount[run]);
				drawn += batch.runCount[run] / 6;
			}
			drawnDecals = drawn;
			drawnFrames++;
		} catch (Throwable e) {
			broken = true;
			Log.error("ground decals in the 3D view switched off", e);
		} finally {
			GL30.glBindVertexArray(0);
			GL33.glBindSampler(0, 0);
			GL20.glDrawBuffers(drawBuffers);
			GL30.glColorMaski(0, mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
			GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
			GL11.glDepthFunc(depthFunc);
			state.restore();
		}
	}

	/** Paint state: own vertex array and buffer, and the batch last uploaded into it. */
	private static int paintVao;
	private static int paintVbo;
	private static Batch paintUploaded;
	static final float DENT_PAINT = 0.65f;

	/** Draw a batch with the given matrix and no offset; dent-stamp runs at DENT_PAINT strength. */
	static void paint(Batch batch, Matrix4f viewProjection) {
		if (broken) return;
		if (!ready) init();
		// paint keeps its own vertex array and buffer so its uploads never replace the batch
		// cached by render.
		if (paintVao == 0) {
			paintVao = GL30.glGenVertexArrays();
			paintVbo = GL15.glGenBuffers();
			GL30.glBindVertexArray(paintVao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, paintVbo);
			// Position at offset 0 and texture coordinates at 12, as in init.
			GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, FLOATS * 4, 0L);
			GL20.glEnableVertexAttribArray(0);
			GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, FLOATS * 4, 12L);
			GL20.glEnableVertexAttribArray(1);
		}
		GL30.glBindVertexArray(paintVao);
		if (paintUploaded != batch) {
			FloatBuffer buffer = BufferUtils.createFloatBuffer(batch.vertices.length);
			buffer.put(batch.vertices).flip();
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, paintVbo);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
			paintUploaded = batch;
		}
		GL11.glEnable(GL11.GL_BLEND);
		GL20.glUseProgram(program);
		matrix.clear();
		viewProjection.get(matrix);
		GL20.glUniformMatrix4fv(uViewProjection, false, matrix);
		GL20.glUniform3f(uOffset, 0.0f, 0.0f, 0.0f);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL33.glBindSampler(0, sampler);
		for (int run = 0; run < batch.runs; run++) {
			int id = batch.runTexture[run].getID();
			if (id <= 0) continue;
			if (batch.runMultiply[run]) GL14.glBlendFuncSeparate(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_ZERO, GL11.GL_ONE);
			else GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
			// Strength is set per run and reset to 1 afterwards, since render relies on the
			// uniform being 1.
			GL20.glUniform1f(uStrength, batch.runDent[run] ? DENT_PAINT : 1.0f);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
			GL11.glDrawArrays(GL11.GL_TRIANGLES, batch.runFirst[run], batch.runCount[run]);
		}
		GL20.glUniform1f(uStrength, 1.0f);
		GL30.glBindVertexArray(0);
		GL33.glBindSampler(0, 0);
	}

	/** Vertices raised by the relief height under each vertex; without a field the batch's own array is returned. */
	private static float[] lifted(Batch batch, FarRelief.Field field, float levels) {
		if (field == null) {
			return batch.vertices;
		}
		// Cloned so the published batch keeps unlifted vertices for paint and for later relief
		// changes.
		float[] vertices = batch.vertices.clone();
		for (int vertex = 0; vertex < vertices.length; vertex += FLOATS) {
			// Undoes the negation in end() to get ground coordinates for the relief lookup.
			double wx = batch.ox - vertices[vertex];
			double wy = batch.oy - vertices[vertex + 2];
			vertices[vertex + 1] += field.metresAt(wx, wy) * levels * STOREY;
		}
		return vertices;
	}

	private static void init() {
		program = GlTools.program("decal", "decal.vert", "decal.frag");
		GL20.glUseProgram(program);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "uTexture"), 0);
		uViewProjection = GL20.glGetUniformLocation(program, "uViewProjection");
		uOffset = GL20.glGetUniformLocation(program, "uOffset");
		uStrength = GL20.glGetUniformLocation(program, "uStrength");
		GL20.glUniform1f(uStrength, 1.0f);

		vao = GL30.glGenVertexArrays();
		vbo = GL15.glGenBuffers();
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, FLOATS * 4, 0);
		GL20.glEnableVertexAttribArray(0);
		GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, FLOATS * 4, 12);
		GL20.glEnableVertexAttribArray(1);

		GL30.glBindVertexArray(0);
		sampler = GL33.glGenSamplers();
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		ready = true;
	}

	static String describe() {
		Batch batch = published;
		return String.format("decals: %s, published %d in %d draws, drawn %d (frames %d), missing textures %d",
				broken ? "broken" : "ok",
				batch == null ? 0 : batch.decals,
				batch == null ? 0 : batch.runs,
				drawnDecals, drawnFrames, missingTextures);
	}

	private GroundDecals() {}
}
