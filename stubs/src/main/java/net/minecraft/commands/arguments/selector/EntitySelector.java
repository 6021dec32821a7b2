// Stand-in for the Paper/Minecraft host (not the real server): a parsed entity selector (@p, @a, @r, @s, @e with tag, name, type, distance and limit options).
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private static final SimpleCommandExceptionType PLAYERS_ONLY =
            new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));

    private final char kind;
    private final boolean playersOnly;
    private final BiPredicate<Entity, Vec3> filter;
    private final int limit;
    private final boolean nearestFirst;
    private final boolean random;

    EntitySelector(char kind, boolean playersOnly, BiPredicate<Entity, Vec3> filter, int limit, boolean nearestFirst, boolean random) {
        this.kind = kind;
        this.playersOnly = playersOnly;
        this.filter = filter;
        this.limit = limit;
        this.nearestFirst = nearestFirst;
        this.random = random;
    }

    /**
     * No permission check is made before searching, unlike Minecraft, where a selector used by a
     * source without permission to use selectors throws before any entity is found.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        Vec3 from = source.getPosition();
        if (kind == 's') {
            if (source.getEntity() != null && filter.test(source.getEntity(), from)) found.add(source.getEntity());
            return found;
        }
        for (ServerLevel level : source.getServer().getAllLevels()) {
            if (playersOnly) {
                for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) if (p.level() == level && filter.test(p, from)) found.add(p);
            } else {
                for (Entity e : level.getAllEntities()) if (filter.test(e, from)) found.add(e);
            }
        }
        if (random) java.util.Collections.shuffle(found);
        else if (nearestFirst) found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    /**
     * A selector that may match non-players makes this throw as soon as it finds one, unlike
     * Minecraft, where finding players never throws that error and only players are returned.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) {
            if (e instanceof ServerPlayer p) out.add(p);
            else if (!playersOnly) throw PLAYERS_ONLY.create();
        }
        return out;
    }

}
