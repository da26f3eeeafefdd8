// Stand-in for Minecraft's scoreboard (class_269): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_269 {
    private final Map<String, class_266> objectives = new LinkedHashMap<>();
    private final Map<class_8646, class_266> slots = new HashMap<>();
    private final Map<class_266, Map<String, class_9011>> scores = new HashMap<>();
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamsByHolder = new HashMap<>();

    /**
     * A repeated name returns the objective already stored here, unlike Minecraft, which throws
     * IllegalArgumentException for a duplicate objective name.
     */
    public synchronized class_266 addObjective(String name, class_2561 displayName, class_9022 numberFormat) {
        return objectives.computeIfAbsent(name, n -> new class_266(this, n, displayName, numberFormat));
    }

    public synchronized void setObjectiveSlot(class_8646 slot, class_266 objective) {
        if (objective == null) slots.remove(slot);
        else slots.put(slot, objective);
    }

    public synchronized class_266 method_1189(class_8646 slot) {
        return slots.get(slot);
    }

    public synchronized void setScore(String holder, class_266 objective, int score) {
        scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).put(holder, new class_9011(holder, score, null, null));
    }

    public synchronized Collection<class_9011> method_1184(class_266 objective) {
        return new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
    }

    public synchronized class_268 addTeam(String name) {
        return teams.computeIfAbsent(name, class_268::new);
    }

    public synchronized void addHolderToTeam(String holder, class_268 team) {
        teamsByHolder.put(holder, team);
    }

    public synchronized class_268 method_1164(String holder) {
        return teamsByHolder.get(holder);
    }

    public synchronized List<class_268> teams() {
        return new ArrayList<>(teams.values());
    }
}
