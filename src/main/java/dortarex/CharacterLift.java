/*
 * Raises the draws of lying characters and small animals by a lift that eases towards
 * SnowVolume.lift at the character's position. apply keeps each character's current lift and last
 * update time in a weak map. It adds the lift to two values of every draw from first to the end of
 * the draw list. It also counts lifted bodies for describe, which lists up to twelve animals seen
 * in the latest frame.
 */
package dortarex;

import java.util.ArrayList;
import java.util.WeakHashMap;

import viewpoint.render.ModelDraws;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.characters.animals.IsoAnimal;

final class CharacterLift {
    // Passed to the snow lift lookup for lying and small bodies.
    static final float SINK = 0.25F;
    // Animals whose corpse size is at most this count as small.
    static final float SMALL_CORPSE = 1F;
    // How fast the lift follows its target, per second.
    static final float RATE = 0.6F;

    private static final class State {
        float lift;
        long ns;
    }

    // Weak keys, so characters that are gone drop their state.
    private static final WeakHashMap<IsoGameCharacter, State> states = new WeakHashMap<>();
    static volatile boolean enabled = true;
    // Counters for the diagnostics line.
    static int lying;
    static int small;
    private static final ArrayList<String> animals = new ArrayList<>();
    private static long animalsFrame = -1L;

    static void apply(ModelDraws draws, int first, IsoGameCharacter character, long frame) throws IllegalAccessException {
        // An out-of-range first or a false DrawsAccess.ok() skips the character and leaves its
        // eased state untouched.
        if (!enabled || first < 0 || first >= draws.count() || !DrawsAccess.ok()) {
            return;
        }
        boolean prone = lying(character);
        boolean small = false;
        if (character instanceof IsoAnimal) {
            float corpse = ((IsoAnimal) character).getCorpseSize();
            small = corpse <= SMALL_CORPSE;
            // The animal list is cleared on the first animal of each new frame number and holds at
            // most twelve entries.
            if (frame != animalsFrame) {
                animalsFrame = frame;
                animals.clear();
            }
            if (animals.size() < 12) {
                animals.add(String.format("%s %.1f", ((IsoAnimal) character).getAnimalType(), corpse));
            }
        }
        float target = prone || small
                ? SnowVolume.lift(character.getX(), character.getY(), character.getZ(), SINK) : 0F;
        State state = states.get(character);
        long now = System.nanoTime();
        // A new state starts at the target with no easing; a character with no state and a zero
        // target adds nothing to the map.
        if (state == null) {
            if (target == 0F) {
                return;
            }
            state = new State();
            state.lift = target;
            states.put(character, state);
        } else {
            // Move towards the target at RATE, with the time step capped at a quarter second.
            float step = RATE * Math.min(0.25F, (now - state.ns) / 1_000_000_000F);
            state.lift = state.lift < target ? Math.min(target, state.lift + step) : Math.max(target, state.lift - step);
        }
        state.ns = now;
        // Once the lift has eased to exactly zero the state is dropped, and the next non-zero
        // target starts fresh at full height.
        if (state.lift == 0F) {
            states.remove(character);
            return;
        }
        if (prone) {
            lying++;
        } else if (small) {
            CharacterLift.small++;
        }
        // Add the lift to each of this character's draws.
        float[] pool = DrawsAccess.values(draws);
        int stride = DrawsAccess.valuesPerDraw();
        for (int i = first; i < draws.count(); i++) {
            pool[i * stride + 13] += state.lift;
            pool[i * stride + 25] += state.lift;
        }
    }

    private static boolean lying(IsoGameCharacter character) {
        if (character.isOnFloor() || character.isKnockedDown() || character.isSitOnGround()) {
            return true;
        }
        if (character instanceof IsoZombie) {
            IsoZombie zombie = (IsoZombie) character;
            return zombie.isCrawling() || zombie.isFakeDead();
        }
        return character instanceof IsoAnimal && ((IsoAnimal) character).isAnimalSitting();
    }

    static String describe() {
        return String.format("lying and small on the snow: %s, lifted lying %d, small animals %d, animals last seen: %s",
                enabled ? "on" : "off", lying, small,
                animals.isEmpty() ? "none" : String.join(", ", animals));
    }

    private CharacterLift() {
    }
}
