// Stand-in for Minecraft's special GUI element renderer (class_11234): only the members this mod calls.
package net.minecraft;

public class class_11234 extends class_11239<class_11256> {
    public class_11234(class_4597.class_4598 vertexConsumers) {
        super(vertexConsumers);
    }

    @Override
    public Class<class_11256> method_70903() {
        return class_11256.class;
    }

    // Drawing into a GPU texture is not rebuilt here.
    @Override
    protected void method_70905(class_11256 state, class_4587 matrices) {
    }

    @Override
    protected String method_70906() {
        return "class_11234";
    }
}
