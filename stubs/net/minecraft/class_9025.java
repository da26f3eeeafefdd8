// Stand-in for Minecraft's styled number format (class_9025): only the members this mod calls.
package net.minecraft;

public record class_9025(class_2583 style) implements class_9022 {
    public static final class_9025 field_47567 = new class_9025(class_2583.field_24360.withFormatting(class_124.field_1061));

    @Override
    public class_5250 format(int number) {
        return class_2561.method_43470(Integer.toString(number)).method_10862(style);
    }
}
