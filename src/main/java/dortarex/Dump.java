package dortarex;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL21.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

import zombie.core.skinnedmodel.model.ModelMesh;

/**
 * Dumps each baked mesh's result to PNGs, composited over magenta, next to the source texture it
 * was baked from.
 */
final class Dump {

	/**
	 * @param builds the meshes that were baked
	 * @return a status line for the console.
	 */
	static String write(List<? extends Bake> builds, String dirName) throws Exception {
		// Creates the directory if needed. Files are numbered 0, 1, 2 in order of the baked meshes
		// that are dumped, not their position in the list.
		File dir = new File(dirName);
		dir.mkdirs();
		StringBuilder index = new StringBuilder();

		ByteBuffer buf = null;
		int n = 0;
		// With a pixel pack buffer bound, glGetTexImage would write into that buffer instead of
		// into buf.
		glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
		// Tightly packed rows, so each row is exactly size * 4 bytes and the index arithmetic
		// below holds. Put back to 4, the GL default, after the loop.
		glPixelStorei(GL_PACK_ALIGNMENT, 1);

		for (Bake b : builds) {
			// Meshes that are not baked or have no live texture are skipped and get no number.
			if (!b.ready || b.texture == null || b.texture.getID() <= 0) continue;
			int size = b.size;
			// The buffer is reused and only grows. A 256 texture needs 262144 bytes.
			if (buf == null || buf.capacity() < size * size * 4) {
				buf = BufferUtils.createByteBuffer(size * size * 4);
			}
			buf.clear();
			glBindTexture(GL_TEXTURE_2D, b.texture.getID());
			glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, buf);

			// two panels side by side: result over magenta, then the A channel as greyscale
			BufferedImage out = new BufferedImage(size * 2, size, BufferedImage.TYPE_INT_RGB);
			int snow = 0;
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					int i = ((size - 1 - y) * size + x) * 4;					// flip Y: GL row 0 is the bottom
					int r = buf.get(i) & 0xFF, g = buf.get(i + 1) & 0xFF, bl = buf.get(i + 2) & 0xFF, a = buf.get(i + 3) & 0xFF;
					// A texel counts as covered once it is more than half opaque.
					if (a > 127) snow++;
					// Blends over magenta (255, 0, 255). Green only scales by alpha because
					// magenta has no green. For r = 0 and a = 128, red comes out (0 + 255 * 127) /
					// 255 = 127.
					out.setRGB(x, y, (((r * a + 255 * (255 - a)) / 255) << 16) | (((g * a) / 255) << 8) | ((bl * a + 255 * (255 - a)) / 255));
					out.setRGB(size + x, y, (a << 16) | (a << 8) | a);
				}
			}
			ImageIO.write(out, "png", new File(dir, n + ".png"));
			source(b, new File(dir, n + "_src.png")); // the texture the mesh samples

			// Covered texels as a percentage: 8192 of 128 * 128 gives snow=50.0%.
			index.append(String.format("%d %s snow=%.1f%%%n", n, b.describe(), 100.0 * snow / (size * size)));
			n++;
		}

		glPixelStorei(GL_PACK_ALIGNMENT, 4);
		glBindTexture(GL_TEXTURE_2D, 0);
		Files.write(new File(dir, "index.txt").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
		return "dumped " + n + " into " + dir.getAbsolutePath();
	}

	/**
	 * Writes the texture the mesh samples, over magenta for its own alpha.
	 */
	private static void source(Bake b, File out) throws Exception {
		int id = b.sourceTexture() != null ? b.sourceTexture().getID() : 0;
		if (id <= 0) return;
		glBindTexture(GL_TEXTURE_2D, id);
		int w = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
		int h = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
		// Skips empty textures and anything past 4096 on a side, which keeps the readback under 64
		// MiB.
		if (w <= 0 || h <= 0 || w > 4096 || h > 4096) return;
		ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
		glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, buf);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = ((h - 1 - y) * w + x) * 4;
				int r = buf.get(i) & 0xFF, g = buf.get(i + 1) & 0xFF, bl = buf.get(i + 2) & 0xFF, a = buf.get(i + 3) & 0xFF;
				img.setRGB(x, y, (((r * a + 255 * (255 - a)) / 255) << 16) | (((g * a) / 255) << 8) | ((bl * a + 255 * (255 - a)) / 255));
			}
		}
		ImageIO.write(img, "png", out);
	}

	static String name(ModelMesh m) {
		return m != null && m.getPath() != null ? m.getPath().getPath() : "?";
	}

	private Dump() {
	}
}
