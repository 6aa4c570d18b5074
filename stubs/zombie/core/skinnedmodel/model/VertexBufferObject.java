package zombie.core.skinnedmodel.model;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL15;

/**
 * Stand-in for the game's mesh buffers: a real vertex buffer of interleaved vertices and an
 * element buffer of unsigned int indices, described by a {@link VertexFormat}.
 */
public final class VertexBufferObject {
    private Vbo handle;
    private VertexFormat vertexFormat;

    public VertexBufferObject() {
    }

    /** Uploads a mesh, as the game does when it loads one. */
    public VertexBufferObject(VertexFormat format, ByteBuffer vertices, IntBuffer indices) {
        Vbo vbo = new Vbo();
        vbo.vboId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.vboId);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        vbo.eboId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, vbo.eboId);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        vbo.numElements = indices.remaining();
        vbo.vertexStride = format.stride;
        handle = vbo;
        vertexFormat = format;
    }

    public static final class Vbo {
        public int vboId;
        public int eboId;
        public int numElements;
        public int vertexStride;
        public boolean faceDataOnly;
    }

    public enum VertexType {
        VertexArray, NormalArray, TextureCoordArray
    }

    public static final class VertexElement {
        public VertexType type;
        public int byteSize;
        public int byteOffset;
    }

    public static final class VertexFormat {
        private final VertexElement[] elements;
        private int stride;

        public VertexFormat(int count) {
            elements = new VertexElement[count];
        }

        public void setElement(int index, VertexType type, int byteSize) {
            VertexElement element = new VertexElement();
            element.type = type;
            element.byteSize = byteSize;
            elements[index] = element;
        }

        /** Lays the elements one after another: each gets its byte offset, the format its stride. */
        public void calculate() {
            stride = 0;
            for (VertexElement element : elements) {
                element.byteOffset = stride;
                stride += element.byteSize;
            }
        }

        public int getNumElements() {
            return elements.length;
        }

        public VertexElement getElement(int index) {
            return elements[index];
        }
    }
}
