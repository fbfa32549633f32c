// Stand-in for Mojang's VertexFormat: a named list of vertex elements.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    public final List<String> elements;

    public VertexFormat(String... elements) {
        this.elements = List.of(elements);
    }

    public enum Mode { QUADS }
}
