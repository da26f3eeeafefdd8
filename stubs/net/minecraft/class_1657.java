// Stand-in for Minecraft's player (class_1657): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.Set;

public class class_1657 extends class_11890 {
    private final class_1937 world;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final class_1702 hungerManager = new class_1702();
    private final class_1796 itemCooldownManager = new class_1796();
    private final class_1656 abilities = new class_1656();
    private final Set<class_1664> visibleParts = EnumSet.allOf(class_1664.class);
    private class_243 velocity = new class_243(0.0, 0.0, 0.0);
    private double entityInteractionRange = 3.0;
    private boolean spectator;

    public class_1657(class_1937 world, GameProfile profile) {
        this.world = world;
        this.profile = profile;
        method_5826(profile.id());
    }

    public class_1937 method_37908() {
        return world;
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public String method_5820() {
        return profile.name();
    }

    /**
     * Returns a plain literal of the profile name, whereas the real player's display name also
     * adds team styling and hover and click events.
     */
    @Override
    public class_2561 method_5476() {
        return class_2561.method_43470(profile.name());
    }

    public class_1702 method_7344() {
        return hungerManager;
    }

    public class_1796 method_7357() {
        return itemCooldownManager;
    }

    public class_1263 method_31548() {
        return inventory;
    }

    public int selectedSlot() {
        return inventory.selected;
    }

    public void selectSlot(int slot) {
        if (slot >= 0 && slot < 9) inventory.selected = slot;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    /**
     * Here this is a settable flag, while the real player works it out from its game mode.
     */
    public boolean method_7325() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public boolean method_56992() {
        return abilities.field_7477;
    }

    // Crit particles are a visual effect, which the stand-in does not draw.
    public void method_7277(class_1297 target) {
    }

    public boolean method_74091(class_1664 part) {
        return visibleParts.contains(part);
    }

    public void setModelPartVisible(class_1664 part, boolean visible) {
        if (visible) visibleParts.add(part);
        else visibleParts.remove(part);
    }

    /**
     * This is a plain field, 3.0 by default, whereas the real player reads the entity interaction
     * range attribute, so attribute modifiers have no effect here.
     */
    public double method_55755() {
        return entityInteractionRange;
    }

    public void setEntityInteractionRange(double range) {
        this.entityInteractionRange = range;
    }

    public class_1799 method_76694() {
        return method_6047();
    }

    public class_12392 method_76693() {
        class_12392 range = method_76694().method_58694(class_9334.field_64680);
        return range != null ? range : new class_12392(0.0F, (float) method_55755(), 0.0F);
    }

    public class_243 method_33571() {
        return new class_243(method_23317(), method_23318() + method_5751(), method_23321());
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public class_7225.class_7874 method_56673() {
        return world.method_30349();
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.main[inventory.selected] : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.main[inventory.selected] = stack == null ? class_1799.field_8037 : stack;
        else super.method_5673(slot, stack);
    }

    // 36 main slots (0-8 the hotbar), then feet, legs, chest and head, then the off hand.
    private final class Inventory implements class_1263 {
        private static final class_1304[] EQUIPMENT = {
            class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169, class_1304.field_6171
        };

        private final class_1799[] main = new class_1799[36];
        private int selected;

        Inventory() {
            java.util.Arrays.fill(main, class_1799.field_8037);
        }

        @Override
        public int method_5439() {
            return main.length + EQUIPMENT.length;
        }

        @Override
        public class_1799 method_5438(int slot) {
            if (slot >= 0 && slot < main.length) return main[slot];
            int equipment = slot - main.length;
            return equipment >= 0 && equipment < EQUIPMENT.length ? method_6118(EQUIPMENT[equipment]) : class_1799.field_8037;
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            class_1799 value = stack == null ? class_1799.field_8037 : stack;
            if (slot >= 0 && slot < main.length) {
                main[slot] = value;
            } else if (slot - main.length >= 0 && slot - main.length < EQUIPMENT.length) {
                method_5673(EQUIPMENT[slot - main.length], value);
            }
        }
    }
}
