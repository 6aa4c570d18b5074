/*
 * Builds the shell bake program on first use and draws one clothing entry's mesh, with its source
 * texture, into the target Baker has bound. It passes the mesh scale (also stored on the entry),
 * the 0–255 tint as 0–1 floats, and the up direction.
 */
package dortarex;

import org.lwjgl.opengl.GL20;

final class CharacterBake {
    private static int program;
    private static int uMeshScale;
    private static int uTint;
    private static int uStatic;
    private static int uUp;

    // Draws the clothing mesh with its tinted source texture into the bake target.
    static boolean draw(ShellTextures.Entry entry) {
        MeshAccess.Layout layout = MeshAccess.of(entry.mesh);
        // Returning false before the program is built lets Baker fail the bake and give back a
        // texture it took for it.
        if (layout == null || entry.source.getID() <= 0) {
            return false;
        }
        if (program == 0) {
            program = GlTools.program("shell bake", "shell_bake.vert", "shell_bake.frag");
            GL20.glUseProgram(program);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "uSource"), 0);
            uMeshScale = GL20.glGetUniformLocation(program, "uMeshScale");
            uTint = GL20.glGetUniformLocation(program, "uTint");
            uStatic = GL20.glGetUniformLocation(program, "uStatic");
            uUp = GL20.glGetUniformLocation(program, "uUp");
        }
        entry.meshScale = Baker.meshScale(entry.mesh, layout);
        GL20.glUseProgram(program);
        GL20.glUniform1f(uMeshScale, entry.meshScale);
        GL20.glUniform3f(uTint, entry.r / 255F, entry.g / 255F, entry.b / 255F);
        // Skinned entries carry up -1, which gives uStatic 0, and Axes.vector(-1) falls through to
        // its default of +Y.
        GL20.glUniform1i(uStatic, entry.up >= 0 ? 1 : 0);
        float[] vector = Axes.vector(entry.up);
        GL20.glUniform3f(uUp, vector[0], vector[1], vector[2]);
        Baker.bind(0, entry.source);
        Baker.drawMesh(layout);
        return true;
    }

    private CharacterBake() {
    }
}
