/*
 * Stand-in for NeoForge's DeferredHolder: the future entry of a DeferredRegister, bound when its
 * registry's RegisterEvent runs; get() fails clearly before that.
 */
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {

    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    void bind(R registered) {
        value = (T) registered;
    }

    @Override
    public T get() {
        // An unbound holder throws IllegalStateException in this stub, unlike NeoForge, which
        // throws NullPointerException when get() is called before binding.
        if (value == null) {
            throw new IllegalStateException("Registry entry " + key.location() + " is not registered yet"
                    + " (its DeferredRegister must be attached to the mod bus before RegisterEvent)");
        }
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key.location() + "}";
    }
}
