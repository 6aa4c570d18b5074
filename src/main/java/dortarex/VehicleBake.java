package dortarex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.lwjgl.opengl.GL20.*;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.lwjgl.BufferUtils;

import zombie.ZomboidFileSystem;

/**
 * Draws a vehicle shell into its snow texture, the way {@link CharacterBake} does for characters, using the
 * vehicle's own fragment shader patched for baking.
 */
final class VehicleBake
{
    private static final String SNOW = "vec3(0.886, 0.906, 0.933)";
    /** The size of one texel step in uv handed to the patched shader. */
    private static final float PIX_UV = 3 / 2048F;
    private static final String ICE_GAIN = "1.7";

    /** A linked bake program and its uniform locations. */
    private static final class Program
    {
        int id;
        int upView;
        int worldScale;
        int pixUv;
        int uninstall1;
        int uninstall2;
    }

    private static final HashMap<String, Program> programs = new HashMap<>();
    private static final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    static int compiled;
    static int refused;

    /** False when the mesh cannot be read or the shader cannot be baked. */
    static boolean draw(final VehicleTextures.Entry entry)
    {
        var layout = MeshAccess.of(entry.mesh);
        if (layout == null)
            return false;

        var program = program(entry.shader);
        if (program == null)
            return false;

        glUseProgram(program.id);

        var up = Axes.vector(entry.up);
        glUniform3f(program.upView, up[0], up[1], up[2]);
        glUniform1f(program.worldScale, entry.scale);
        glUniform1f(program.pixUv, PIX_UV);

        // A missing uniform is skipped; an absent matrix is uploaded as all zeros.
        uninstall(program.uninstall1, entry.uninstall1);
        uninstall(program.uninstall2, entry.uninstall2);

        // Wheels take their texture on unit 0, bodywork on unit 2; unit 1 stays empty
        Baker.bind(0, entry.wheel ? entry.source : null);
        Baker.bind(1, null);
        Baker.bind(2, entry.wheel ? null : entry.source);
        Baker.drawMesh(layout);
        // Units are unbound afterwards so the bake textures stay out of later draws.
        Baker.bind(2, null);
        Baker.bind(0, null);
        return true;
    }

    private static void uninstall(final int location, final float[] matrix16)
    {
        if (location < 0)
            return;
        // Uploaded transposed
        matrix.clear();
        if (matrix16 != null && matrix16.length >= 16)
            matrix.put(matrix16, 0, 16);
        else
            // Absent means all zeros
            matrix.put(new float[16]);
        matrix.flip();
        glUniformMatrix4fv(location, true, matrix);
    }

    private static Program program(final String name)
    {
        // containsKey is checked rather than a null result, because a failed shader is stored as
        // null.
        if (programs.containsKey(name))
            return programs.get(name);

        Program program = null;
        try
        {
            program = make(name);
            compiled++;
        }
        catch (final Throwable ex)
        {
            refused++;
            Log.error("vehicle shell shader " + name + " cannot be baked", ex);
        }
        // A failed shader is remembered as null so it is not tried again
        programs.put(name, program);
        return program;
    }

