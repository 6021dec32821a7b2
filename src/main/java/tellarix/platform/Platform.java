package tellarix.platform;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * The boundary between TellaRix and its mod loader. Server lifecycle events, command
 * registration and player interaction events go through this interface.
 *
 * <p>The loader module installs its implementation once at init
 * ({@link #install(Platform)}); everything else reaches it through {@link #get()}.
 */
public interface Platform {

    /** Holds the installed implementation. */
    final class Holder {
        /**
         * Same holder pattern as Internals: interface fields can't be reassigned, and volatile
         * publishes the install across threads.
         */
        static volatile Platform INSTANCE;
        private Holder() {}
    }

    /** The installed platform. Throws if the loader module has not installed one yet. */
    static Platform get() {
        // A single read keeps the check and the returned value consistent.
        Platform p = Holder.INSTANCE;
        if (p == null) {
            throw new IllegalStateException(
                "[TellaRix] Platform not installed — the loader entrypoint must call Platform.install(...) first");
        }
        return p;
    }

    /** True once {@link #install} has run. */
    static boolean isInstalled() {
        // Lets callers test for a platform without catching the exception get() throws.
        return Holder.INSTANCE != null;
    }

    /** Install the implementation. Installing a different one a second time throws. */
    static void install(Platform platform) {
        if (platform == null) throw new IllegalArgumentException("platform");
        // Installing the same instance again is a no-op. Only a different instance is rejected.
        if (Holder.INSTANCE != null && Holder.INSTANCE != platform) {
            throw new IllegalStateException(
                "[TellaRix] Platform already installed: " + Holder.INSTANCE.loaderName());
        }
        Holder.INSTANCE = platform;
    }

    // ---- Identity ----

    /** The loader name. */
    String loaderName();

    /** The running mod version. */
    String modVersion();

    /** True when running on the client. */
    boolean isClient();

    /** True if the given mod id is loaded. */
    boolean isModLoaded(String modId);

    // ---- Paths ----

    /** The config directory. */
    Path configDir();

    /** The directory extensions live in. */
    Path extensionsDir();

    // ---- Lifecycle ----

    /** Fired at the end of every server tick. */
    void onEndServerTick(Consumer<MinecraftServer> callback);

    /** Fired while the server is starting. */
    void onServerStarting(Consumer<MinecraftServer> callback);

    /** Fired once the server has started. */
    void onServerStarted(Consumer<MinecraftServer> callback);

    /** Fired while the server stops. */
    void onServerStopping(Consumer<MinecraftServer> callback);

    // ---- Commands ----

    /** Register commands. The consumer receives the command dispatcher. */
    void registerCommands(Consumer<CommandDispatcher<CommandSourceStack>> registrar);

    // ---- Player events ----

    /** Fired when a player attacks an entity. */
    void onPlayerAttackEntity(AttackEntityHandler handler);

    /** Fired when a player uses an item. */
    void onPlayerUseItem(UseItemHandler handler);

    /** Fired when a player uses a block. */
    void onPlayerUseBlock(UseBlockHandler handler);

    /**
     * Functional, so loaders and callers can pass lambdas or method references.
     */
    @FunctionalInterface
    interface AttackEntityHandler { void onAttack(ServerPlayer player, Entity target); }

    @FunctionalInterface
    interface UseItemHandler { boolean onUseItem(ServerPlayer player, InteractionHand hand, ItemStack stack); }

    @FunctionalInterface
    interface UseBlockHandler { void onUseBlock(ServerPlayer player, BlockPos pos); }

    /** The point-of-view recorder, if the platform provides one; empty by default.
        See {@link PovRecorder}. */
    default Optional<PovRecorder> povRecorder() { return Optional.empty(); }

    /** Records point-of-view captures. */
    interface PovRecorder {
        /** Begin a capture for {@code pathName}. */
        void start(String pathName);
        /** Stop every capture this recorder holds. */
        void stopAll();
    }
}
