// Stand-in for the Paper/Minecraft host (not the real server): the slots an item's attribute modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * One per slot; the game's ANY, HAND and ARMOR span several.
     */
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;

    public boolean test(EquipmentSlot slot) {
        return this == bySlot(slot);
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND;
            case OFFHAND -> OFFHAND;
            case FEET -> FEET;
            case LEGS -> LEGS;
            case CHEST -> CHEST;
            case HEAD -> HEAD;
            case BODY -> BODY;
        };
    }
}
