package zombie.core.skinnedmodel.model;

/** Stand-in for what the game draws of one model slot. */
public class ModelInstanceRenderData {
    public Model model;
    public ModelInstance modelInstance;

    public ModelInstanceRenderData(Model model, ModelInstance modelInstance) {
        this.model = model;
        this.modelInstance = modelInstance;
    }
}
