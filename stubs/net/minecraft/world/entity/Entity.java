/*
 * Stand-in for Minecraft's Entity: something in a level with a UUID, a position and a sneaking
 * flag; it is in water while the fluid at its position is water. System messages sent to an
 * entity go to a hook the host may set (printed by default).
 */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /** Where system messages to any entity go; the host may replace it. */
    public static BiConsumer<Entity, Component> messageHook =
            (e, c) -> System.out.println("[message to " + e.getScoreboardName() + "] " + c.getString());

    private final UUID uuid;
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invisible;
    private final RandomSource random = RandomSource.create();
    private static int nextId;
    private final int id = ++nextId;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    /** The entity's number within this run. */
    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getEyeHeight() {
        return 1.62F;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isSpectator() {
        return false;
    }

    public RandomSource getRandom() {
        return random;
    }

    public abstract Component getName();

    public String getScoreboardName() {
        return getName().getString();
    }

    public void sendSystemMessage(Component message) {
        messageHook.accept(this, message);
    }
}
