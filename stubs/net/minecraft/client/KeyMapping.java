// Stand-in for Minecraft's KeyMapping: a named key that is held down or not.
package net.minecraft.client;

public class KeyMapping {
    public final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() { return down; }

    // setDown
    public void m_7249_(boolean down) { this.down = down; }
}
