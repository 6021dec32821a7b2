package tellarix.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import tellarix.compat.McCompat;

/** Colours a player's name and/or shows a <b>tag</b> ("BOT", "DEV") by putting the player
 *  in a scoreboard team whose colour and prefix carry the display.
 *
 *  Teams are named {@code tellarix_c_<colour>} for colour only and
 *  {@code tellarix_t_<tag>_<colour>} for tags. A player already in a team we did not create
 *  stays in it.
 *
 *  <p>{@code none} removes our team membership. Tags use their own {@link ChatFormatting}.
 */
public final class NameTagColour {
    private NameTagColour() {}

    // our namespace: only teams with these prefixes are ever touched
    private static final String TEAM_PREFIX = "tellarix_c_";
    private static final String TAG_TEAM_PREFIX = "tellarix_t_";

    /** A supported tag: its label, shown bold in its {@link ChatFormatting}. */
    public enum Tag {
        BOT("BOT", ChatFormatting.AQUA),
        DEV("DEV", ChatFormatting.YELLOW);

        public final String label;
        public final ChatFormatting colour;
        Tag(String label, ChatFormatting colour) { this.label = label; this.colour = colour; }
    }

    /** @return true if this {@link PlayerTeam} is one we created. */
    private static boolean ours(PlayerTeam t) {
        // Ownership is judged by name prefix alone, so any team whose name starts with one of
        // these prefixes is treated as ours.
        return t.getName().startsWith(TEAM_PREFIX) || t.getName().startsWith(TAG_TEAM_PREFIX);
    }

    /** Colour name → {@link ChatFormatting}. */
    private static final Map<String, ChatFormatting> NAMES = new LinkedHashMap<>();
    /**
     * Not a key in NAMES, so formatting(NONE) returns null.
     */
    public static final String NONE = "none";

