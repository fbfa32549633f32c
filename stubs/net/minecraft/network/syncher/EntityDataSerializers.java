// Stand-in for Minecraft's EntityDataSerializers: the value types The Tilted synchs.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /**
     * Unlike Minecraft's, these only name a type and never encode values.
     */
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>("byte");
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>("boolean");
}
