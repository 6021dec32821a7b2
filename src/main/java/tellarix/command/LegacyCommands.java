/*
 * Maps old flat tellarix subcommands to the nested team, settings and view syntax by plain string
 * surgery, without going through Brigadier. rewrite() splits off an optional slash and the root,
 * takes the next word as the old subcommand, and checks it against the two tables and a few
 * special cases in a fixed order. techniqueArgs reshapes old techniques arguments. A null result
 * means the text should be left as it is.
 */
package tellarix.command;

import java.util.Map;

/**
 * Rewrites old flat {@code tellarix} command strings into their nested {@code team}/
 * {@code settings}/{@code view} forms.
 */
public final class LegacyCommands {

    private LegacyCommands() {}

    /** Old one-word roots moved under {@code team <team>}: {@code tellarix <old> <team> <args>} → {@code tellarix team <team> <new> <args>}. */
    private static final Map<String, String> TEAM_NAMED = Map.ofEntries(
            Map.entry("teamsettings", "settings"),
            Map.entry("teamtargets", "targets"),
            Map.entry("teammembers", "members"),
            Map.entry("teamdifficulty", "difficulty"),
            Map.entry("teamalliance", "allies"),
            Map.entry("teamfollow", "follow"),
            Map.entry("teamgoto", "goto"),
            Map.entry("teamlook", "look"),
            Map.entry("teamlookat", "look"),
            Map.entry("teamtp", "tp"),
            Map.entry("teamnamepool", "names"),
            Map.entry("teamplaystyle", "playstyle"),
            Map.entry("teamgivekit", "kit"),
            Map.entry("teamgivekitid", "kitid"),
            Map.entry("teamrandomgear", "gear"),
            Map.entry("teamrandomgearconfig", "gearconfig"),
            Map.entry("teammass_spawn", "massspawn"),
            Map.entry("teamskin", "skin"),
            Map.entry("teamtechniques", "settings"));

    /** Old membership roots: {@code tellarix <old> <arg>} → {@code tellarix team <new> <arg>}. */
    private static final Map<String, String> TEAM_ROOT = Map.of(
            "teamcreate", "create",
            "teamdelete", "delete",
            "teamjoin", "join",
            "teamleave", "leave");

    /**
     * The rewritten text, or null when {@code command} isn't a legacy form.
     */
    public static String rewrite(String command) {
        // Text shorter than 8 characters, the length of "tellarix", cannot hold the root, so it is
        // rejected early.
        if (command == null || command.length() < 8) return null;
        String slash = command.startsWith("/") ? "/" : "";
        String body = command.substring(slash.length());
        int rootEnd = body.indexOf(' ');
        // A root with no space after it has no subcommand, so there is nothing to rewrite.
        if (rootEnd < 0) return null;
        String root = body.substring(0, rootEnd);
        // Both the plain and the namespaced root are accepted, and head reuses whichever one was
        // typed.
        if (!root.equals("tellarix") && !root.equals("tellarix:tellarix")) return null;
        // stripLeading tolerates extra spaces between words.
        String afterRoot = body.substring(rootEnd + 1).stripLeading();
        int subEnd = afterRoot.indexOf(' ');
        String sub = subEnd < 0 ? afterRoot : afterRoot.substring(0, subEnd);
        String rest = subEnd < 0 ? "" : afterRoot.substring(subEnd + 1).stripLeading();
        String head = slash + root + " ";
        String mapped;
        // Membership roots are checked first and keep every remaining word as is: "/tellarix
        // teamjoin red" becomes "/tellarix team join red".
        if ((mapped = TEAM_ROOT.get(sub)) != null) return head + "team " + mapped + tail(rest);
        // Must come before the TEAM_NAMED lookup, which would otherwise treat "list" as a team
        // name: "tellarix teamskin list" becomes "tellarix team skin list".
        if (sub.equals("teamskin") && (rest.equals("list") || rest.startsWith("list "))) {
            // "teamskin list" has no team argument.
            return head + "team skin " + rest;
        }
        if ((mapped = TEAM_NAMED.get(sub)) != null) {
            if (rest.isEmpty()) return null; // a team name is required
            int teamEnd = rest.indexOf(' ');
            // The first word is the team and the rest are its arguments: "tellarix teamgoto red 1
            // 2 3" becomes "tellarix team red goto 1 2 3".
            String team = teamEnd < 0 ? rest : rest.substring(0, teamEnd);
            String args = teamEnd < 0 ? "" : rest.substring(teamEnd + 1).stripLeading();
            if (sub.equals("teamtechniques")) {
                // No arguments means "list".
                args = args.isEmpty() ? "list" : techniqueArgs(args);
            }
            return head + "team " + team + " " + mapped + tail(args);
        }
        switch (sub) {
            case "techniques":
                // "tellarix techniques info x" becomes "tellarix settings x", and a bare "tellarix
                // techniques" becomes "tellarix settings list".
                return head + "settings " + (rest.isEmpty() ? "list" : techniqueArgs(rest));
            case "viewinv":
                // viewinv with nothing after it is not rewritten.
                return rest.isEmpty() ? null : head + "view inventory " + rest;
            default:
                return null;
        }
    }

    /**
     * Old techniques arguments → the settings form. Shapes other than the two
     * handled here pass through trimmed.
     */
    static String techniqueArgs(String rest) {
        // Trims first so leading spaces don't produce an empty first word, then splits on any run
        // of whitespace.
        String[] words = rest.trim().split("\\s+");
        if (words.length == 2 && words[0].equalsIgnoreCase("info")) {
            return words[1]; // info <x> → <x>
        }
        // For example, "sword variant fast" becomes "sword-style fast".
        if (words.length == 3 && words[1].equalsIgnoreCase("variant")) {
            // <x> variant <y> → <x>-style <y>
            return words[0] + "-style " + words[2];
        }
        return rest.trim();
    }

    private static String tail(String rest) {
        // Adds the separating space only when there is something to append, so the result never
        // ends in a stray space.
        return rest.isEmpty() ? "" : " " + rest;
    }
}