    private static Program make(final String name) throws Exception
    {
        var path = ZomboidFileSystem.instance.getString("media/shaders/" + name + ".frag");
        var source = new String(Files.readAllBytes(Paths.get(path)), UTF_8);
        source = patch(source);

        var vert = compile(name + " (bake vertex)", GL_VERTEX_SHADER, GlTools.resource("vehicle_bake.vert"));
        int frag;
        try
        {
            frag = compile(name, GL_FRAGMENT_SHADER, source);
        }
        catch (final RuntimeException ex)
        {
            glDeleteShader(vert);
            throw ex;
        }

        var id = glCreateProgram();
        glAttachShader(id, vert);
        glAttachShader(id, frag);

        // Fixed slots for the bake vertex shader's attributes
        glBindAttribLocation(id, 0, "aPos");
        glBindAttribLocation(id, 1, "aNormal");
        glBindAttribLocation(id, 2, "aUv");
        glLinkProgram(id);
        // Shaders can be deleted once linked; the program keeps them until it is deleted itself.
        glDeleteShader(vert);
        glDeleteShader(frag);

        if (glGetProgrami(id, GL_LINK_STATUS) == 0)
        {
            var info = glGetProgramInfoLog(id);
            glDeleteProgram(id);
            throw new IllegalStateException("did not link: " + info);
        }

        var program = new Program();
        program.id = id;
        // The program must be in use for glUniform1i to set its samplers; the samplers take units
        // 0 to 5 in list order.
        glUseProgram(id);
        // Each sampler gets the texture unit of its place in this list
        var samplers = new String[] { "Texture", "Texture0", "TextureMask",
                "TextureRust", "TextureReflectionA", "TextureReflectionB" };
        for (var unit = 0; unit < samplers.length; unit++)
        {
            var location = glGetUniformLocation(id, samplers[unit]);
            if (location >= 0)
                glUniform1i(location, unit);
        }
        program.upView = glGetUniformLocation(id, "UP_VIEW");
        program.worldScale = glGetUniformLocation(id, "uWorldScale");
        program.pixUv = glGetUniformLocation(id, "BAKE_PIX_UV");
        program.uninstall1 = glGetUniformLocation(id, "TextureUninstall1");
        program.uninstall2 = glGetUniformLocation(id, "TextureUninstall2");
        return program;
    }

    /**
     * Rewrites a vehicle fragment shader for baking: the up direction and texel step become uniforms, the
     * snow lighting and tint are dropped, the output is the plain snow colour with its coverage, depth
     * writes are removed and discards write transparent snow instead.
     */
    static String patch(String source)
    {
        // Each need throws if its text is missing, so a shader that differs makes the whole
        // program refused rather than baked wrong.
        source = need(source, "#ifndef ICE_GAIN",
                "#define ICE_GAIN " + ICE_GAIN + "\n#ifndef ICE_GAIN");
        source = need(source, "const vec3 UP_VIEW = vec3(0.0, 0.8660254, -0.5);",
                        "uniform vec3 UP_VIEW;\nuniform float BAKE_PIX_UV;");
        source = need(source, "if (!debugView) col *= snowLight * snowTint;", "");
        source = needOne(source, "gl_FragColor = vec4(keepVehicleShader(col, texCoords), cover * TexturePainColor.a);",
                "gl_FragColor = vec4(col, cover * Alpha);",
                // Kept just above black
                "gl_FragColor = vec4(max(col, vec3(1.0 / 255.0)), cover);");

        // Removes every line that writes gl_FragDepth.
        source = source.replaceAll("(?m)^\\s*gl_FragDepth\\s*=.*$", "");
        // Discarded fragments still write snow colour with zero coverage instead of leaving the
        // texel untouched.
        source = source.replace("discard;", "{ gl_FragColor = vec4(" + SNOW + ", 0.0); return; }");

        // Where the shader works out the uphill direction, pixUp is reset to it at a fixed texel length;
        // shaders without that line are left as they are
        var uphill = "vec2 uphill = vec2(pixUp.y * dh.x - pixRight.y * dh.y,"
                + " pixRight.x * dh.y - pixUp.x * dh.x) * sign(det);";
        // A zero uphill vector falls back to straight up, which avoids normalising zero.
        source = source.replace(uphill, uphill + "\n\tpixUp = ("
                        + "dot(uphill, uphill) > 0.0 ? normalize(uphill) : vec2(0.0, 1.0))"
                        + " * BAKE_PIX_UV;");

        return source;
    }

    private static String need(final String source, final String from, final String to)
    {
        if (!source.contains(from))
            throw new IllegalStateException("not in the shader: " + from);
        return source.replace(from, to);
    }

    /** Like {@link #need}, but either of two forms will do. */
    private static String needOne(final String source, final String from, final String compressed, final String to)
    {
        if (!source.contains(from) && !source.contains(compressed))
            throw new IllegalStateException("not in the shader: " + from + " (or " + compressed + ")");
        // Both forms are replaced, so a shader holding either one comes out the same.
        return source.replace(from, to).replace(compressed, to);
    }

    private static int compile(final String name, final int type, final String source)
    {
        var shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0)
        {
            var info = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new IllegalStateException(name + " did not compile: " + info);
        }
        return shader;
    }

    private VehicleBake() {}
}
