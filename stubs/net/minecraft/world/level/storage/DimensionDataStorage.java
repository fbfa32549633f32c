// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, kept in <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dir) { this.dir = dir; }

    /** The data of that name: already loaded, read from its file, or newly created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        CompoundTag tag;
        try {
            tag = NbtIo.read(new File(dir, name + ".dat"));
        } catch (IOException e) {
            // Throws; Minecraft logs this and creates new data.
            throw new UncheckedIOException("Could not read saved data " + name, e);
        }
        T data = tag != null ? load.apply(tag.m_128469_("data")) : create.get();
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file (on save and stop). */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            try {
                dir.mkdirs();
                data.save(new File(dir, name + ".dat"));
            } catch (IOException e) {
                // Throws, skipping later writes; Minecraft logs and continues.
                throw new UncheckedIOException("Could not save data " + name, e);
            }
        });
    }
}
