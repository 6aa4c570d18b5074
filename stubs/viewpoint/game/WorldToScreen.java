package viewpoint.game;

import org.joml.Matrix4f;

/** Stand-in for Viewpoint's world-to-screen mapping: view space around the origin to clip space, and the screen size. */
public class WorldToScreen {
    public final Matrix4f viewProjection = new Matrix4f();
    /** The frame's origin, in world coordinates. */
    public float originX;
    public float originY;
    public float originZ;
    public float width;
    public float height;
}
