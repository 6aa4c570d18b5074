package zombie.core.skinnedmodel.model;

import java.util.ArrayList;

/** Stand-in for what the game draws of one character or vehicle: a model slot per entry. */
public class ModelSlotRenderData {
    public final ArrayList<ModelInstanceRenderData> modelData = new ArrayList<>();
}
