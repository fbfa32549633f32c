// Stand-in for Minecraft's LookControl: turns a mob's head toward what it is asked to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LookControl {
    private final Mob mob;
    @Nullable private Vec3 wanted;
    private float yMaxRot, xMaxRot;

    public LookControl(Mob mob) { this.mob = mob; }

    /** setLookAt: the eyes of an entity, turning at most these degrees a tick. */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        wanted = entity.m_146892_();
        yMaxRot = yMax;
        xMaxRot = xMax;
    }

    /** Turns the head (and pitch) toward the wanted point, once per request. */
    public void tick() {
        if (wanted == null) return;
        Vec3 to = wanted.m_82546_(mob.m_146892_());
        // One turn per request here; Minecraft keeps looking briefly, then eases the head back
        // toward the body.
        wanted = null;
        float yaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)) * 57.2957763671875);
        mob.f_20885_ += Mth.m_14036_(Mth.m_14177_(yaw - mob.f_20885_), -yMaxRot, yMaxRot);
        mob.m_146926_(mob.m_146909_() + Mth.m_14036_(Mth.m_14177_(pitch - mob.m_146909_()), -xMaxRot, xMaxRot));
    }
}
