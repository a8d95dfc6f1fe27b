/**
 * Plain data holder; every field starts at Java's default value.
 */
public final class Hero
{
    static short defaultStepId;
    short heroId;
    int[] equipIndexes;
    int[] levels;
    short rank;
    short maxHp;
    byte stance;
    Skill[] skills;
    Equipment[] equipment;
    Dialog[] items;
    boolean alive;
    short mp;
    Skill mainSkill;
    Skill subSkill;
}
