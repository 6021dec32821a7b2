// Stand-in for Mojang's authlib (not the real one): one named profile property (e.g. textures), optionally signed.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }

    public boolean hasSignature() {
        return signature != null;
    }
}
