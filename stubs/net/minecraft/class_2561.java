// Stand-in for Minecraft's text (class_2561): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_2561 extends class_5348 {
    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    static class_5250 method_43470(String text) {
        return new class_5250(new class_8828(text), new ArrayList<>(), class_2583.field_24360);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key, null, new Object[0]), new ArrayList<>(), class_2583.field_24360);
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(class_327.contentString(method_10851()));
        for (class_2561 sibling : method_10855()) sb.append(sibling.getString());
        return sb.toString();
    }

    default class_5250 method_27661() {
        return new class_5250(method_10851(), new ArrayList<>(method_10855()), method_10866());
    }

    default List<class_2561> method_36136(class_2583 base) {
        List<class_2561> parts = new ArrayList<>();
        class_2583 style = method_10866().withParent(base);
        String own = class_327.contentString(method_10851());
        if (!own.isEmpty()) parts.add(method_43470(own).method_10862(style));
        for (class_2561 sibling : method_10855()) parts.addAll(sibling.method_36136(style));
        return parts;
    }
}
