package com.selvavio.index;

import com.selvavio.SelvaVio;
import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved index mapping an owner UUID to the positions of their chunk-loading machines.
 *
 * <p>A position belongs to at most one owner; tracking it for a new owner removes it from
 * any other owner. Entries are pruned when a reload finds the loader gone or owned by someone else.
 */
public final class LoaderIndex extends SavedData {
    public static final String ID = "selvavio_loaders";

    /**
     * Stored as a list and read back into a HashSet, so duplicate positions in saved data
     * collapse.
     */
    private static final Codec<Set<GlobalPos>> POS_SET_CODEC =
            GlobalPos.CODEC.listOf().<Set<GlobalPos>>xmap(HashSet::new, List::copyOf);
    /**
     * NBT compound keys are strings, so owner UUIDs are written in their string form.
     */
    private static final Codec<Map<UUID, Set<GlobalPos>>> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, POS_SET_CODEC);

    private final Map<UUID, Set<GlobalPos>> byOwner = new HashMap<>();

    public static SavedData.Factory<LoaderIndex> factory() {
        // The null fixer type means no data fixing is applied to the saved tag on load.
        return new SavedData.Factory<>(LoaderIndex::new, LoaderIndex::load, null);
    }

    private static LoaderIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        LoaderIndex index = new LoaderIndex();
        // A missing tag, such as a fresh world, leaves the index empty.
        Tag data = tag.get("loaders");
        if (data != null) {
            // On a parse error the error is logged and any partial result is kept. Entries that
            // failed to parse are lost at the next save.
            CODEC.parse(NbtOps.INSTANCE, data)
                    .resultOrPartial(err -> SelvaVio.LOGGER.error("Failed to read loader index: {}", err))
                    .ifPresent(map -> map.forEach((owner, set) -> index.byOwner.put(owner, new HashSet<>(set))));
        }
        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // If encoding fails, "loaders" is omitted and the next load starts with an empty index.
        CODEC.encodeStart(NbtOps.INSTANCE, byOwner)
                .resultOrPartial(err -> SelvaVio.LOGGER.error("Failed to write loader index: {}", err))
                .ifPresent(encoded -> tag.put("loaders", encoded));
        return tag;
    }

    /** Records that {@code owner} has an active loader at the given position. */
    public void track(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        // immutable() keeps a caller's mutable BlockPos from changing a stored key later.
        GlobalPos gp = GlobalPos.of(dimension, pos.immutable());
        boolean changed = false;

        Iterator<Map.Entry<UUID, Set<GlobalPos>>> iterator = byOwner.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Set<GlobalPos>> entry = iterator.next();
            // Only other owners' sets are touched. Taking the position from them keeps each
            // position under at most one owner.
            if (entry.getKey().equals(owner) || !entry.getValue().remove(gp)) {
                continue;
            }
            changed = true;
            if (entry.getValue().isEmpty()) {
                // Emptied owners are removed, so the map never holds empty sets.
                iterator.remove();
            }
        }

        if (byOwner.computeIfAbsent(owner, k -> new HashSet<>()).add(gp)) {
            changed = true;
        }
        // setDirty only on a real change, so re-tracking a loader already recorded does not force
        // a save.
        if (changed) {
            setDirty();
        }
    }

    /** Forgets a loader (e.g. because its blockentity no longer exists). */
    public void untrack(UUID owner, GlobalPos pos) {
        Set<GlobalPos> set = byOwner.get(owner);
        // Untracking an unknown owner or position does nothing and does not mark the data dirty.
        if (set != null && set.remove(pos)) {
            if (set.isEmpty()) {
                byOwner.remove(owner);
            }
            setDirty();
        }
    }

    /** All loader positions {@code owner} is known to have. Safe to iterate independently. */
    public Set<GlobalPos> get(UUID owner) {
        Set<GlobalPos> set = byOwner.get(owner);
        // Returns a copy, so callers may iterate while track and untrack modify the index.
        return set == null || set.isEmpty() ? Collections.emptySet() : Set.copyOf(set);
    }
}