    static {
        // vanilla fixed-colour entries
        NAMES.put("black", ChatFormatting.BLACK);
        NAMES.put("dark_blue", ChatFormatting.DARK_BLUE);
        NAMES.put("dark_green", ChatFormatting.DARK_GREEN);
        NAMES.put("dark_aqua", ChatFormatting.DARK_AQUA);
        NAMES.put("dark_red", ChatFormatting.DARK_RED);
        NAMES.put("dark_purple", ChatFormatting.DARK_PURPLE);
        NAMES.put("gold", ChatFormatting.GOLD);
        NAMES.put("gray", ChatFormatting.GRAY);
        NAMES.put("dark_gray", ChatFormatting.DARK_GRAY);
        NAMES.put("blue", ChatFormatting.BLUE);
        NAMES.put("green", ChatFormatting.GREEN);
        NAMES.put("aqua", ChatFormatting.AQUA);
        NAMES.put("red", ChatFormatting.RED);
        NAMES.put("light_purple", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("yellow", ChatFormatting.YELLOW);
        NAMES.put("white", ChatFormatting.WHITE);
        // common spelling variants
        NAMES.put("grey", ChatFormatting.GRAY);
        NAMES.put("dark_grey", ChatFormatting.DARK_GRAY);
        NAMES.put("silver", ChatFormatting.GRAY);
        NAMES.put("charcoal", ChatFormatting.DARK_GRAY);
        // extra names mapped to the nearest chat colour
        NAMES.put("crimson", ChatFormatting.DARK_RED);
        NAMES.put("maroon", ChatFormatting.DARK_RED);
        NAMES.put("blood", ChatFormatting.DARK_RED);
        NAMES.put("scarlet", ChatFormatting.RED);
        NAMES.put("salmon", ChatFormatting.RED);
        NAMES.put("coral", ChatFormatting.RED);
        NAMES.put("pink", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("magenta", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("rose", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("violet", ChatFormatting.DARK_PURPLE);
        NAMES.put("purple", ChatFormatting.DARK_PURPLE);
        NAMES.put("indigo", ChatFormatting.DARK_PURPLE);
        NAMES.put("plum", ChatFormatting.DARK_PURPLE);
        NAMES.put("lavender", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("navy", ChatFormatting.DARK_BLUE);
        NAMES.put("midnight", ChatFormatting.DARK_BLUE);
        NAMES.put("royal", ChatFormatting.BLUE);
        NAMES.put("sky", ChatFormatting.AQUA);
        NAMES.put("cyan", ChatFormatting.AQUA);
        NAMES.put("turquoise", ChatFormatting.AQUA);
        NAMES.put("teal", ChatFormatting.DARK_AQUA);
        NAMES.put("ocean", ChatFormatting.DARK_AQUA);
        NAMES.put("lime", ChatFormatting.GREEN);
        NAMES.put("mint", ChatFormatting.GREEN);
        NAMES.put("emerald", ChatFormatting.DARK_GREEN);
        NAMES.put("forest", ChatFormatting.DARK_GREEN);
        NAMES.put("olive", ChatFormatting.DARK_GREEN);
        NAMES.put("amber", ChatFormatting.GOLD);
        NAMES.put("orange", ChatFormatting.GOLD);
        NAMES.put("bronze", ChatFormatting.GOLD);
        NAMES.put("brown", ChatFormatting.GOLD);
        NAMES.put("sand", ChatFormatting.YELLOW);
        NAMES.put("cream", ChatFormatting.YELLOW);
        NAMES.put("lemon", ChatFormatting.YELLOW);
        NAMES.put("snow", ChatFormatting.WHITE);
        NAMES.put("ivory", ChatFormatting.WHITE);
        NAMES.put("ghost", ChatFormatting.WHITE);
        NAMES.put("void", ChatFormatting.BLACK);
        NAMES.put("obsidian", ChatFormatting.BLACK);
    }

    /** Suggestion list: {@code "none"} followed by every colour name. */
    public static String[] suggestions() {
        // One extra slot for the leading "none".
        String[] out = new String[NAMES.size() + 1];
        out[0] = NONE;
        int i = 1; for (String k : NAMES.keySet()) out[i++] = k;
        return out;
    }

    /** Parse a user-supplied colour name (case-insensitive; spaces and dashes become
     *  underscores). {@code "none"}, {@code "off"}, {@code "clear"} and {@code "default"}
     *  → no colour. Anything else unknown throws {@link IllegalArgumentException} for the
     *  caller to surface. */
    public static String parse(String raw) {
        // Trimming happens before spaces are replaced, so only inner spaces become underscores.
        // For example, " Dark-Gray " becomes "dark_gray".
        String v = raw.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace("-", "_");
        // All four clear words collapse to NONE, so callers only ever see NONE.
        if (v.equals(NONE) || v.equals("off") || v.equals("clear") || v.equals("default")) return NONE;
        if (NAMES.containsKey(v)) return v;
        throw new IllegalArgumentException(
            "Unknown colour '§e" + raw + "§r'. Run §e/tellarix settings nametagcolour§r for the list.");
    }

    /** The {@link ChatFormatting} for a colour name, or {@code null} for {@code "none"}. */
    public static ChatFormatting formatting(String colourName) {
        return NAMES.get(colourName);
    }

    /** Apply (or clear) the name colour on a live player. A null, {@code "none"} or
     *  unknown colour clears our team membership. */
    public static void apply(MinecraftServer server, ServerPlayer player, String colourName) {
        apply(server, player, colourName, null);
    }

    /** Like {@link #apply(MinecraftServer, ServerPlayer, String)} but also shows an
     *  optional {@link Tag} as the team prefix. With neither colour nor tag, our team
     *  membership is cleared. */
    public static void apply(MinecraftServer server, ServerPlayer player, String colourName, Tag tag) {
        // A null server or player makes the call a no-op.
        if (server == null || player == null) return;
        ServerScoreboard scoreboard = server.getScoreboard();
        String entry = player.getScoreboardName();

        // The name is looked up exactly as given, with no re-normalising. "Gray" is unknown here
        // and clears the colour, so pass a value from parse().
        boolean noColour = colourName == null || NONE.equals(colourName);
        ChatFormatting fmt = noColour ? null : NAMES.get(colourName);
        // From here on, fmt is null exactly when noColour is true.
        if (fmt == null) noColour = true; // unknown name → treat as cleared

        // nothing to apply → leave our team
        if (tag == null && noColour) {
            // Only a team of ours is left; membership in a foreign team is kept.
            PlayerTeam current = scoreboard.getPlayersTeam(entry);
            if (current != null && ours(current)) scoreboard.removePlayerFromTeam(entry, current);
            return;
        }

        // Examples: "red" with no tag gives tellarix_c_red, BOT with "gold" gives tellarix_t_bot_gold,
        // and DEV with no or an unknown colour gives tellarix_t_dev_none.
        String teamName = tag == null
            ? TEAM_PREFIX + colourName
            : TAG_TEAM_PREFIX + tag.name().toLowerCase(Locale.ROOT) + "_" + (noColour ? NONE : colourName);
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
            // Set only when the team is created. Players share these teams only for display, so
            // invisible members stay hidden from each other.
            team.setSeeFriendlyInvisibles(false);
        }
        // Written only when it differs. A tag team without a colour keeps whatever colour it
        // already has.
        if (fmt != null && !McCompat.teamColourIs(team, fmt))
            McCompat.setTeamColour(team, fmt);
        // The prefix is rewritten on every call: empty for colour-only teams, otherwise the bold
        // label plus a space, e.g. "DEV ".
        McCompat.setTeamPrefix(team, tag == null ? Component.empty()
            : Component.literal(tag.label + " ")
                .withStyle(ChatFormatting.BOLD, tag.colour));

        // a player already in a team we don't own keeps that team
        PlayerTeam current = scoreboard.getPlayersTeam(entry);
        // The team is still created and updated even when the player is not moved into it.
        if (current != null && current != team && !ours(current)) {
            return;
        }
        // Skipped when the player is already in this team, so repeat calls make no scoreboard
        // change.
        if (current != team) scoreboard.addPlayerToTeam(entry, team);
    }
}
