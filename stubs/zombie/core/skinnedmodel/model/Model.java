package zombie.core.skinnedmodel.model;

import zombie.core.textures.Texture;

/** Stand-in for the game's model: a mesh, its texture and the shader it is drawn with. */
public class Model {
    public Shader effect;
    public Texture tex;
    public boolean isStatic;
    public ModelMesh mesh;

    public Model(ModelMesh mesh, Texture tex, String effect, boolean isStatic) {
        this.mesh = mesh;
        this.tex = tex;
        this.effect = new Shader(effect);
        this.isStatic = isStatic;
    }

    /** The shader a model is drawn with, known by its name. */
    public static final class Shader {
        private final String name;

        public Shader(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
