/*
 * Stand-in for Minecraft's ItemStack: an item, a count and the stack's data components (a map
 * from component type to value). The empty stack answers air. Saved form (OPTIONAL_CODEC):
 * {id, count, components: {<type id>: <value>}} with the components that have a save codec, the
 * empty stack as an empty map; network form (OPTIONAL_STREAM_CODEC): count (0 = empty), item id,
 * then the components that have a network codec, each as type id and value.
 */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> map = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
                map.put("count", ops.createInt(stack.getCount()));
                Map<String, T> components = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                    @SuppressWarnings("unchecked")
                    Codec<Object> codec = (Codec<Object>) e.getKey().codec();
                    if (codec == null) continue;
                    DataResult<T> value = codec.encodeStart(ops, e.getValue());
                    if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                    components.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(), value.getOrThrow());
                }
                if (!components.isEmpty()) map.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (!map.containsKey("id")) return DataResult.success(EMPTY);
                DataResult<String> id = ops.getStringValue(map.get("id"));
                if (id.isError()) return DataResult.error(() -> id.errorMessage().orElse(""));
                // Any readable number is taken as the count here, where Minecraft's codec accepts
                // only 1 to 99.
                int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).result().orElse(1) : 1;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.getOrThrow())), count);
                if (map.containsKey("components")) {
                    DataResult<Map<String, T>> components = ops.getMap(map.get("components"));
                    if (components.isError()) return DataResult.error(() -> components.errorMessage().orElse(""));
                    for (Map.Entry<String, T> e : components.getOrThrow().entrySet()) {
                        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(e.getKey()));
                        // Unknown component types are skipped here, where Minecraft's codec gives
                        // an error.
                        if (type == null || type.codec() == null) continue;
                        DataResult<?> value = type.codec().parse(ops, e.getValue());
                        if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                        stack.components.put(type, value.getOrThrow());
                    }
                }
                return DataResult.success(stack);
            });
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getCount());
                if (stack.isEmpty()) return;
                // Items and component types go as resource locations here; Minecraft sends
                // registry numbers, and components as a patch that can also remove.
                buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                List<Map.Entry<DataComponentType<?>, Object>> synced = new ArrayList<>();
                for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet())
                    if (e.getKey().streamCodec() != null) synced.add(e);
                buf.writeVarInt(synced.size());
                for (Map.Entry<DataComponentType<?>, Object> e : synced) {
                    buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()));
                    @SuppressWarnings("unchecked")
                    StreamCodec<? super RegistryFriendlyByteBuf, Object> codec =
                            (StreamCodec<? super RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec();
                    codec.encode(buf, e.getValue());
                }
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), count);
                int n = buf.readVarInt();
                for (int i = 0; i < n; i++) {
                    ResourceLocation typeId = buf.readResourceLocation();
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                    if (type == null || type.streamCodec() == null)
                        throw new IllegalStateException("Unknown synced component " + typeId);
                    stack.components.put(type, type.streamCodec().decode(buf));
                }
                return stack;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** Whether the item is in the item tag, as the data packs on the class path list it. */
    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && ItemTagFiles.contains(tag, BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    /** The value of a component, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only the stack's own components are seen here; Minecraft's stack also answers its item's
        // default components.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T v = get(type);
        return v == null ? defaultValue : v;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (or with null removes) a component; answers the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    /** The saved form of the stack (an empty compound for the empty stack). */
    public Tag saveOptional(HolderLookup.Provider registries) {
        // The registries argument is not used here or in parseOptional; Minecraft's versions
        // encode and decode through it.
        return isEmpty() ? new CompoundTag() : OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    /** Reads a saved stack back; an empty or unreadable compound gives the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : OPTIONAL_CODEC.parse(NbtOps.INSTANCE, (Tag) tag).result().orElse(EMPTY);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        // Only delegates to the item here; Minecraft's first passes when the player may not build
        // there, and counts a consumed use in statistics.
        return getItem().useOn(context);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : Objects.hash(stack.getItem(), stack.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
