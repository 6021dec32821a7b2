// Stand-in for the Paper/Minecraft host (not the real server): serialization ops that can see the registries.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;


/**
 * Only wraps the delegate and keeps no registry lookup, unlike Minecraft's RegistryOps.
 */
public class RegistryOps<T> extends DelegatingOps<T> {
    public RegistryOps(DynamicOps<T> delegate) {
        super(delegate);
    }

}
