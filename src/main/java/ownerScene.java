/**
 * A monster's battle stats (BattleUnit.monsterStats): values[0] HP, [3] magic, [4] attack,
 * [6] speed; dead once captured; boss 1 for a boss, which cannot be captured.
 */
public final class ownerScene {
    int[] values;
    boolean dead;
    int boss;
}
