/*
 * of reads a mesh's private vertex buffer handle and format by reflection, caching the Field
 * objects on first use. It builds a Layout that ItemBake.draw passes to Baker.drawMesh. It returns
 * null for a mesh that is not ready, face-data-only buffers, zero GL ids, no elements, or a format
 * without position or UV.
 */
package dortarex;

import java.lang.reflect.Field;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.VertexBufferObject;

/**
 * Reading a ModelMesh's GPU buffers back out of Zomboid's own VertexBufferObject,
 * through reflection on its private fields.
 */
final class MeshAccess {

    /** Byte offsets of the attributes the draw needs inside one interleaved vertex.
     *  Missing attributes stay -1. */
    static final class Layout {
        int vbo;
        int ebo;
        /**
         * The index count from the buffer, above zero in any returned Layout.
         */
        int elements;
        int stride;
        int position = -1;
        int normal = -1;
        int uv = -1;
    }

    private static Field handleField;
    private static Field formatField;
    /**
     * Set on any failure and never reset, so a changed VertexBufferObject costs one logged error,
     * not one per mesh.
     */
    private static boolean broken;

    /** The draw handles of a mesh, or null when they are not available. */
    static Layout of(ModelMesh mesh) {
        if (broken || mesh == null || !mesh.isReady() || mesh.vb == null) {
            return null;
        }
        try {
            if (handleField == null) {
                handleField = VertexBufferObject.class.getDeclaredField("handle");
                handleField.setAccessible(true);
                formatField = VertexBufferObject.class.getDeclaredField("vertexFormat");
                formatField.setAccessible(true);
            }
            VertexBufferObject.Vbo vbo = (VertexBufferObject.Vbo) handleField.get(mesh.vb);
            VertexBufferObject.VertexFormat vf = (VertexBufferObject.VertexFormat) formatField.get(mesh.vb);
            if (vbo == null || vf == null) {
                return null;
            }
            if (vbo.faceDataOnly) {
                return null;
            }
            if (vbo.vboId == 0 || vbo.eboId == 0 || vbo.numElements <= 0) {
                return null;
            }
            Layout m = new Layout();
            m.vbo = vbo.vboId;
            m.ebo = vbo.eboId;
            m.elements = vbo.numElements;
            m.stride = vbo.vertexStride;
            // Only the first element of each type counts, so a second UV set keeps the first one's
            // byte offset.
            for (int i = 0; i < vf.getNumElements(); i++) {
                VertexBufferObject.VertexElement e = vf.getElement(i);
                if (e == null || e.type == null) {
                    continue;
                }
                switch (e.type) {
                    case VertexArray:
                        if (m.position < 0) m.position = e.byteOffset;
                        break;
                    case NormalArray:
                        if (m.normal < 0) m.normal = e.byteOffset;
                        break;
                    case TextureCoordArray:
                        if (m.uv < 0) m.uv = e.byteOffset;
                        break;
                    default:
                        break;
                }
            }
            // Normal is not checked, so a returned Layout can still have normal at -1.
            if (m.position < 0 || m.uv < 0 || m.stride <= 0) {
                return null;
            }
            return m;
        } catch (Throwable t) {
            broken = true;
            Log.error("mesh buffers cannot be read (VertexBufferObject changed)", t);
            return null;
        }
    }

    private MeshAccess() {
    }
}
