package dortarex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;

import zombie.core.textures.Texture;

/**
 * Short GL helpers: reading shader resources, building a program out of them, making a texture, and
 * putting the GL state back how we found it.
 */
final class GlTools {

	static int program(String label, String vertResource, String fragResource) {
		return program(label, vertResource, fragResource, null);
	}

	/** {@code include}, if given, is inserted after the first line of both stages. */
	static int program(String label, String vertResource, String fragResource, String include) {
		int vs = shader(label, GL_VERTEX_SHADER, withLib(resource(vertResource), include));
		int fs;
		try {
			fs = shader(label, GL_FRAGMENT_SHADER, withLib(resource(fragResource), include));
		} catch (RuntimeException e) {
			glDeleteShader(vs);
			throw e;
		}
		int program = glCreateProgram();
		glAttachShader(program, vs);
		glAttachShader(program, fs);
		glLinkProgram(program);
		// Shaders only flagged here are freed once the program that holds them is deleted.
		glDeleteShader(vs); // flagged for deletion, so they go down with the program
		glDeleteShader(fs);
		// On a failed link the program is deleted before throwing, so nothing leaks.
		if (glGetProgrami(program, GL_LINK_STATUS) == GL11.GL_FALSE) {
			String log = glGetProgramInfoLog(program);
			glDeleteProgram(program);
			throw new IllegalStateException(label + " did not link: " + log);
		}
		return program;
	}

	private static String withLib(String source, String include) {
		if (include == null) return source;
		// after the #version line, so "#line 2" keeps pointing at the original source
		int nl = source.indexOf('\n');
		// With no newline, nl is -1 and the include goes in front of the whole source.
		return source.substring(0, nl + 1) + resource(include) + "\n#line 2\n" + source.substring(nl + 1);
	}

	static String resource(String name) {
		// Resources are looked up under /dortarex/ on the classpath. A missing one throws instead
		// of returning null.
		try (InputStream in = GlTools.class.getResourceAsStream("/dortarex/" + name)) {
			if (in == null) throw new IllegalStateException("missing from the jar: " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + name, e);
		}
	}

	private static int shader(String label, int type, String source) {
		int id = glCreateShader(type);
		glShaderSource(id, source);
		glCompileShader(id);
		if (glGetShaderi(id, GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			String log = glGetShaderInfoLog(id);
			// The failed shader is deleted before throwing; program deletes a compiled vertex
			// shader when the fragment stage fails.
			glDeleteShader(id);
			throw new IllegalStateException(label + " did not compile: " + log);
		}
		return id;
	}

	/**
	 * An empty RGBA8 texture of {@code size} x {@code size}, nearest-filtered and clamped to the edge.
	 */
	static int texture(int size) {
		int id = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, id);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		// A null pointer allocates storage without uploading any texels, so the contents start
		// undefined.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, size, size, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
		return id;
	}

	/**
	 * The GL state our passes change. Saved once with {@link #save()} and put back with
	 * {@link #restore()}.
	 */
	static final class State {

		/**
		 * Big enough for the four viewport values.
		 */
		private final IntBuffer ints = BufferUtils.createIntBuffer(16);
		private final ByteBuffer mask = BufferUtils.createByteBuffer(16);

		private int drawFbo, readFbo;
		private final int[] viewport = new int[4];
		private int program, vao, arrayBuffer, activeTexture, texture0, sampler0;
		private boolean blend, depthTest, cull, scissor, stencil, depthMask;
		private final boolean[] colourMask = new boolean[4];

		/**
		 * Must run before restore. A State that was never saved restores every binding to 0 and
		 * every capability to off.
		 */
		State save() {
			drawFbo = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
			readFbo = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
			ints.clear();
			glGetIntegerv(GL_VIEWPORT, ints);
			for (int i = 0; i < 4; i++) viewport[i] = ints.get(i);
			program = glGetInteger(GL_CURRENT_PROGRAM);
			vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
			arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
			activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
			// Switches to unit 0 to read its texture binding. This changes the active unit until
			// restore puts it back.
			glActiveTexture(GL_TEXTURE0);
			texture0 = glGetInteger(GL_TEXTURE_BINDING_2D);
			sampler0 = glGetInteger(GL33.GL_SAMPLER_BINDING);
			blend = glIsEnabled(GL_BLEND);
			depthTest = glIsEnabled(GL_DEPTH_TEST);
			cull = glIsEnabled(GL_CULL_FACE);
			scissor = glIsEnabled(GL_SCISSOR_TEST);
			stencil = glIsEnabled(GL_STENCIL_TEST);
			depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
			mask.clear();
			// GL writes one byte per channel. Any non-zero byte means the channel is writable.
			glGetBooleanv(GL_COLOR_WRITEMASK, mask);
			for (int i = 0; i < 4; i++) colourMask[i] = mask.get(i) != 0;
			return this;
		}

		/**
		 * Restores everything and forgets which texture Texture last bound, so its cache is not
		 * trusted afterwards.
		 */
		void restore() {
			glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFbo);
			glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
			glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			glUseProgram(program);
			glBindVertexArray(vao);
			glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer);
			// Unit 0's texture and sampler are rebound first, and the saved active unit is
			// restored last, so it is the one left active.
			glActiveTexture(GL_TEXTURE0);
			glBindTexture(GL_TEXTURE_2D, texture0);
			// Sampler 0 unbinds any sampler, so the texture's own filtering applies again.
			GL33.glBindSampler(0, sampler0);
			glActiveTexture(activeTexture);
			enable(GL_BLEND, blend);
			enable(GL_DEPTH_TEST, depthTest);
			enable(GL_CULL_FACE, cull);
			enable(GL_SCISSOR_TEST, scissor);
			enable(GL_STENCIL_TEST, stencil);
			glDepthMask(depthMask);
			glColorMask(colourMask[0], colourMask[1], colourMask[2], colourMask[3]);
			// the engine's cached binding may no longer match GL, so it has to be thrown away
			Texture.lastTextureID = -1;
		}

		private static void enable(int cap, boolean on) {
			if (on) glEnable(cap);
			else glDisable(cap);
		}
	}

	private GlTools() {
	}
}
