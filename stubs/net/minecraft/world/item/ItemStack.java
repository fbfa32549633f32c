// Stand-in for Minecraft's ItemStack: an item, a count and the damage taken.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * An empty stack gives null here, unlike Minecraft, which gives the air item.
     */
    public Item getItem() { return isEmpty() ? null : item; }
    public int getCount() { return count; }
    public int getDamageValue() { return damage; }
    public boolean isEmpty() { return item == null || count <= 0; }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return !isEmpty() && item == other;
    }

    /** shrink */
    public void m_41774_(int amount) {
        count -= amount;
    }

    /** hurtAndBreak: wears a damageable item; when it breaks, one is used up and onBroken runs. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (isEmpty() || item.maxDamage <= 0) return;
        if (entity instanceof Player player && player.m_150110_().f_35937_) return;
        // Unlike Minecraft, no Unbreaking roll lowers the wear here, and calls on the client side
        // wear the item too.
        damage += amount;
        if (damage >= item.maxDamage) {
            onBroken.accept(entity);
            m_41774_(1);
            damage = 0;
        }
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
