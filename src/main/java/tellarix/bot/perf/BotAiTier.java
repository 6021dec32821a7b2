/*
 * The three levels of AI work a bot may do in one tick.
 */
package tellarix.bot.perf;

/**
 * How much of the AI a bot runs this tick, chosen by {@link BotAiTierResolver}: FULL runs
 * everything, LIGHT skips the costly specials, SLEEP idles a bot nobody is near.
 */
public enum BotAiTier {
    FULL,
    LIGHT,
    SLEEP
}
