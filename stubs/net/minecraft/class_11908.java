// Stand-in for Minecraft's key input (class_11908): only the members this mod calls.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) implements class_11907 {
    public boolean method_74239() {
        return (comp_4797 & 1) != 0;
    }

    public boolean method_74229() {
        return comp_4795 == 257 || comp_4795 == 32 || comp_4795 == 335;
    }

    public boolean method_74232() {
        return comp_4795 == 263;
    }

    public boolean method_74233() {
        return comp_4795 == 262;
    }
}
