/*
 * Stand-in for Minecraft's LivingEntity: an entity with health, hands and equipment slots and
 * attributes (each read at its base value, made on first use from the attribute's default).
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
    private float health = 20F;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private boolean usingItem;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public boolean isDeadOrDying() {
        return health <= 0F;
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    /** Hands are kept by subclasses (a player's inventory); other slots here. */
    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getItemInHand(InteractionHand.MAIN_HAND);
            case OFFHAND -> getItemInHand(InteractionHand.OFF_HAND);
            default -> armor.getOrDefault(slot, ItemStack.EMPTY);
        };
    }

    /** Wears the stack in an armour slot, or puts it in a hand. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItemInHand(InteractionHand.MAIN_HAND, stack);
            case OFFHAND -> setItemInHand(InteractionHand.OFF_HAND, stack);
            default -> armor.put(slot, stack);
        }
    }
}
