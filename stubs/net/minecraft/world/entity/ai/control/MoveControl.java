// Stand-in for Minecraft's MoveControl: turns a mob toward its wanted position and sets its walking speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;                       // mob
    protected double f_24975_, f_24976_, f_24977_;      // wantedX, wantedY, wantedZ
    protected double f_24978_;                          // speedModifier
    protected Operation f_24981_ = Operation.WAIT;      // operation

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    /** tick: heads for the wanted position at the modified speed, jumping up what it cannot step onto. */
    public void m_8126_() {
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
            if (dx * dx + dy * dy + dz * dz < 2.500000277905201E-7) {
                f_24974_.m_21564_(0.0F);
                return;
            }
            float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
            f_24974_.m_146922_(f_24974_.m_146908_() + Mth.m_14036_(Mth.m_14177_(yaw - f_24974_.m_146908_()), -90.0F, 90.0F));
            f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
            // Minecraft also jumps when the block ahead has a collision shape above the mob's
            // feet, doors and fences aside; this stub tests only the step height.
            if (dy > f_24974_.getStepHeight() && dx * dx + dz * dz < Math.max(1.0F, f_24974_.m_20205_())) {
                f_24974_.m_21569_().m_24901_();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
            if (f_24974_.m_20096_()) f_24981_ = Operation.WAIT;
        } else {
            f_24974_.m_21564_(0.0F);
        }
    }

    /**
     * There is no STRAFE state here, unlike Minecraft.
     */
    public enum Operation { WAIT, MOVE_TO, JUMPING }
}
