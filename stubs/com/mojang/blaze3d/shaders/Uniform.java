// Stand-in for Mojang's Uniform: a named float value of a shader.
package com.mojang.blaze3d.shaders;

public class Uniform {
    public final String name;
    public float value;

    public Uniform(String name) {
        this.name = name;
    }

    // set
    public void m_5985_(float value) { this.value = value; }
}
