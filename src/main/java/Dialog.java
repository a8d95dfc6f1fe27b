import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A combo (连技): a named chain of the unit's learned skills, one skill id per step (0 = step not
 * set yet). BattleUnit.combos holds a unit's combos; team.txt's tgcc= gives their step counts.
 */
public final class Dialog {
    String title;
    byte length;
    byte[] skillIds;
    boolean locked;
    /**
     * Usable in battle: every step is set. Refreshed by isComplete() and load().
     */
    boolean enabled;

    public Dialog() {
    }

    public Dialog(byte steps) {
        this.length = steps;
    }

    /**
     * Every step has a skill.
     */
    public final boolean isComplete() {
        boolean complete = this.skillIds != null && this.length > 0;
        for (int i = 0; complete && i < this.skillIds.length; ++i) {
            if (this.skillIds[i] <= 0) {
                complete = false;
            }
        }
        this.enabled = complete;
        return complete;
    }

    /**
     * Some steps are set but not all: the combo is being edited and may not be left that way.
     */
    public final boolean isPartlySet() {
        if (this.skillIds == null) {
            return false;
        }
        for (int i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] > 0) {
                return !this.isComplete();
            }
        }
        return false;
    }

    /**
     * The unit's learned skills for the set steps, in step order; null when there are none.
     */
    public final Skill[] getSkills(BattleUnit unit) {
        int n = this.countSkills(unit);
        if (n == 0) {
            return null;
        }
        Skill[] skills = new Skill[n];
        n = 0;
        for (int i = 0; i < this.skillIds.length; ++i) {
            short idx;
            if (this.skillIds[i] > 0 && (idx = GameData.findSkillIndex(unit.skillSet, this.skillIds[i])) >= 0) {
                skills[n++] = unit.skillSet[idx];
            }
        }
        return skills;
    }

    public final int countSkills(BattleUnit unit) {
        int n = 0;
        for (int i = 0; unit != null && this.skillIds != null && i < this.skillIds.length; ++i) {
            if (this.skillIds[i] > 0 && GameData.findSkillIndex(unit.skillSet, this.skillIds[i]) >= 0) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Magic spent by the whole combo: the sum of its skills' costs (Skill.calcCost, type 1).
     */
    public final int getCost(BattleUnit unit) {
        int cost = 0;
        Skill[] skills = this.getSkills(unit);
        for (int i = 0; skills != null && i < skills.length; ++i) {
            cost += Skill.calcCost(unit, skills[i].skillId, skills[i].level, (byte) 1);
        }
        return cost;
    }

    /**
     * The number shown next to the combo in the battle list: its cost, as for single skills.
     */
    public final int getValue(BattleUnit unit) {
        return this.getCost(unit);
    }

    /**
     * Attack of the whole combo: the sum of its skills' attack (Skill.calcAttackPower, type 1).
     */
    public final int getPrimaryValue(BattleUnit unit) {
        int power = 0;
        Skill[] skills = this.getSkills(unit);
        for (int i = 0; skills != null && i < skills.length; ++i) {
            power += Skill.calcAttackPower(unit, skills[i].skillId, skills[i].level, (byte) 1);
        }
        return power;
    }

    public final int getSecondaryValue(BattleUnit unit) {
        return this.getCost(unit);
    }

    /**
     * 1 when a step hits a single target (a target must be chosen), 2 when every step hits all,
     * 0 for a combo without skills.
     */
    public final int getTargetMode(BattleUnit unit) {
        Skill[] skills = this.getSkills(unit);
        if (skills == null) {
            return 0;
        }
        for (int i = 0; i < skills.length; ++i) {
            if (skills[i].scope == 1) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * One line per step: the skill's own description, or a note for a step not set.
     */
    public final void describe(ScrollBar box, BattleUnit unit, boolean preview) {
        if (box == null) {
            return;
        }
        for (int i = 0; i < this.length; ++i) {
            byte id = this.skillIds != null && i < this.skillIds.length ? this.skillIds[i] : 0;
            short idx;
            String text;
            if (id <= 0) {
                text = "未设置";
            } else if ((idx = GameData.findSkillIndex(unit.skillSet, id)) >= 0) {
                text = unit.skillSet[idx].describe(unit, preview);
            } else {
                text = Skill.getName(id);
            }
            box.addLine("<0xffffff-0x000000>" + (i + 1) + "." + text + "</>", "|", 0x373737);
        }
    }

    /**
     * Layout: UTF title ("" for none), byte length, byte n + n step ids, boolean locked.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeUTF(this.title == null ? "" : this.title);
            stream.writeByte(this.length);
            int n = this.skillIds == null ? 0 : this.skillIds.length;
            stream.writeByte(n);
            for (int i = 0; i < n; ++i) {
                stream.writeByte(this.skillIds[i]);
            }
            stream.writeBoolean(this.locked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void load(DataInputStream stream) {
        try {
            this.title = stream.readUTF();
            this.length = stream.readByte();
            int n = stream.readByte();
            this.skillIds = null;
            if (n > 0) {
                this.skillIds = new byte[n];
                for (int i = 0; i < n; ++i) {
                    this.skillIds[i] = stream.readByte();
                }
            }
            this.locked = stream.readBoolean();
            this.isComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
