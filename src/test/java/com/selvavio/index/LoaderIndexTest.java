/*
 * Tests LoaderIndex as saved data. Saving and then loading through the factory's deserializer
 * keeps every owner's positions. Each position belongs to one owner at a time, and only real
 * changes set the dirty flag. On load, an unreadable owner key is skipped without losing the other
 * entries.
 */
package com.selvavio.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class LoaderIndexTest {
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();
    private static final BlockPos HERE = new BlockPos(1, 64, 2);
    private static final BlockPos THERE = new BlockPos(-300, 12, 4000);

    /**
     * Builds an index from a saved tag through the factory's deserializer.
     */
    private static LoaderIndex load(CompoundTag tag) {
        return LoaderIndex.factory().deserializer().apply(tag, HolderLookup.Provider.EMPTY);
    }

    @Test
    void saveAndLoadKeepEveryOwnersLoaders() {
        LoaderIndex index = LoaderIndex.factory().constructor().get();
        index.track(ALICE, Level.OVERWORLD, HERE);
        index.track(ALICE, Level.NETHER, HERE);
        index.track(BOB, Level.OVERWORLD, THERE);

        LoaderIndex loaded = load(index.save(new CompoundTag(), HolderLookup.Provider.EMPTY));
        assertEquals(Set.of(GlobalPos.of(Level.OVERWORLD, HERE), GlobalPos.of(Level.NETHER, HERE)), loaded.get(ALICE));
        assertEquals(Set.of(GlobalPos.of(Level.OVERWORLD, THERE)), loaded.get(BOB));
        // A tag with no saved loaders gives an empty set for ALICE rather than failing.
        assertEquals(Set.of(), load(new CompoundTag()).get(ALICE));
    }

    @Test
    void aPositionHasOneOwnerAndOnlyRealChangesMarkTheIndexDirty() {
        LoaderIndex index = LoaderIndex.factory().constructor().get();
        index.track(ALICE, Level.OVERWORLD, HERE);
        // Clearing the flag first means only the next calls can set it. Re-tracking ALICE's
        // position, and untracking it under BOB who does not own it, both change nothing.
        index.setDirty(false);
        index.track(ALICE, Level.OVERWORLD, HERE);
        index.untrack(BOB, GlobalPos.of(Level.OVERWORLD, HERE));
        assertFalse(index.isDirty());

        index.track(BOB, Level.OVERWORLD, HERE);
        assertTrue(index.isDirty());
        // Tracking HERE for BOB moves it away from ALICE, who is left with no positions.
        assertEquals(Set.of(), index.get(ALICE));
        assertEquals(Set.of(GlobalPos.of(Level.OVERWORLD, HERE)), index.get(BOB));
    }

    @Test
    void anEntryThatCannotBeReadIsDroppedAndTheRestKept() {
        LoaderIndex index = LoaderIndex.factory().constructor().get();
        index.track(ALICE, Level.OVERWORLD, HERE);
        CompoundTag tag = index.save(new CompoundTag(), HolderLookup.Provider.EMPTY);
        CompoundTag loaders = (CompoundTag) tag.get("loaders");
        // Copies ALICE's entry under a key that is not a UUID. The load drops that key and keeps
        // ALICE's position.
        loaders.put("not-a-uuid", loaders.get(ALICE.toString()).copy());

        assertEquals(Set.of(GlobalPos.of(Level.OVERWORLD, HERE)), load(tag).get(ALICE));
    }
}
