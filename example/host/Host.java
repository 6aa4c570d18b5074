/*
 * Stands in for the game's renderer so the bridge's patches can run outside it. open makes a
 * hidden window with a current GL context and the g-buffer, and world fills one cell and builds
 * the characters, vehicle, corpse and item with their meshes and textures. main then hands its
 * arguments to Main.main and feeds each line of standard input to run. Each call to frame rebuilds
 * the shared frame's draw list by calling every capture patch's enter, drawing that capture's
 * models and calling its exit, and then clears the g-buffer and lets the surface pass draw into
 * it. draw and camera both take the floor of the player's position as the origin, so models, the
 * scene origin and WorldText agree on where a world point lands.
 */
package host;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL30.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import dortarex.DortaRex;
import dortarex.Main;
import dortarex.Patch_CharacterCapture;
import dortarex.Patch_CorpseCapture;
import dortarex.Patch_FloorDecalsBody;
import dortarex.Patch_FloorDecalsItems;
import dortarex.Patch_ModelPassPrepare;
import dortarex.Patch_RigidCaptureItem;
import dortarex.Patch_SurfacePassGbuffer;
import dortarex.Patch_VehicleCapture;
import dortarex.Patch_WorldTextSnapshot;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.game.WorldText;
import viewpoint.render.FrameContext;
import viewpoint.render.ModelDraws;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.animals.IsoAnimal;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.skinnedmodel.model.VehicleModelInstance;
import zombie.core.skinnedmodel.model.VertexBufferObject;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureID;
import zombie.gameStates.ChooseGameInfo;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.vehicles.BaseVehicle;

/**
 * The hosts' part, to try the bridge with: a hidden GL window, a small snowy world around the
 * player, and the renderer's calls into the bridge's patches, frame by frame. Reads commands from
 * standard input: {@code NAME ARGS...} calls DortaRex.NAME as the mod's Lua does, {@code frame [N]}
 * runs frames, {@code shot FILE} writes the g-buffer's colour as a PNG, {@code #} starts a comment.
 */
public final class Host {
    /**
     * View-space units in one storey: draw and camera multiply world z by this to get view y.
     */
    static final float STOREY = 2.4494896f;
    /**
     * Scale applied after the translation in draw, so a mesh built in metres is sized for view
     * space while its placement is not scaled.
     */
    static final float METRE = 0.81649655f;
    /**
     * Sets the size of both colour targets and the depth buffer, the viewport, the aspect ratio,
     * the region shot reads back and the screen WorldText is given, so changing it changes all of
     * these together.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /**
     * Set by world; frame, draw and camera read the player's position for the origin, so none of
     * them may run before world.
     */
    public static IsoPlayer player;
    public static IsoZombie zombie;
    public static IsoAnimal animal;
    public static IsoDeadBody corpse;
    public static InventoryItem item;
    public static IsoGridSquare itemSquare;
    /**
     * Only passed to the vehicle capture's exit; the vehicle's draws are placed at a fixed point
     * in frame, not from this object.
     */
    public static final BaseVehicle vehicle = new BaseVehicle();
    /**
     * Each slot's modelData is drawn in list order within its capture, so the first entry gives
     * the capture's first draw; vehicleSlot holds the body and then the wheel, two draws, which
     * CapsTest counts on.
     */
    public static final ModelSlotRenderData playerSlot = new ModelSlotRenderData();
    public static final ModelSlotRenderData zombieSlot = new ModelSlotRenderData();
    public static final ModelSlotRenderData animalSlot = new ModelSlotRenderData();
    public static final ModelSlotRenderData vehicleSlot = new ModelSlotRenderData();
    /**
     * Drawn with no instance, so draw takes their texture from the model itself.
     */
    static Model corpseModel;
    static Model itemModel;

    /**
     * One Frame serves the whole run: frame bumps its number and replaces its scene's draw list
     * each time, and the tests read that list after a frame.
     */
    public static final Frame frame = new Frame();
    /**
     * Carries the view-projection and scene that camera sets, for the surface pass's exit to use.
     */
    public static final FrameContext context = new FrameContext();
    /** Where each capture's draws begin in the last frame's draws. */
    public static int playerAt, zombieAt, animalAt, vehicleAt, corpseAt, itemAt;
    /**
     * Framebuffer name set by open; zero until open has run.
     */
    public static int gbuffer;

