// Stand-in for Minecraft's AttributeSupplier: the base attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public class AttributeSupplier {
    /** Host: each type's attributes, filled by the launcher from EntityAttributeCreationEvent (and by Player). */
    public static final Map<EntityType<?>, AttributeSupplier> BY_TYPE = new HashMap<>();

    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }

    /** The registered attributes of a type; a type with none gets every attribute at its default. */
    public static AttributeSupplier of(EntityType<?> type) {
        return BY_TYPE.getOrDefault(type, new AttributeSupplier(Map.of()));
    }

    /**
     * An attribute the type lacks gives its default, unlike Minecraft, which throws.
     */
    public double getBaseValue(Attribute attribute) { return values.getOrDefault(attribute, attribute.getDefaultValue()); }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        /** add: sets the base value of an attribute. */
        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
