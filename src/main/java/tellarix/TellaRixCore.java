package tellarix;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.BotManager;
import tellarix.combat.CombatRecorder;
import tellarix.command.TellaRixCommand;
import tellarix.extensions.ExtensionPuller;
import tellarix.name.NamePoolStorage;
import tellarix.nick.SkinStorage;
import tellarix.path.PathManager;
import tellarix.platform.Platform;
import tellarix.stats.Stats;
import tellarix.util.ExplosionRules;

/**
 * Loader-agnostic entry: registers every tellarix feature with the Platform
 * events (gameplay behavior + server tick) plus the tellarix-only lifecycle
 * (extension config, commands, persistence).
 */
public final class TellaRixCore {
    private TellaRixCore() {}

    public static void init() {
        Platform p = Platform.get();

        ExtensionPuller.ensureConfig();
        TellaRixCommand.register();

        p.onPlayerUseBlock((sp, pos) -> ExplosionRules.note(sp, Vec3.atCenterOf(pos)));
        p.onPlayerAttackEntity((attacker, target) -> ExplosionRules.note(attacker, target.position()));
        // Combat memory: tell the bot manager which player struck a bot.
        p.onPlayerAttackEntity((attacker, target) -> {
            // Bots are recognised by their "tellarix" tag; the attacker can be any player.
            if (target instanceof ServerPlayer bp && tellarix.compat.McCompat.tags(bp).contains("tellarix")) {
                tellarix.bot.BotManager.notifyBotHurtBy(bp.getName().getString(), attacker.getName().getString());
            }
        });
        // Kit potion + team horn. Drinking a kit potion gives its kit; an
        // unknown kit is consumed with an error.
        p.onPlayerUseItem((sp, hand, stack) -> {
            // Runs for every item use, before the kit check, so the horn works whether or not the
            // item is a kit potion.
            tellarix.team.TeamHornSummon.onUseItem(sp, stack);
            String kitName = tellarix.kit.KitPotion.getKitName(stack);
            if (kitName == null) return false;
            if (tellarix.BotSettings.kitPotionDoSplash) return false; // splash variant is not handled here
            boolean applied = tellarix.kit.KitManager.give(tellarix.TellaRix.SERVER, sp, kitName);
            if (!applied) {
                sp.sendSystemMessage(Component.literal("§cKit '§e" + kitName + "§c' no longer exists."));
                return true; // consume
            }
            sp.sendSystemMessage(Component.literal("§aKit §e" + kitName + " §arestored!"));
            return true;
        });

        // Bot brain ticks off the shared end-of-server-tick; stats collection too.
        p.onEndServerTick(BotManager::onServerTick);
        // Applies saved gear to restored bots once they have connected.
        p.onEndServerTick(tellarix.bot.BotPersistence::onServerTick);
        p.onEndServerTick(Stats::tick);
        // Name tag painting.
        p.onEndServerTick(tellarix.util.NameTagPainter::onServerTick);
        // Combat log + damage tally.
        p.onEndServerTick(CombatRecorder::onServerTick);
        // Team nick skins.
        p.onEndServerTick(tellarix.nick.TeamSkinManager::onServerTick);

        // Set at starting so it is already there when the started handlers below run.
        p.onServerStarting(server -> TellaRix.SERVER = server);
        p.onServerStarted(server -> {
            SkinStorage.ensureFolders(server);
            NamePoolStorage.ensureFolder(server);
            // Settings must load before the bot restore, because restore reads the botdontleave
            // setting.
            SettingsPersistence.load(server);
            PathManager.load(server);
            tellarix.bot.BotPersistence.restore(server);
        });
        p.onServerStopping(server -> {
            // Saving and the last stats report (bots_online) must happen before killAll, since
            // both count only bots that are still online.
            SettingsPersistence.save(server);
            PathManager.save(server);
            tellarix.bot.BotPersistence.save(server);
            Stats.stopping(server);
            BotManager.killAll(server);
            // Cleared last, so every stopping step above can still reach the server.
            TellaRix.SERVER = null;
        });

        TellaRix.LOGGER.info("TellaRix initialized ({}).", p.loaderName());
    }
}
