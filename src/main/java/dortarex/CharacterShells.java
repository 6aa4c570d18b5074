/*
 * Rewrites a character's newly added model draws for snow shells and held items. enter records how
 * many draws exist before the character's models are added. exit checks that exactly one draw per
 * model was added since then. Shell-shader draws get their baked snow texture, or are hidden while
 * it is not ready, and item-shader draws get a baked item texture once ready. start is a single
 * static, so each enter must be followed by its own exit before the next enter; exit resets it, so
 * an unmatched exit does nothing.
 */
package dortarex;

import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.textures.Texture;

final class CharacterShells {
    private static final String SHELL_SHADER = "isnow_char_shell";
    private static final String ITEM_SHADER = "isnow_item";
    private static int start = -1;
    static volatile boolean enabled = true;
    // Whether items a character holds get their snow texture too.
    static volatile boolean items = true;
    // Counters for the diagnostics line.
    static int itemsSeen;
    static int itemsShown;
    static int seen;
    static int shown;
    static int waiting;
    static long frames;

    static void enter(Frame frame) {
        start = frame.scene.models.count();
    }

    static void exit(Frame frame, ModelSlotRenderData render, IsoGameCharacter character) {
        int first = start;
        start = -1;
        if (first < 0 || render == null || render.modelData == null) {
            return;
        }
        ModelDraws draws = frame.scene.models;
        int count = render.modelData.size();
        // A count mismatch means draws and models cannot be paired by index, so nothing is
        // changed.
        if (draws.count() - first != count || !DrawsAccess.ok()) {
            return;
        }
        // frames counts distinct frame numbers, so several characters in one frame add only one.
        if (frame.number != lastFrame) {
            lastFrame = frame.number;
            frames++;
        }
        try {
            // The pool is fetched only when a static shell or an item needs the draw matrices, and
            // is then shared by the rest of the loop.
            float[] pool = null;
            for (int i = 0; i < count; i++) {
                ModelInstanceRenderData data = (ModelInstanceRenderData) render.modelData.get(i);
                Model model = data == null ? null : data.model;
                String shader = model == null || model.effect == null ? null : model.effect.getName();
                if (shader == null) {
                    continue;
                }
                int draw = first + i;
                // Item shaders are checked first; a draw matching neither prefix is left as the
                // game made it.
                if (shader.startsWith(ITEM_SHADER)) {
                    if (pool == null) {
                        pool = DrawsAccess.values(draws);
                    }
                    item(draws, draw, data, shader, pool, frame.number);
                    continue;
                }
                if (!shader.startsWith(SHELL_SHADER)) {
                    continue;
                }
                seen++;
                // With shells off, shell draws are hidden rather than drawn with their ordinary
                // texture.
                if (!enabled) {
                    DrawsAccess.hide(draws, draw);
                    continue;
                }
                ModelInstance instance = data.modelInstance;
                // The instance's texture wins over the model's and becomes part of the
                // ShellTextures key, together with the tint and up.
                Texture texture = instance != null && instance.tex != null ? instance.tex : model.tex;
                // Static models take their up axis from the draw matrix; skinned ones use -1.
                int up = -1;
                if (model.isStatic) {
                    if (pool == null) {
                        pool = DrawsAccess.values(draws);
                    }
                    up = Axes.up(pool, draw * DrawsAccess.valuesPerDraw());
                }
                // A missing instance gives no entry, so the draw is hidden and counted as waiting,
                // just like an unready one.
                ShellTextures.Entry entry = instance == null ? null
                        : ShellTextures.get(model.mesh, texture, instance.tintR, instance.tintG, instance.tintB, up, frame.number);
                if (entry != null && entry.ready && entry.texture != null) {
                    DrawsAccess.retexture(draws, draw, entry.texture);
                    draws.material(draw, 1F, 1F, 1F, 0F);
                    ShellDepth.apply(draws, draw, entry, model.mesh);
                    shown++;
                } else {
                    DrawsAccess.hide(draws, draw);
                    waiting++;
                }
            }
        } catch (Throwable e) {
            enabled = false;
            Log.error("clothing shells in the 3D view switched off", e);
        }
    }

    // Swaps a held item's texture for its baked snow texture once that is ready.
    private static void item(ModelDraws draws, int draw, ModelInstanceRenderData data, String shader, float[] pool,
                             long frame) throws IllegalAccessException {
        itemsSeen++;
        // Shaders whose name contains dbg keep their own texture but are still counted as seen.
        if (!items || shader.contains("dbg")) {
            return;
        }
        Model model = data.model;
        ModelInstance instance = data.modelInstance;
        Texture texture = instance != null && instance.tex != null ? instance.tex : model.tex;
        int up = model.isStatic ? Axes.up(pool, draw * DrawsAccess.valuesPerDraw()) : -1;
        ItemTextures.Entry entry = ItemTextures.get(model.mesh, shader, texture, up, frame);
        // Unlike shells, an item whose bake is not ready keeps its ordinary texture instead of
        // being hidden.
        if (entry == null || !entry.ready || entry.texture == null) {
            return;
        }
        DrawsAccess.instances(draws)[draw] = null;
        DrawsAccess.textures(draws)[draw] = entry.texture;
        itemsShown++;
    }

    static long lastFrame = -1L;

    static String describe() {
        return String.format("shells: %s, seen %d, shown %d, waiting %d over %d frames; textures %d (%d ready, %d asked, %d dropped), baked %d, failed %d, queued %d, bake time %.1f ms",
                enabled ? "on" : "off", seen, shown, waiting, frames,
                ShellTextures.size(), ShellTextures.ready(), ShellTextures.requested, ShellTextures.dropped,
                Baker.baked, Baker.failed, Baker.queued(), Baker.nanos / 1_000_000D)
                + String.format("; items in hand: %s, seen %d, shown %d; textures %d (%d ready, %d asked, %d dropped), shaders %d compiled, %d refused",
                items ? "on" : "off", itemsSeen, itemsShown,
                ItemTextures.size(), ItemTextures.ready(), ItemTextures.requested, ItemTextures.dropped,
                ItemBake.compiled, ItemBake.refused);
    }

    private CharacterShells() {
    }
}
