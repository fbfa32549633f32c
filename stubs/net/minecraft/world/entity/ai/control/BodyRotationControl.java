// Stand-in for Minecraft's BodyRotationControl: keeps a mob's body turned with its head and walk.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    /** clientTick: a walking body faces its heading; the head stays within 75 degrees of the body. */
    public void m_8121_() {
        double dx = mob.m_20185_() - mob.f_19854_, dz = mob.m_20189_() - mob.f_19856_;
        if (dx * dx + dz * dz > 2.500000277905201E-7) mob.f_20883_ = mob.m_146908_();
        mob.f_20885_ = mob.f_20883_ + Mth.m_14036_(Mth.m_14177_(mob.f_20885_ - mob.f_20883_), -75.0F, 75.0F);
    }
}