    public static void main(String[] args) throws Exception {
        // The order matters: open makes the GL context current before world builds textures and
        // meshes, and both run before Main.main and before any command.
        open();
        world();
        Main.main(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; each line is trimmed, so leading and trailing spaces do not
        // affect the command.
        for (String line; (line = in.readLine()) != null; ) {
            run(line.trim());
        }
    }

    /** A hidden window with a current GL context, and the g-buffer the surface pass draws into. */
    public static void open() {
        // glfwInit fails where no display is available, which stops the run before any GL call is
        // made.
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW cannot start: is there a display?");
        }
        glfwDefaultWindowHints();
        // The window stays hidden and small; all drawing goes to the WIDTH x HEIGHT g-buffer, and
        // the window only supplies the context.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        long window = glfwCreateWindow(64, 64, "host", 0, 0);
        if (window == 0) {
            throw new IllegalStateException("no OpenGL window");
        }
        glfwMakeContextCurrent(window);
        // LWJGL needs capabilities created for the current context before any of the GL calls
        // below can be made.
        GL.createCapabilities();

        gbuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, gbuffer);
        // Creates two RGBA8 colour targets at attachments 0 and 1 with no initial data; frame
        // enables both as draw buffers, and shot reads only the first.
        for (int i = 0; i < 2; i++) {
            int colour = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, colour);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, WIDTH, HEIGHT, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, colour, 0);
        }
        // A 24-bit depth renderbuffer, so depth testing works in the g-buffer and its depth can be
        // read back.
        int depth = glGenRenderbuffers();
        glBindRenderbuffer(GL_RENDERBUFFER, depth);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT24, WIDTH, HEIGHT);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depth);
        // Unbinding leaves the default framebuffer and no texture bound, so later code starts from
        // a known state.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * Viewpoint 0.1.6 loaded and on, and a world around the player at (100.5, 100.5): snowy
     * outdoor floor, a small building, a water square, a corpse, an item on the ground, the player
     * in a clothing shell holding an item, a lying zombie, a small animal and a vehicle.
     */
    public static void world() {
        // CameraTest expects DortaRex.present() to hold with this name and version registered.
        ChooseGameInfo.register("Viewpoint", "0.1.6");
        View.enabled = true;
        IsoCell cell = new IsoCell();
        cell.snowTarget = 100;
        IsoWorld.instance.currentCell = cell;
        // Fills x and y from 53 to 147 inclusive, 95 x 95 squares on level 0 around the player's
        // square (100, 100), so any lookup in that range finds a square.
        for (int y = 53; y < 148; y++) {
            for (int x = 53; x < 148; x++) {
                IsoGridSquare square;
                // The 3 x 3 block from (103, 97) to (105, 99) is indoor floor in room "house" with
                // no exterior flag, and (98, 102) is outdoor water with no solid floor; every
                // other square is outdoor solid floor.
                if (x >= 103 && x <= 105 && y >= 97 && y <= 99) {
                    square = new IsoGridSquare(x, y, 0, IsoFlagType.solidfloor);
                    square.room = "house";
                } else if (x == 98 && y == 102) {
                    square = new IsoGridSquare(x, y, 0, IsoFlagType.exterior, IsoFlagType.water);
                } else {
                    square = new IsoGridSquare(x, y, 0, IsoFlagType.exterior, IsoFlagType.solidfloor);
                }
                cell.setGridSquare(square);
            }
        }

        player = new IsoPlayer(100.5F, 100.5F, 0F);
        IsoPlayer.players[0] = player;
        // The shell goes first and the axe second, so playerAt points at the shell's draw and the
        // axe's draw is the next one.
        playerSlot.modelData.add(shell(box("player shell", 0.5F, 1.8F, 0.3F), colour(64, 0x40, 0x50, 0x90)));
        playerSlot.modelData.add(new ModelInstanceRenderData(
                new Model(box("axe", 0.1F, 0.6F, 0.1F), colour(64, 0x80, 0x60, 0x40), "isnow_item", true),
                new ModelInstance()));

        zombie = new IsoZombie(102.5F, 101.5F, 0F);
        // The zombie is lying down: its shell box is 0.3 high and 1.8 deep instead of 1.8 tall.
        zombie.onFloor = true;
        zombieSlot.modelData.add(shell(box("zombie shell", 0.5F, 0.3F, 1.8F), colour(64, 0x50, 0x60, 0x40)));

        animal = new IsoAnimal("rabbit", 0.4F, 99.5F, 99.5F, 0F);
        animalSlot.modelData.add(new ModelInstanceRenderData(
                new Model(box("rabbit", 0.2F, 0.25F, 0.35F), colour(64, 0x90, 0x80, 0x70), "basicEffect", false),
                new ModelInstance()));

        // The body's texture and mask sit on its VehicleModelInstance, and its model has no
        // texture, so draw takes the instance's texture; the wheel's instance names the body as
        // its parent.
        VehicleModelInstance body = new VehicleModelInstance();
        body.tex = colour(256, 0xA0, 0x20, 0x20);
        body.textureMask = colour(256, 0xFF, 0xFF, 0xFF);
        ModelInstance wheel = instance(colour(64, 0x20, 0x20, 0x20));
        wheel.parent = body;
        vehicleSlot.modelData.add(new ModelInstanceRenderData(
                new Model(box("car body", 2F, 1.4F, 4.4F), null, "isnow_vs_s4", true), body));
        vehicleSlot.modelData.add(new ModelInstanceRenderData(
                new Model(box("car wheel", 0.3F, 0.7F, 0.7F), null, "isnow_vsw_s4", false), wheel));

        corpse = new IsoDeadBody(101.5F, 102.5F, 0F, 0.3F);
        // Added to the dead bodies of square (101, 102), the square that its position falls in.
        cell.getGridSquare(101, 102, 0).getDeadBodys().add(corpse);
        corpseModel = new Model(box("corpse", 0.5F, 0.3F, 1.8F), colour(64, 0x60, 0x50, 0x50), "basicEffect", false);

        itemSquare = cell.getGridSquare(99, 101, 0);
        item = new InventoryItem();
        // The item lies in the world through a world object added to square (99, 101); frame
        // places the item's draw at that object's position plus its offsets.
        item.worldItem = new IsoWorldInventoryObject(99F, 101F, 0F, 0.5F, 0.5F);
        itemSquare.getWorldObjects().add(item.worldItem);
        itemModel = new Model(box("bag", 0.4F, 0.3F, 0.3F), colour(64, 0x30, 0x60, 0x30), "basicEffect", true);
    }

    /** One frame of the renderer's part, through the bridge's patches. */
    public static void frame() {
        // A fresh draw list each frame, so the indices recorded below count from zero in every
        // frame.
        ModelDraws draws = new ModelDraws();
        frame.number++;
        frame.scene.models = draws;
        // camera runs first, so the scene origin, the view-projection and WorldText's screen
        // belong to this frame before the world-text snapshot and the captures see them.
        camera();
        Patch_WorldTextSnapshot.exit(frame);

        // Captures run in a fixed order: player, zombie, animal, vehicle, corpse, item. Each XAt
        // field is the list's count before that capture's enter, so draws that a patch appends
        // during its exit still come before the next capture's start.
        playerAt = character(player, playerSlot);
        zombieAt = character(zombie, zombieSlot);
        animalAt = character(animal, animalSlot);

        vehicleAt = draws.count();
        Patch_VehicleCapture.enter(frame);
        for (ModelInstanceRenderData data : vehicleSlot.modelData) {
            // The vehicle is drawn at a fixed point, (97.5, 100.5, 0), not at the vehicle object's
            // position.
            draw(data.model, data.modelInstance, 97.5F, 100.5F, 0F);
        }
        Patch_VehicleCapture.exit(frame, vehicleSlot, vehicle);

        corpseAt = draws.count();
        Patch_CorpseCapture.enter(frame);
        draw(corpseModel, null, corpse.getX(), corpse.getY(), corpse.getZ());
        Patch_CorpseCapture.exit(frame, corpse);

        IsoWorldInventoryObject lying = item.getWorldItem();
        itemAt = draws.count();
        Patch_RigidCaptureItem.enter(frame);
        // The item's draw sits at its world object's position, shifted by the object's xoff and
        // yoff.
        draw(itemModel, null, lying.getX() + lying.xoff, lying.getY() + lying.yoff, lying.getZ());
        Patch_RigidCaptureItem.exit(frame, item);

        // The floor-decal hooks and the model-pass preparation run after all the captures and
        // before the g-buffer is cleared.
        Patch_FloorDecalsBody.enter(corpse, 0F);
        Patch_FloorDecalsItems.enter(itemSquare, 0F);
        Patch_ModelPassPrepare.enter();

        glBindFramebuffer(GL_FRAMEBUFFER, gbuffer);
        // Both colour attachments are enabled as draw targets, matching the two made in open.
        IntBuffer buffers = BufferUtils.createIntBuffer(2).put(GL_COLOR_ATTACHMENT0).put(GL_COLOR_ATTACHMENT1);
        glDrawBuffers(buffers.flip());
        glViewport(0, 0, WIDTH, HEIGHT);
        // Depth writes are switched on before the clear, because glClear leaves the depth buffer
        // untouched while the depth mask is off.
        glDepthMask(true);
        glClearColor(0.36F, 0.31F, 0.24F, 1F);
        glClearDepth(1);
        // Colour is cleared to a fixed colour and depth to 1, the farthest value.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        // The surface pass's exit draws into the g-buffer bound above; afterwards the default
        // framebuffer is bound again.
        Patch_SurfacePassGbuffer.exit(context);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Runs one character capture the way frame runs the others, and returns the index of its first
     * draw, counted before enter; with three draws already listed it returns 3 even if the slot
     * adds none.
     */
    private static int character(IsoGameCharacter character, ModelSlotRenderData slot) {
        int first = frame.scene.models.count();
        Patch_CharacterCapture.enter(frame);
        for (ModelInstanceRenderData data : slot.modelData) {
            draw(data.model, data.modelInstance, character.getX(), character.getY(), character.getZ());
        }
        Patch_CharacterCapture.exit(frame, slot, character);
        return first;
    }

    /** A model drawn at a world point, in metres: view space is x = -world x, y = world z storeys, z = -world y. */
    private static void draw(Model model, ModelInstance instance, float x, float y, float z) {
        // The origin is the player's square, as in camera: with the player at (100.5, 100.5) it is
        // (100, 100), so the vehicle at (97.5, 100.5, 0) becomes translate(2.5, 0, -0.5).
        float ox = (float) Math.floor(player.getX());
        float oy = (float) Math.floor(player.getY());
        Matrix4f matrix = new Matrix4f().translate(-(x - ox), z * STOREY, -(y - oy)).scale(METRE);
        // An instance's own texture wins; with no instance, or none set on it, the model's texture
        // is used. So the corpse, item, rabbit and axe use their model's texture, and the vehicle
        // and shells use their instance's.
        Texture texture = instance != null && instance.tex != null ? instance.tex : model.tex;
        frame.scene.models.add(model.mesh, instance, texture, matrix, 0, 1, 0, 1 | 2);
    }

    /**
     * The frame's origin at the player's square, and a camera looking down at the player from
     * above and to one side: the scene's origin in view space, WorldText's in world coordinates.
     */
    private static void camera() {
        // Uses the same floored origin as draw. The scene gets it in view space, with x and world
        // y negated and z in storeys; WorldText gets it as plain world coordinates.
        float ox = (float) Math.floor(player.getX());
        float oy = (float) Math.floor(player.getY());
        float oz = (float) Math.floor(player.getZ());
        frame.scene.originX = -ox;
        frame.scene.originY = oz * STOREY;
        frame.scene.originZ = -oy;
        // A 50-degree vertical field of view, the g-buffer's aspect ratio, and near and far planes
        // at 0.1 and 300 view units.
        frame.scene.projection.setPerspective((float) Math.toRadians(50), WIDTH / (float) HEIGHT, 0.1F, 300F);
        // The look-at target is the player's own point relative to the origin: at (100.5, 100.5,
        // 0) it is (-0.5, 0, -0.5). It is viewed from 5, 8 and 6 units further along x, y and z,
        // so the player lands in the middle of the screen.
        float tx = -(player.getX() - ox);
        float ty = (player.getZ() - oz) * STOREY;
        float tz = -(player.getY() - oy);
        Matrix4f view = new Matrix4f().setLookAt(tx + 5F, ty + 8F, tz + 6F, tx, ty, tz, 0F, 1F, 0F);
        // Projection times view, in that order, so points are viewed first and projected second;
        // WorldText gets a copy of the same matrix.
        context.viewProjection.set(frame.scene.projection).mul(view);
        context.scene = frame.scene;
        WorldText.screen.viewProjection.set(context.viewProjection);
        WorldText.screen.originX = ox;
        WorldText.screen.originY = oy;
        WorldText.screen.originZ = oz;
        WorldText.screen.width = WIDTH;
        WorldText.screen.height = HEIGHT;
    }

    /** Runs one line of the command list. */
    public static void run(String line) throws Exception {
        // Blank lines and lines starting with # do nothing.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "frame":
                // "frame N" runs N frames, and plain "frame" runs one; a count of zero or less
                // runs none, and a count that is not an integer throws NumberFormatException.
                for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) {
                    frame();
                }
                return;
            case "shot":
                shot(words[1]);
                return;
            default:
                // Any other first word is taken as the name of a DortaRex method.
                call(words);
        }
    }

    /** Calls DortaRex.NAME with the words converted to its parameters' types, as the mod's Lua does. */
    private static void call(String[] words) throws Exception {
        // Matching is by name and parameter count only; the first such method that getMethods
        // returns is used.
        for (Method method : DortaRex.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                // Each word becomes a boolean, int or double according to the parameter's type.
                // parseBoolean gives true only for "true" in any letter case, so any other word is
                // false; a parameter of any other type receives the word itself.
                args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
                        : types[i] == int.class ? (Object) Integer.parseInt(word)
                        : types[i] == double.class ? (Object) Double.parseDouble(word) : word;
            }
            // Invoked with no target, so it is called as a static method; a non-void result is
            // printed, and a null one prints as "null".
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) {
                System.out.println(result);
            }
            return;
        }
        // Reached when no method matches both name and count, for example "look 1" against look's
        // two parameters.
        System.out.println("no DortaRex." + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** Writes the g-buffer's first colour target as a PNG. */
    static void shot(String path) throws Exception {
        // Four bytes a pixel, read from the g-buffer's first colour target whatever framebuffer is
        // bound for drawing.
        ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, gbuffer);
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        glReadPixels(0, 0, WIDTH, HEIGHT, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // GL's rows run from the bottom up, so image row y takes GL row HEIGHT - 1 - y;
                // the top row, y = 0, starts at byte (479 * 640 + x) * 4.
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                // Each byte is masked to the range 0 to 255 before it is shifted into RGB; alpha
                // is dropped.
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
            }
        }
        File file = new File(path);
        // The parent folders of the absolute path are made first, so a path into folders that do
        // not exist yet still gets written.
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        ImageIO.write(image, "png", file);
        System.out.println("wrote " + path);
    }

    /**
     * A clothing shell over clothes of this texture, with the snow settings the mod's Lua puts in
     * its tint: full cover, not iced, and halfway between snow on the sides too and on the tops only.
     */
    private static ModelInstanceRenderData shell(ModelMesh mesh, Texture clothes) {
        // The shell model has no texture, so draw uses the clothes texture set on its instance.
        ModelInstance instance = instance(clothes);
        instance.tintR = 1F;
        instance.tintG = 0.6F;
        instance.tintB = 0.5F;
        return new ModelInstanceRenderData(new Model(mesh, null, "isnow_char_shell", false), instance);
    }

    private static ModelInstance instance(Texture texture) {
        ModelInstance instance = new ModelInstance();
        instance.tex = texture;
        return instance;
    }

    /** A texture of one colour. */
    private static Texture colour(int size, int r, int g, int b) {
        ByteBuffer rgba = BufferUtils.createByteBuffer(size * size * 4);
        // Every texel is the same opaque colour; the name built from the size and the components
        // tells such textures apart.
        for (int i = 0; i < size * size; i++) {
            rgba.put((byte) r).put((byte) g).put((byte) b).put((byte) 0xFF);
        }
        TextureID id = new TextureID(size, size, 0, true);
        // flip sets the buffer's limit to the bytes written before the upload.
        id.upload(rgba.flip());
        return new Texture(id, "colour " + size + " " + r + "," + g + "," + b);
    }

    /**
     * A box standing on y = 0, in metres, each face a grid of 2 x 2 quads with its normal and a uv
     * cell of a 3 x 2 atlas, so each face bakes into its own part of a texture (the top, +y, into
     * cell 0, the bottom into cell 1) and has a vertex inside its cell.
     */
    static ModelMesh box(String name, float width, float height, float depth) {
        // x and z are half extents, so the box is centred on x and z and stands from y = 0 up to
        // height.
        float x = width / 2, z = depth / 2;
        // Six faces in the order +y, -y, +x, -x, +z, -z. For each face, s cross t points along the
        // normal, so the triangles below wind counter-clockwise when seen from outside.
        float[][] faces = {
            // normal, then three corners seen from outside: the origin, the end of s, the end of t
            {0, 1, 0, -x, height, z, x, height, z, -x, height, -z},
            {0, -1, 0, -x, 0, -z, x, 0, -z, -x, 0, z},
            {1, 0, 0, x, 0, z, x, 0, -z, x, height, z},
            {-1, 0, 0, -x, 0, -z, -x, 0, z, -x, height, -z},
            {0, 0, 1, -x, 0, z, x, 0, z, -x, height, z},
            {0, 0, -1, x, 0, -z, -x, 0, -z, x, height, -z},
        };
        // Per face, 3 x 3 points of 32 bytes each (position, normal and uv as three, three and two
        // floats), and 4 quads of 6 indices each.
        ByteBuffer vertices = BufferUtils.createByteBuffer(6 * 9 * 32);
        IntBuffer indices = BufferUtils.createIntBuffer(6 * 4 * 6);
        for (int f = 0; f < 6; f++) {
            float[] face = faces[f];
            for (int t = 0; t < 3; t++) {
                for (int s = 0; s < 3; s++) {
                    for (int axis = 0; axis < 3; axis++) {
                        float origin = face[3 + axis];
                        // Point (s, t) of the grid is the origin plus s/2 of the way to the s
                        // corner and t/2 of the way to the t corner, so s = 2, t = 2 is the face's
                        // fourth corner.
                        vertices.putFloat(origin + (face[6 + axis] - origin) * s / 2 + (face[9 + axis] - origin) * t / 2);
                    }
                    vertices.putFloat(face[0]).putFloat(face[1]).putFloat(face[2]);
                    // Each face uses atlas cell column f % 3 and row f / 3, spanning 0.05 to 0.95
                    // of the cell so that no vertex sits on a cell's edge: face 4 at s = 0, t = 2
                    // gets u = 1.05 / 3 and v = 1.95 / 2.
                    vertices.putFloat((f % 3 + 0.05F + 0.45F * s) / 3).putFloat((f / 3 + 0.05F + 0.45F * t) / 2);
                }
            }
            for (int quad = 0; quad < 4; quad++) {
                // v is the quad's corner with the lowest s and t in the face's row-major 3 x 3
                // grid: quads 0 to 3 start 0, 1, 3 and 4 vertices past the face's first. v + 1 is
                // the next vertex along s, v + 3 the next along t, and v + 4 the diagonal.
                int v = f * 9 + quad / 2 * 3 + quad % 2;
                indices.put(v).put(v + 1).put(v + 4).put(v).put(v + 4).put(v + 3);
            }
        }
        // Three elements of 12, 12 and 8 bytes, adding up to the 32 bytes written for each vertex
        // above.
        VertexBufferObject.VertexFormat format = new VertexBufferObject.VertexFormat(3);
        format.setElement(0, VertexBufferObject.VertexType.VertexArray, 12);
        format.setElement(1, VertexBufferObject.VertexType.NormalArray, 12);
        format.setElement(2, VertexBufferObject.VertexType.TextureCoordArray, 8);
        format.calculate();
        return new ModelMesh(name, new VertexBufferObject(format, vertices.flip(), indices.flip()));
    }

    /**
     * No instances are made; everything in the class is static.
     */
    private Host() {
    }
}
