/**
 * Plain data holder for one hero: id, base and bonus attributes, position, direction, skills,
 * equipment, flags.
 */
public final class Hero
{
    static short defaultStepId;
    short heroId;
    int[] attributes;
    int[] bonusAttributes;
    short posX;
    short posY;
    byte direction;
    Skill[] skills;
    Equipment[] equipment;
    Dialog[] combos;
    boolean visible;
    short speedBonus;
    Skill mainSkill;
    Skill subSkill;
}
