package dortarex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.lwjgl.opengl.GL20;

import zombie.ZomboidFileSystem;

/**
 * The shader bake for items: one program per snow shader. The art shaders are
 * re-read from disk and patched for the bake.
 */
final class ItemBake {

    /**
     * One linked program per snow shader, with the location of its UP_VIEW uniform, which is -1
     * when the shader lacks it.
     */
    private static final class Program {
        int id;
        int upView;
    }

    private static final HashMap<String, Program> programs = new HashMap<>();
    static int compiled;
    static int refused;

    /** Draw one item shell with its source texture bound. */
    static boolean draw(ItemTextures.Entry entry) {
        MeshAccess.Layout m = MeshAccess.of(entry.mesh);
        // An item whose mesh buffers or source texture are not yet available is skipped and can be
        // tried again on a later frame.
        if (m == null || entry.source.getID() <= 0) {
            return false;
        }
        Program p = program(entry.shader);
        if (p == null) {
            return false;
        }
        GL20.glUseProgram(p.id);
        // The up direction in view space for this entry.
        float[] up = Axes.vector(entry.up);
        GL20.glUniform3f(p.upView, up[0], up[1], up[2]);
        // Unit 0 matches the Texture sampler fixed when the program was made; it is unbound after
        // the draw.
        Baker.bind(0, entry.source);
        Baker.drawMesh(m);
        Baker.bind(0, null);
        return true;
    }

    private static Program program(String shader) {
        if (programs.containsKey(shader)) {
            return programs.get(shader);
        }
        Program made = null;
        try {
            made = make(shader);
            compiled++;
        } catch (Throwable t) {
            refused++;
            Log.error("item snow shader " + shader + " cannot be baked", t);
        }
        // A failed shader is cached as null so it is not retried.
        programs.put(shader, made);
        return made;
    }

    private static Program make(String shader) throws Exception {
        String path = ZomboidFileSystem.instance.getString("media/shaders/" + shader + ".frag");
        String art = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        // The bake vertex shader is compiled for each program, paired with the patched art
        // fragment shader.
        int vs = compile(shader + " (bake vertex)", GL20.GL_VERTEX_SHADER, GlTools.resource("item_bake.vert"));
        int fs;
        try {
            fs = compile(shader, GL20.GL_FRAGMENT_SHADER, patch(art));
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vs);
            throw e;
        }
        int prog = GL20.glCreateProgram();
        GL20.glAttachShader(prog, vs);
        GL20.glAttachShader(prog, fs);
        // Attribute slots must be bound before linking to take effect.
        GL20.glBindAttribLocation(prog, 0, "aPos");
        GL20.glBindAttribLocation(prog, 1, "aNormal");
        GL20.glBindAttribLocation(prog, 2, "aUv");
        GL20.glLinkProgram(prog);
        // Shaders can be deleted once linked; the program keeps them.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(prog);
            GL20.glDeleteProgram(prog);
            throw new IllegalStateException("did not link: " + log);
        }
        Program made = new Program();
        made.id = prog;
        // Sampler and defaults are constant per program, so they are set once here with the
        // program bound.
        GL20.glUseProgram(prog);
        int texture = GL20.glGetUniformLocation(prog, "Texture");
        if (texture >= 0) {
            GL20.glUniform1i(texture, 0);
        }
        int tint = GL20.glGetUniformLocation(prog, "TintColour");
        if (tint >= 0) {
            GL20.glUniform3f(tint, 1f, 1f, 1f);
        }
        int alpha = GL20.glGetUniformLocation(prog, "Alpha");
        if (alpha >= 0) {
            GL20.glUniform1f(alpha, 1f);
        }
        made.upView = GL20.glGetUniformLocation(prog, "UP_VIEW");
        return made;
    }

    /** Bake pass on one of the art shaders: UP_VIEW made uniform, transparent
     *  texels written with zero alpha instead of discarded, the output made the
     *  snow texel, and the depth writes removed. */
    static String patch(String source) {
        String out = source;
        // Each replacement must find its exact text; if the art shader's source differs, need
        // throws and the shader is refused.
        out = need(
                out, "const vec3 UP_VIEW = vec3(0.0, 0.8660254, -0.5);", "uniform vec3 UP_VIEW;");
        out = need(out,
                "if (texSample.w < 0.01) discard;",
                "if (texSample.w < 0.01) { gl_FragColor = vec4(max(texSample.rgb, vec3(1.0 / 255.0)), 0.0); return; }");
        // The item's own alpha is kept, and the colour is clamped away from black.
        out = need(out,
                "gl_FragColor = vec4(Alpha * mix(base, snow * snowLight * tint, cover), Alpha * texSample.w);",
                "gl_FragColor = vec4(max(mix(texSample.rgb, snow, cover), vec3(1.0 / 255.0)), texSample.w);");
        // Every gl_FragDepth assignment line is blanked, whatever its expression.
        return out.replaceAll("(?m)^\\s*gl_FragDepth\\s*=.*$", "");
    }

    private static String need(String source, String fragment, String replacement) {
        if (!source.contains(fragment)) {
            throw new IllegalStateException("not in the shader: " + fragment);
        }
        // Replaces every occurrence, not only the first.
        return source.replace(fragment, replacement);
    }

    private static int compile(String label, int type, String source) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(id);
            GL20.glDeleteShader(id);
            throw new IllegalStateException(label + " did not compile: " + log);
        }
        return id;
    }

    private ItemBake() {
    }
}
