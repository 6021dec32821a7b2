// Stand-in for the Paper/Minecraft host (not the real server): the outcome of using an item or block.
package net.minecraft.world;

public interface InteractionResult {
    Success SUCCESS = new Success("success");
    Success CONSUME = new Success("consume");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() { return false; }

    record Success(String kind) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }
}
