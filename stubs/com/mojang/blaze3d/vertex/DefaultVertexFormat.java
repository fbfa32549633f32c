// Stand-in for Mojang's DefaultVertexFormat: the vertex formats The Tilted names.
package com.mojang.blaze3d.vertex;

/**
 * Lacks the Padding element Minecraft's NEW_ENTITY ends with.
 */
public class DefaultVertexFormat {
    // NEW_ENTITY
    public static final VertexFormat f_85812_ = new VertexFormat("Position", "Color", "UV0", "UV1", "UV2", "Normal");
}
