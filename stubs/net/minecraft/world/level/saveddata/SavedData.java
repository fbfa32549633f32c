// Stand-in for Minecraft's SavedData: data kept with a level, written to a file when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** Marks it to be written on the next save. */
    public void m_77762_() { dirty = true; }
    public boolean isDirty() { return dirty; }

    /** Host: writes {data: ...} to the file and clears the dirty mark. */
    public void save(File file) throws IOException {
        CompoundTag root = new CompoundTag();
        // No DataVersion here, unlike Minecraft's saved files.
        root.m_128365_("data", m_7176_(new CompoundTag()));
        NbtIo.write(root, file);
        dirty = false;
    }
}
