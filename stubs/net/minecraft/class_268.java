// Stand-in for Minecraft's team (class_268): only the members this mod calls.
package net.minecraft;

public class class_268 {
    private final String name;
    private class_124 color = class_124.field_1070;
    private class_2561 prefix = class_2561.method_43473();
    private class_2561 suffix = class_2561.method_43473();

    public class_268(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public class_124 method_1202() {
        return color;
    }

    public void setColor(class_124 color) {
        this.color = color;
    }

    public void setPrefix(class_2561 prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(class_2561 suffix) {
        this.suffix = suffix;
    }

    public static class_5250 method_1142(class_268 team, class_2561 name) {
        if (team == null) return name.method_27661();
        class_5250 decorated = class_2561.method_43473().method_10852(team.prefix).method_10852(name).method_10852(team.suffix);
        // Only a colour formatting is applied here; Minecraft applies any team formatting other
        // than reset to the decorated name.
        return team.color.isColor() ? decorated.method_27692(team.color) : decorated;
    }
}
