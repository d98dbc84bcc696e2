/*
 * Stand-in for the billing service's entry point: hands out the one BattleSession.
 */
public final class BattleSessions {
    private static BattleSession session = new BattleSession();

    public static BattleSession current() {
        return session;
    }
}
