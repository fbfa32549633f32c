// Stand-in for Minecraft's Particle: a moving point with velocity, gravity, friction, age and colour.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double f_107215_, f_107216_, f_107217_;  // xd, yd, zd
    protected boolean f_107218_;                       // onGround
    protected boolean f_107219_ = true;                // hasPhysics
    protected boolean removed;
    protected int f_107224_;                           // age
    protected int f_107225_ = 20;                      // lifetime
    protected float f_107226_;                         // gravity
    protected float f_172258_ = 0.98F;                 // friction
    protected float f_107227_ = 1, f_107228_ = 1, f_107229_ = 1;  // rCol, gCol, bCol
    protected float f_107230_ = 1;                     // alpha
    protected float f_107231_, f_107204_;              // roll, oRoll
    protected final RandomSource f_107223_ = RandomSource.m_216327_();  // random

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
        // The velocity is kept as given; Minecraft's constructor adds a random spread to it and
        // rescales it.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    // tick: ages out, falls with gravity, moves and slows by friction (more on the ground)
    public void m_5989_() {
        xo = x;
        yo = y;
        zo = z;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        move(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        if (f_107218_) {
            f_107215_ *= 0.7;
            f_107217_ *= 0.7;
        }
    }

    /** Moves by the given step; with physics, an axis blocked by a block stops (downward: lands). */
    public void move(double dx, double dy, double dz) {
        if (f_107219_) {
            AABB box = new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1);
            boolean blockedDown = dy < 0 && !level.m_45756_(null, box.m_82386_(0, dy, 0));
            // A blocked axis loses its whole step here; Minecraft's clips the step so the particle
            // stops against the block's face.
            if (dy != 0 && !level.m_45756_(null, box.m_82386_(0, dy, 0))) {
                dy = 0;
                f_107216_ = 0;
            }
            if (dx != 0 && !level.m_45756_(null, box.m_82386_(dx, dy, 0))) {
                dx = 0;
                f_107215_ = 0;
            }
            if (dz != 0 && !level.m_45756_(null, box.m_82386_(dx, dy, dz))) {
                dz = 0;
                f_107217_ = 0;
            }
            f_107218_ = blockedDown;
        }
        x += dx;
        y += dy;
        z += dz;
    }

    public abstract ParticleRenderType m_7556_();

    // getLightColor: the block and sky light where the particle is
    protected int m_6355_(float partialTick) {
        BlockPos pos = BlockPos.m_274446_(new Vec3(x, y, z));
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }

    // remove
    public void m_107274_() { removed = true; }

    public boolean isAlive() { return !removed; }
}
