package dortarex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.VertexBufferObject;

/**
 * Constructing ModelMesh proxies over existing GL buffers.
 *
 * The ModelMesh is allocated without running its constructor, and only its vertex
 * buffer fields are written.
 */
final class Meshes {

    private static Field handle;
    private static Field format;
    private static Method allocate;
    private static Object unsafe;

    static void ready() throws ReflectiveOperationException {
        // Returns early once handle is set, so the reflection lookup runs only once.
        if (handle != null) {
            return;
        }

        Field h = VertexBufferObject.class.getDeclaredField("handle");
        h.setAccessible(true);
        Field f = VertexBufferObject.class.getDeclaredField("vertexFormat");
        f.setAccessible(true);

        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        unsafe = theUnsafe.get(null);
        allocate = unsafeClass.getMethod("allocateInstance", Class.class);

        // handle is set last: it marks the rest as ready.
        format = f;
        handle = h;
    }

    static Field format() {
        return format;
    }

    /**
     * An uninitialised ModelMesh drawing the given buffers; everything but its
     * vertex buffer is left unset.
     */
    static ModelMesh proxy(int vbo, int ebo, int elements, int stride, Object vertexFormat)
            throws ReflectiveOperationException {
        ready();

        // allocateInstance skips the constructor, so every ModelMesh field other than vb keeps its
        // default value.
        ModelMesh mesh = (ModelMesh) allocate.invoke(unsafe, ModelMesh.class);

        VertexBufferObject vb = new VertexBufferObject();
        VertexBufferObject.Vbo data = new VertexBufferObject.Vbo();
        data.vboId = vbo;
        data.eboId = ebo;
        data.numElements = elements;
        data.vertexStride = stride;
        // Must be false or MeshAccess.of refuses the mesh.
        data.faceDataOnly = false;

        handle.set(vb, data);
        format.set(vb, vertexFormat);
        mesh.vb = vb;
        return mesh;
    }

    /** Position, normal and UV as floats. */
    static VertexBufferObject.VertexFormat plain() {
        VertexBufferObject.VertexFormat vf = new VertexBufferObject.VertexFormat(3);
        // Sizes are in bytes: 3, 3 and 2 floats give a 32-byte vertex after calculate.
        vf.setElement(0, VertexBufferObject.VertexType.VertexArray, 3 * 4);
        vf.setElement(1, VertexBufferObject.VertexType.NormalArray, 3 * 4);
        vf.setElement(2, VertexBufferObject.VertexType.TextureCoordArray, 2 * 4);
        vf.calculate();
        return vf;
    }

    private Meshes() {
    }
}
