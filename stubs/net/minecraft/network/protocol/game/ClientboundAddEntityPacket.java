// Stand-in for Minecraft's ClientboundAddEntityPacket: what the client needs to recreate an entity, held as plain fields.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z;
    private final float xRot, yRot, yHeadRot;

    public ClientboundAddEntityPacket(Entity e) {
        id = e.m_19879_(); uuid = e.m_20148_(); type = e.m_6095_();
        x = e.m_20185_(); y = e.m_20186_(); z = e.m_20189_();
        // Angles stay exact, where Minecraft packs each into one byte; no velocity or data value
        // is carried.
        xRot = e.m_146909_(); yRot = e.m_146908_(); yHeadRot = e.m_6080_();
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getYHeadRot() { return yHeadRot; }
}
