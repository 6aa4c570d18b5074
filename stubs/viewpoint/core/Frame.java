package viewpoint.core;

import org.joml.Matrix4f;

import viewpoint.render.FarRelief;
import viewpoint.render.ModelDraws;

/** Stand-in for one frame of the Viewpoint renderer: its number and the scene it captures. */
public class Frame {
    public long number;
    public final Scene scene = new Scene();

    /**
     * What the frame draws: the model draws, the projection, the world origin of the frame in view
     * space, and the relief of the far terrain (null without one).
     */
    public static final class Scene {
        public ModelDraws models;
        public final Matrix4f projection = new Matrix4f();
        public float originX;
        public float originY;
        public float originZ;
        public FarRelief.Lift relief;
    }
}
