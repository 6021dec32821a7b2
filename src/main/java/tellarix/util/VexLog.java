/*
 * Routes info-level log lines through the gamelogs setting. The setting is read on every call, so
 * a change takes effect from the next line.
 */
package tellarix.util;

import org.slf4j.Logger;

import tellarix.BotSettings;

/**
 * Server-log lines gated by the {@code gamelogs} setting. Warnings and errors do not go
 * through here; they always show.
 */
public final class VexLog {
    private VexLog() {}

    /** Play-by-play line: logged only at DETAILED. */
    public static void detail(Logger log, String fmt, Object... args) {
        if (BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) log.info(fmt, args);
    }

    /** One line per thing that actually happens: logged at BRIEF and DETAILED. */
    public static void brief(Logger log, String fmt, Object... args) {
        // Tests against SIMPLE instead of listing BRIEF and DETAILED, so every level except SIMPLE
        // logs.
        if (BotSettings.gameLogs != BotSettings.GameLogs.SIMPLE) log.info(fmt, args);
    }
}
