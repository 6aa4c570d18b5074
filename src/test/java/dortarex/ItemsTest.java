/*
 * Checks the draw of a held item, the one just after the player's. After settling, it has no model
 * instance and carries the newest item bake in place of the model's own texture. With items turned
 * off, the next frame gives back both the instance and the model's texture.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import viewpoint.render.ModelDraws;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;

class ItemsTest {
    @BeforeAll
    static void host() {
        Hosted.up();
    }

    @Test
    void aHeldItemGetsItsBakedTextureUnlessItemsAreOff() throws Exception {
        ModelInstanceRenderData held = Host.playerSlot.modelData.get(1);
        Hosted.settle();
        ModelDraws draws = Host.frame.scene.models;
        int draw = Host.playerAt + 1;
        assertNull(DrawsAccess.instances(draws)[draw]);
        assertNotSame(held.model.tex, DrawsAccess.textures(draws)[draw]);
        // recent(1).get(0) is the newest item bake, and the draw must hold that very texture
        // object.
        assertSame(ItemTextures.recent(1).get(0).texture, DrawsAccess.textures(draws)[draw]);

        DortaRex.items(false);
        Host.frame();
        // The switch shows only in the next captured frame, so the draws are read again.
        draws = Host.frame.scene.models;
        assertSame(held.modelInstance, DrawsAccess.instances(draws)[draw]);
        assertSame(held.model.tex, DrawsAccess.textures(draws)[draw]);
    }
}
