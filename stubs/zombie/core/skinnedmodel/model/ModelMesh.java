package zombie.core.skinnedmodel.model;

import java.io.File;

import org.joml.Vector3f;

/** Stand-in for the game's mesh: its buffers, bounds and the file it was loaded from. */
public class ModelMesh {
    public VertexBufferObject vb;
    /** Min above max: the bounds were not worked out. */
    public Vector3f minXyz = new Vector3f(Float.MAX_VALUE);
    public Vector3f maxXyz = new Vector3f(-Float.MAX_VALUE);
    public int modificationCount;
    private File path;

    public ModelMesh(String path, VertexBufferObject vb) {
        this.path = new File(path);
        this.vb = vb;
    }

    /** Loaded once it has its buffers. */
    public boolean isReady() {
        return vb != null;
    }

    public File getPath() {
        return path;
    }
}
