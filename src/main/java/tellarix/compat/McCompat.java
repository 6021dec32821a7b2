package tellarix.compat;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Minecraft API calls wrapped in version-neutral helpers.
 */
public final class McCompat {

    public static final String MC_VERSION = "26.2";

    private McCompat() {
    }

    /**
     * Entity tags.
     *
     * @param entity target entity
     * @return its tag set
     */
    public static java.util.Set<String> tags(net.minecraft.world.entity.Entity entity) {
        return entity.entityTags();
    }

    // dye color -> stained glass pane item, looked up by id, plain pane as fallback
    public static net.minecraft.world.item.Item pane(net.minecraft.world.item.DyeColor color) {
        // The id is built from the serialized name, e.g. RED gives "red_stained_glass_pane".
        return byId(color.getSerializedName() + "_stained_glass_pane", net.minecraft.world.item.Items.GLASS_PANE);
    }

    private static net.minecraft.world.item.Item byId(String path, net.minecraft.world.item.Item fallback) {
        // An id missing from the registry returns the fallback instead of throwing.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getOptional(net.minecraft.resources.Identifier.withDefaultNamespace(path))
            .orElse(fallback);
    }

    // entity interaction with an explicit hit position
    public static net.minecraft.world.InteractionResult interactAt(
            net.minecraft.world.entity.Entity target, net.minecraft.world.entity.player.Player who,
            net.minecraft.world.phys.Vec3 hit, net.minecraft.world.InteractionHand hand) {
        // Argument order differs from interactOn: target first here, player first there.
        return target.interact(who, hand, hit);
    }

    public static net.minecraft.world.InteractionResult interactOn(
            net.minecraft.world.entity.player.Player who, net.minecraft.world.entity.Entity target,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 hit) {
        return who.interactOn(target, hand, hit);
    }

    // copies of the non-empty stacks in a container component
    public static java.util.List<net.minecraft.world.item.ItemStack> nonEmptyItems(net.minecraft.world.item.component.ItemContainerContents box) {
        // Stream.toList returns an unmodifiable list; an empty container gives an empty list.
        return box.nonEmptyItemCopyStream().toList();
    }

    // scoreboard team colour, ChatFormatting converted to TeamColor by name
    public static void setTeamColour(net.minecraft.world.scores.PlayerTeam team, net.minecraft.ChatFormatting chatFormatting) {
        // A null or unmatched formatting passes an empty Optional, which leaves the team without a
        // colour.
        team.setColor(teamColour(chatFormatting));
    }

    public static boolean teamColourIs(net.minecraft.world.scores.PlayerTeam team, net.minecraft.ChatFormatting chatFormatting) {
        // With a null or unmatched formatting, this is true only for a team whose colour is empty.
        return team.getColor().equals(teamColour(chatFormatting));
    }

    public static void setTeamPrefix(net.minecraft.world.scores.PlayerTeam team, net.minecraft.network.chat.Component prefix) {
        team.setPlayerPrefix(prefix);
    }

    private static Optional<net.minecraft.world.scores.TeamColor> teamColour(net.minecraft.ChatFormatting chatFormatting) {
        if (chatFormatting == null) {
            return Optional.empty();
        }
        for (net.minecraft.world.scores.TeamColor color : net.minecraft.world.scores.TeamColor.VALUES) {
            // Matching is by enum constant name; a formatting with no TeamColor of the same name
            // yields empty.
            if (color.name().equals(chatFormatting.name())) {
                return Optional.of(color);
            }
        }
        return Optional.empty();
    }

    // item particle for the stack's item
    public static net.minecraft.core.particles.ItemParticleOption itemParticle(net.minecraft.world.item.ItemStack stack) {
        // Only the item is used, so components on the stack do not reach the particle.
        return new net.minecraft.core.particles.ItemParticleOption(
            net.minecraft.core.particles.ParticleTypes.ITEM, stack.getItem());
    }

    // entity type identity and tag checks
    public static boolean isPlayerType(net.minecraft.world.entity.EntityType<?> type) {
        return type == net.minecraft.world.entity.EntityTypes.PLAYER;
    }

    public static boolean entityTypeIs(net.minecraft.world.entity.EntityType<?> type, net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> tag) {
        return type.builtInRegistryHolder().is(tag);
    }

    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.LightningBolt> lightningBolt() {
        return net.minecraft.world.entity.EntityTypes.LIGHTNING_BOLT;
    }

    // dye color -> its dye item, looked up by id like pane above
    public static net.minecraft.world.item.Item dye(net.minecraft.world.item.DyeColor color) {
        // Unlike pane, the fallback here is AIR, so callers may receive an empty item.
        return byId(color.getSerializedName() + "_dye", net.minecraft.world.item.Items.AIR);
    }

    // dye color -> the shulker box of that colour, a null colour is the
    // undyed box
    public static net.minecraft.world.item.Item shulkerBox(net.minecraft.world.item.DyeColor color) {
        return color == null ? net.minecraft.world.item.Items.SHULKER_BOX
            : byId(color.getSerializedName() + "_shulker_box", net.minecraft.world.item.Items.SHULKER_BOX);
    }

    // system message, overlay sends it to the action bar
    public static void sendMessage(ServerPlayer to, net.minecraft.network.chat.Component text, boolean overlay) {
        to.sendSystemMessage(text, overlay);
    }

    // advancement hurt triggers
    public static void triggerEntityHurtPlayer(ServerPlayer player, net.minecraft.world.damagesource.DamageSource source,
            float original, float dealt, boolean blocked) {
        net.minecraft.advancements.triggers.CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(player, source, original, dealt, blocked);
    }

    public static void triggerPlayerHurtEntity(ServerPlayer player, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.damagesource.DamageSource source, float original, float dealt, boolean blocked) {
        net.minecraft.advancements.triggers.CriteriaTriggers.PLAYER_HURT_ENTITY.trigger(player, entity, source, original, dealt, blocked);
    }

    /**
     * @param stack the goat horn stack
     * @return the key id path of the instrument, nullable
     */
    public static String instrumentId(net.minecraft.world.item.ItemStack stack) {
        // A null or empty stack returns null before any component lookup.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        net.minecraft.world.item.component.InstrumentComponent instrument = stack.get(net.minecraft.core.component.DataComponents.INSTRUMENT);
        if (instrument == null) {
            return null;
        }
        // This returns null when the holder has no key. Only the path is kept, so "ns:x" becomes
        // "x".
        return instrument.instrument().unwrapKey().map(key -> key.identifier().getPath()).orElse(null);
    }

    // clears the player's advancement triggers; resume reloads them from the server's advancements
    public static void stopAdvancementTriggers(ServerPlayer player) {
        // Triggers stay cleared until resumeAdvancementTriggers reloads them.
        player.getAdvancements().clearTriggers();
    }

    public static void resumeAdvancementTriggers(ServerPlayer player, net.minecraft.server.MinecraftServer server) {
        player.getAdvancements().reload(server.getAdvancements());
    }
}
