/*
 * Keeps sets of namespace-id prefixes that mark resource modules (main, background and glance
 * resources, and their styles) and answers whether an id falls under one of them by prefix match.
 * Each set starts with its built-in root id. addBarrelRezIds adds a barrel-specific variant of
 * every root by inserting the barrel name into the root's module list. The getters return the live
 * sets, so anything a caller adds to them changes the later checks.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RezModuleHandler {
    /**
     * Mutable sets that only grow; duplicate barrel ids collapse because they are sets.
     */
    private final Set<NamespaceId> mRezIds = new HashSet<>();
    private final Set<NamespaceId> mBackgroundRezIds = new HashSet<>();
    private final Set<NamespaceId> mGlanceRezIds = new HashSet<>();
    private final Set<NamespaceId> mRezStylesIds = new HashSet<>();

    public RezModuleHandler() {
        mRezIds.add(NamespaceId.REZ);
        mBackgroundRezIds.add(NamespaceId.BACKGROUND_REZ);
        mGlanceRezIds.add(NamespaceId.GLANCE_REZ);
        // A single styles set holds all three styles roots, so isRezStylesModule cannot tell main,
        // background and glance styles apart.
        mRezStylesIds.add(NamespaceId.REZ_STYLES);
        mRezStylesIds.add(NamespaceId.BACKGROUND_REZ_STYLES);
        mRezStylesIds.add(NamespaceId.GLANCE_REZ_STYLES);
    }

    public Set<NamespaceId> getRezIds() {
        return mRezIds;
    }

    public Set<NamespaceId> getBackgroundRezIds() {
        return mBackgroundRezIds;
    }

    public Set<NamespaceId> getGlanceRezIds() {
        return mGlanceRezIds;
    }

    public Set<NamespaceId> getRezStylesIds() {
        return mRezStylesIds;
    }

    /**
     * True when id starts with any prefix in the set according to NamespaceId.startsWith, so
     * nested modules under a root also match.
     */
    public boolean isRezModule(NamespaceId id) {
        for (NamespaceId rezId : mRezIds) {
            if (id.startsWith(rezId)) {
                return true;
            }
        }

        return false;
    }

    public boolean isBackgroundRezModule(NamespaceId id) {
        for (NamespaceId rezId : mBackgroundRezIds) {
            if (id.startsWith(rezId)) {
                return true;
            }
        }

        return false;
    }

    public boolean isGlanceRezModule(NamespaceId id) {
        for (NamespaceId rezId : mGlanceRezIds) {
            if (id.startsWith(rezId)) {
                return true;
            }
        }

        return false;
    }

    public boolean isRezStylesModule(NamespaceId id) {
        for (NamespaceId rezId : mRezStylesIds) {
            if (id.startsWith(rezId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Styles prefixes are not consulted here; only the three resource sets are.
     */
    public boolean isResourceModule(NamespaceId id) {
        return isRezModule(id) || isBackgroundRezModule(id) || isGlanceRezModule(id);
    }

    /**
     * For each barrel name, builds one extra prefix per root. With a root of modules [m1, m2],
     * resource roots become [m1, barrel, m2]. An empty list adds nothing.
     */
    public void addBarrelRezIds(List<String> barrelNamespaces) {
        for (String barrelModule : barrelNamespaces) {
            List<String> modules = new ArrayList<>();
            modules.addAll(NamespaceId.REZ.getModules());
            // Inserts the barrel name just before the last module of the root.
            modules.add(modules.size() - 1, barrelModule);
            mRezIds.add(NamespaceId.get(modules));

            modules = new ArrayList<>();
            modules.addAll(NamespaceId.BACKGROUND_REZ.getModules());
            modules.add(modules.size() - 1, barrelModule);
            mBackgroundRezIds.add(NamespaceId.get(modules));

            modules = new ArrayList<>();
            modules.addAll(NamespaceId.GLANCE_REZ.getModules());
            modules.add(modules.size() - 1, barrelModule);
            mGlanceRezIds.add(NamespaceId.get(modules));

            modules = new ArrayList<>();
            modules.addAll(NamespaceId.REZ_STYLES.getModules());
            // Styles roots get the barrel name inserted before their last two modules rather than
            // the last one.
            modules.add(modules.size() - 2, barrelModule);
            mRezStylesIds.add(NamespaceId.get(modules));

            modules = new ArrayList<>();
            modules.addAll(NamespaceId.BACKGROUND_REZ_STYLES.getModules());
            modules.add(modules.size() - 2, barrelModule);
            mRezStylesIds.add(NamespaceId.get(modules));

            modules = new ArrayList<>();
            modules.addAll(NamespaceId.GLANCE_REZ_STYLES.getModules());
            modules.add(modules.size() - 2, barrelModule);
            mRezStylesIds.add(NamespaceId.get(modules));
        }
    }
}
