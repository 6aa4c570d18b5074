package viewpoint.render;

import org.joml.Matrix4f;

import viewpoint.core.Frame;

/** Stand-in for what a Viewpoint render pass draws with: view space around the origin to clip space. */
public class FrameContext {
    public final Matrix4f viewProjection = new Matrix4f();
    public Frame.Scene scene;
}
