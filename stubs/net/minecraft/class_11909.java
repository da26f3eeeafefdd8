// Stand-in for Minecraft's click (class_11909): only the members this mod calls.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) implements class_11907 {
    public int method_74245() {
        return comp_4800.comp_4801();
    }

    public boolean method_74239() {
        return (comp_4800.comp_4802() & 1) != 0;
    }
}
