// Stand-in for Minecraft's Input: the local player's movement input, read from the keys each tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float f_108566_;    // leftImpulse
    public float f_108567_;    // forwardImpulse
    public boolean f_108568_;  // up
    public boolean f_108569_;  // down
    public boolean f_108570_;  // left
    public boolean f_108571_;  // right
    public boolean f_108572_;  // jumping
    public boolean f_108573_;  // shiftKeyDown

    /** Reads the held keys; sneaking slows the impulses to 30%. */
    public void tick(Options options) {
        // Left, right and jumping are not read from the keys here, unlike Minecraft's keyboard
        // input.
        f_108568_ = options.f_92085_.isDown();
        f_108569_ = options.f_92087_.isDown();
        f_108573_ = options.f_92090_.isDown();
        f_108567_ = f_108568_ == f_108569_ ? 0 : f_108568_ ? 1 : -1;
        f_108566_ = f_108570_ == f_108571_ ? 0 : f_108570_ ? 1 : -1;
        if (f_108573_) {
            f_108567_ *= 0.3F;
            f_108566_ *= 0.3F;
        }
    }
}
