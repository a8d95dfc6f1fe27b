/*
 * Skill data and per-unit skill state. Static parallel tables parsed lazily from /data/sk.txt
 * describe every skill and special effect, and findIndex maps a skill id to its row. Instances
 * hold one unit's skillId, level, maxLevel and scope. The calc methods turn a row's parameter
 * lists into values with base + perLevel*level + (scale + scalePerLevel*level)*bonus/100.
 * describe, drawDetails and upgrade build their text from those values. save and load persist four
 * bytes per skill.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Skill {
    // Parses /data/sk.txt once: the "skill:" table, then the "special:" table.
    public static void loadData() {
        // Parsing happens only while skillIds is null; clearData resets it, so the next lookup
        // parses the file again.
        if (Skill.skillIds == null) {
            String rawData = TextUtil.readText("/data/sk.txt");
            // Each row is one skill split on tabs; columns are read through the index constants
            // below, and column 1 is the name.
            String[][] sections = TextUtil.parseRows(rawData, "skill:", "end", null, "\t");
            // Every table is grown by append starting from null, so the tables are cleared before
            // they are refilled.
            Skill.clearData();
            if (sections != null) {
                // levelEffects is sized to the row count and filled by row position, so a row
                // without level effects, or with "0", keeps a null slot.
                Skill.levelEffects = new short[sections.length][][];
            }
            for (byte index = 0; sections != null && index < sections.length; ++index) {
                Skill.skillIds = TextUtil.append(Skill.skillIds, TextUtil.parseShort(sections[index][SKILL_ID_INDEX]));
                Skill.names = TextUtil.append(Skill.names, sections[index][1]);
                Skill.fileNames = TextUtil.append(Skill.fileNames, sections[index][SKILL_FILE_NAME_INDEX]);
                Skill.costs = TextUtil.append(Skill.costs, TextUtil.parseByte(sections[index][SKILL_COST_INDEX]));
                Skill.levelCaps = TextUtil.append(Skill.levelCaps, TextUtil.parseByte(sections[index][SKILL_LEVEL_CAP_INDEX]));
                Skill.effectTypes = TextUtil.append(Skill.effectTypes, TextUtil.parseByteList(sections[index][SKILL_EFFECT_TYPE_INDEX], ","));
                Skill.effectValues = TextUtil.append(Skill.effectValues, TextUtil.parseByteList(sections[index][SKILL_EFFECT_VALUE_INDEX], ","));
                Skill.rangeTypes = TextUtil.append(Skill.rangeTypes, TextUtil.parseByte(sections[index][SKILL_RANGE_TYPE_INDEX]));
                Skill.subTypes = TextUtil.append(Skill.subTypes, TextUtil.parseByte(sections[index][SKILL_SUBTYPE_INDEX]));
                Skill.damageParams = TextUtil.append(Skill.damageParams, TextUtil.parseShorts(sections[index][SKILL_DAMAGE_PARAMS_INDEX], ","));
                Skill.growthParams = TextUtil.append(Skill.growthParams, TextUtil.parseShorts(sections[index][SKILL_GROWTH_PARAMS_INDEX], ","));
                // Columns 11 and 13 are appended only when present, so extraTexts and effectIds
                // line up with skillIds only when every row has them; describe and drawDetails
                // index them by skill position.
                if (sections[index].length >= SKILL_EXTRA_TEXT_INDEX + 1) {
                    Skill.extraTexts = TextUtil.append(Skill.extraTexts, sections[index][SKILL_EXTRA_TEXT_INDEX]);
                }
                if (sections[index].length >= SKILL_LEVEL_EFFECTS_INDEX + 1 && !sections[index][SKILL_LEVEL_EFFECTS_INDEX].equals("0")) {
                    Skill.levelEffects[index] = UiRenderer.parseShortGrid(sections[index][SKILL_LEVEL_EFFECTS_INDEX], "|", ",");
                }
                if (sections[index].length >= SKILL_EFFECT_ID_INDEX + 1) {
                    Skill.effectIds = TextUtil.append(Skill.effectIds, TextUtil.parseByte(sections[index][SKILL_EFFECT_ID_INDEX]));
                }
            }
            // The special table comes from the same text, between "special:" and "end", into its
            // own parallel arrays keyed by specialIds.
            String[][] specialSections = TextUtil.parseRows(rawData, "special:", "end", null, "\t");
            for (byte index = 0; specialSections != null && index < specialSections.length; ++index) {
                Skill.specialIds = TextUtil.append(Skill.specialIds, TextUtil.parseShort(specialSections[index][SPECIAL_ID_INDEX]));
                Skill.specialNames = TextUtil.append(Skill.specialNames, specialSections[index][1]);
                Skill.specialDescriptions = TextUtil.append(Skill.specialDescriptions, specialSections[index][SPECIAL_DESCRIPTION_INDEX]);
                Skill.specialExtras = TextUtil.append(Skill.specialExtras, specialSections[index][SPECIAL_EXTRA_INDEX]);
                Skill.specialTargets = TextUtil.append(Skill.specialTargets, TextUtil.parseShorts(specialSections[index][SPECIAL_TARGET_INDEX], ","));
                Skill.specialValues = TextUtil.append(Skill.specialValues, TextUtil.parseShorts(specialSections[index][SPECIAL_VALUE_INDEX], ","));
            }
        }
    }

    /**
     * Linear search returning the row position shared by all the skill tables, or -1. Ids of zero
     * or below return -1 without scanning. With skillIds [5, 9, 12], findIndex(9) is 1. It loads
     * the data first, so every lookup through it gets lazy loading.
     */
    public static final short findIndex(int skillId) {
        Skill.loadData();
        short index = -1;
        for (byte i = 0; skillId > 0 && Skill.skillIds != null && i < Skill.skillIds.length; ++i) {
            if (Skill.skillIds[i] != skillId) continue;
            index = i;
            break;
        }
        return index;
    }

    /**
     * Same search over specialIds, used to resolve a skill's effectIds entry to its special row.
     */
    public static final short findSpecialIndex(int effectId) {
        Skill.loadData();
        short index = -1;
        for (byte i = 0; effectId > 0 && Skill.specialIds != null && i < Skill.specialIds.length; ++i) {
            if (Skill.specialIds[i] != effectId) continue;
            index = i;
            break;
        }
        return index;
    }

    /**
     * Builds one line: the name with the level and fixed text, markers for max level and for scope
     * 1 or 2, then, for a known skill, the value for its effect type at the current level and any
     * special effect name. The while body runs once.
     */
    public final String describe(BattleUnit unit, boolean isPreview) {
        StringBuffer result = new StringBuffer();
        short index = Skill.findIndex(this.skillId);
        result.append(new StringBuffer().append(Skill.getName(this.skillId)).append(this.level).append("\u7ea7").toString());
        if (this.isMaxLevel()) {
            result.append("\uff0c\u5df2\u8fbe\u9876\u7ea7");
        }
        if (this.scope == 1) {
            result.append("\uff0c\u5355\u4f53");
        } else if (this.scope == 2) {
            result.append("\uff0c\u5168\u4f53");
        }
        // An unknown skill stops after the name part, before getEffect or effectIds is read.
        if (index < 0) {
            return result.toString();
        }
        byte effectType = Skill.getEffect(this.skillId)[0];
        int iter = 0;
        while (iter <= 0) {
            byte targetLevel = this.level;
            // Type 1 shows attack power with scale source 1, type 2 the buff value plus its
            // duration, type 3 the flat permanent value; other types add no value.
            if (effectType == 1) {
                result.append(new StringBuffer().append("\uff0c").append(BattleUnit.statNames[2]).append(Skill.calcAttackPower(unit, this.skillId, targetLevel, (byte)1)).toString());
            } else if (effectType == EFFECT_TYPE_STAT_BUFF) {
                byte targetAttr = Skill.getEffect(this.skillId)[1];
                result.append(new StringBuffer().append("\uff0c\u6218\u6597\u4e2d\u4f7f\u7528\u540e\u52a0 ").append(BattleUnit.statNames[targetAttr]).append(Skill.calcEffectValue(unit, this.skillId, targetLevel)).toString());
                byte duration;
                // Only a positive calcDuration result is shown, as a duration in rounds.
                if ((duration = Skill.calcDuration(this.skillId, targetLevel)) > 0) {
                    result.append(new StringBuffer().append("\uff0c\u6301\u7eed").append(duration).append("\u56de\u5408").toString());
                }
            } else if (effectType == EFFECT_TYPE_PERMANENT) {
                byte targetAttr = Skill.getEffect(this.skillId)[1];
                result.append(new StringBuffer().append("\uff0c\u52a0 ").append(BattleUnit.statNames[targetAttr]).append(Skill.calcBaseValue(this.skillId, targetLevel)).toString());
            }
            byte specialEffectId;
            short specialIndex;
            // The special name is added only when the skill's effectIds entry is positive and
            // present in the special table.
            if ((specialEffectId = Skill.effectIds[index]) > 0 && (specialIndex = Skill.findSpecialIndex(specialEffectId)) >= 0) {
                result.append(new StringBuffer().append("\uff0c\u7279\u6548\uff1a ").append(Skill.specialNames[specialIndex]).toString());
            }
            ++iter;
        }
        return result.toString();
    }

    /**
     * Uses the growthParams row with integer division. For [10, 2, 50, 5] at level 3 with magic 40
     * the result is 10 + 6 + 65*40/100 = 42. An unknown id or fewer than 4 entries gives 0.
     */
    public static final int calcCost(BattleUnit unit, short skillId, byte level, byte scaleSource) {
        short index = Skill.findIndex(skillId);
        int power = 0;
        if (index >= 0 && Skill.growthParams[index].length >= 4) {
            int bonus = 0;
            // scaleSource 1 scales with the unit's magic and 2 with values[3] of its scene. Any
            // other value leaves bonus 0, so only the flat terms count.
            if (scaleSource == 1) {
                bonus = unit.calcMagic(unit);
            } else if (scaleSource == 2) {
                bonus = unit.monsterStats.values[3];
            }
            power += Skill.growthParams[index][0];
            power += level * Skill.growthParams[index][1];
            power += (Skill.growthParams[index][2] + Skill.growthParams[index][3] * level) * bonus / 100;
            if (scaleSource == 1) {
                power -= 0;
            }
        }
        return power;
    }

    /**
     * Same formula as calcCost, but over damageParams. It is scaled by final physical attack for
     * scaleSource 1, or by values[4] for scaleSource 2.
     */
    public static final int calcAttackPower(BattleUnit unit, short skillId, byte level, byte scaleSource) {
        short index = Skill.findIndex(skillId);
        int power = 0;
        if (index >= 0 && Skill.damageParams[index].length >= 4) {
            int bonus = 0;
            if (scaleSource == 1) {
                bonus = unit.calcPhysicalAttackFinal(unit);
            } else if (scaleSource == 2) {
                bonus = unit.monsterStats.values[4];
            }
            power += Skill.damageParams[index][0];
            power += level * Skill.damageParams[index][1];
            power += (Skill.damageParams[index][2] + Skill.damageParams[index][3] * level) * bonus / 100;
        }
        return power;
    }

    /**
     * Only effect type 2 with a stat entry counts. The bonus is the unit's computed stat: 0
     * calcLife, 1 calcMagic, 2 calcPhysicalAttack, 3 calcDefense, 4 calcSpeed, 5 calcDodge, 6
     * calcCritical. Other stat ids give bonus 0, leaving only the flat terms of the
     * calcAttackPower formula.
     */
    public static final int calcEffectValue(BattleUnit unit, short skillId, byte level) {
        short index = Skill.findIndex(skillId);
        int value = 0;
        byte[] effectData;
        if (index >= 0 && Skill.damageParams[index].length >= 4 && (effectData = Skill.getEffect(skillId)) != null && effectData.length >= 2 && effectData[0] == EFFECT_TYPE_STAT_BUFF) {
            byte targetStat = effectData[1];
            int bonus = 0;
            if (targetStat == 0) {
                bonus = unit.calcLife(unit);
            } else if (targetStat == 1) {
                bonus = unit.calcMagic(unit);
            } else if (targetStat == 2) {
                bonus = unit.calcPhysicalAttack(unit);
            } else if (targetStat == 3) {
                bonus = unit.calcDefense(unit);
            } else if (targetStat == 5) {
                bonus = unit.calcDodge(unit);
            } else if (targetStat == 6) {
                bonus = unit.calcCritical(unit);
            } else if (targetStat == 4) {
                bonus = unit.calcSpeed(unit);
            }
            value += Skill.damageParams[index][0];
            value += level * Skill.damageParams[index][1];
            value += (Skill.damageParams[index][2] + Skill.damageParams[index][3] * level) * bonus / 100;
        }
        return value;
    }

    /**
     * Needs at least six damageParams. It returns entry 4 plus level divided by entry 5,
     * truncated: entries 2 and 3 at level 7 give 2 + 7/3 = 4. Shorter rows give 0.
     */
    public static final byte calcDuration(short skillId, byte level) {
        short index = Skill.findIndex(skillId);
        byte value = 0;
        if (index >= 0 && Skill.damageParams[index].length >= DAMAGE_PARAMS_END_INDEX) {
            value += Skill.damageParams[index][4] + level / Skill.damageParams[index][5];
        }
        return value;
    }

    /**
     * Flat value from the first two damageParams only: base + perLevel*level, so [4, 3] at level 5
     * gives 19.
     */
    private static final int calcBaseValue(short skillId, byte level) {
        short index;
        int value = 0;
        if ((index = Skill.findIndex(skillId)) >= 0 && Skill.damageParams[index] != null && Skill.damageParams[index].length >= 2) {
            value += Skill.damageParams[index][0];
            value += level * Skill.damageParams[index][1];
        }
        return value;
    }

    /**
     * Returns the table's own effectTypes row, read as type, stat, target. An unknown id gets a
     * new {0, 0}, so its type reads as 0.
     */
    public static final byte[] getEffect(int skillId) {
        byte[] data = new byte[]{0, 0};
        short index;
        if ((index = Skill.findIndex(skillId)) >= 0) {
            data = Skill.effectTypes[index];
        }
        return data;
    }

    /**
     * Adds only for a permanent effect whose stat (entry 1) and target (entry 2) both match the
     * arguments; the amount is calcBaseValue at the current level.
     */
    public final short getBonus(int targetStat, int target) {
        short value = 0;
        byte[] effectData;
        if ((effectData = Skill.getEffect(this.skillId)) != null && effectData.length >= 3 && effectData[0] == EFFECT_TYPE_PERMANENT && effectData[1] == targetStat && target == effectData[2]) {
            value += Skill.calcBaseValue(this.skillId, this.level);
        }
        return value;
    }

    /**
     * Takes the first levelEffects entry of type 2 and returns its entry 1 plus the current level:
     * [2, 40] at level 3 gives 43. canUse checks that this item is held and upgrade consumes one.
     * Returns 0 when no such entry exists.
     */
    public final short getPrerequisite() {
        short value = 0;
        Skill.loadData();
        short index;
        if (Skill.levelEffects != null && (index = Skill.findIndex(this.skillId)) >= 0 && Skill.levelEffects[index] != null) {
            byte i = 0;
            while (i < Skill.levelEffects[index].length) {
                if (Skill.levelEffects[index][i] != null && Skill.levelEffects[index][i].length >= 2 && Skill.levelEffects[index][i][0] == SKILL_PREREQ_TYPE_ITEM) {
                    value = (short)(Skill.levelEffects[index][i][1] + this.level);
                    break;
                }
                ++i;
            }
        }
        return value;
    }

    /**
     * Uses the first level-effect entry of type 1: base + perLevel*level, cast to short, so [1, 5,
     * 2] at level 4 requires 13. Returns 0 when no such entry exists.
     */
    public final short getRequiredLevel() {
        short value = 0;
        Skill.loadData();
        short index;
        if (Skill.levelEffects != null && (index = Skill.findIndex(this.skillId)) >= 0 && Skill.levelEffects[index] != null) {
            byte i = 0;
            while (i < Skill.levelEffects[index].length) {
                if (Skill.levelEffects[index][i] != null && Skill.levelEffects[index][i].length >= 3 && Skill.levelEffects[index][i][0] == SKILL_PREREQ_TYPE_LEVEL) {
                    short baseLevel;
                    short levelIncrement;
                    baseLevel = Skill.levelEffects[index][i][1];
                    levelIncrement = Skill.levelEffects[index][i][2];
                    value = (short)( + baseLevel + levelIncrement * this.level);
                    break;
                }
                ++i;
            }
        }
        return value;
    }

    /**
     * Level at or above maxLevel counts as maximum; upgrade can raise level one past maxLevel.
     */
    public final boolean isMaxLevel() {
        if (this.level < this.maxLevel) {
            return false;
        }
        return true;
    }

    /**
     * Usable when no prerequisite item is needed or one is held, and attributes[0] covers
     * getRequiredLevel().
     */
    public final boolean canUse(BattleUnit unit) {
        short requiredItem;
        if ((requiredItem = this.getPrerequisite()) > 0 && ItemTable.countOf(requiredItem) <= 0) {
            return false;
        }
        if (unit.attributes[0] < this.getRequiredLevel()) {
            return false;
        }
        int targetUnlockId = 0;
        short[][] unlockData = null;
        Skill.loadData();
        short index;
        if (Skill.levelEffects != null && (index = Skill.findIndex(this.skillId)) >= 0 && Skill.levelEffects[index] != null) {
            for (byte i = 0; i < Skill.levelEffects[index].length; ++i) {
                short calculatedLevel;
                if (Skill.levelEffects[index][i] == null || Skill.levelEffects[index][i].length < 4 || Skill.levelEffects[index][i][0] != 3) continue;
                targetUnlockId = Skill.levelEffects[index][i][1];
                short baseLevel = Skill.levelEffects[index][i][2];
                short levelIncrement = Skill.levelEffects[index][i][3];
                calculatedLevel = (short)(baseLevel + levelIncrement * this.level);
                unlockData = TextUtil.append(unlockData, new short[]{(short)targetUnlockId, calculatedLevel});
            }
        }
        return true;
    }

    public final void upgrade(BattleUnit unit) {
        short requiredItem;
        int value = 0;
        String description = null;
        byte effectType;
        // Returns before anything changes until the unit's stats are ready, so no item is spent
        // and no level is gained.
        if (!unit.statsReady) {
            return;
        }
        if ((requiredItem = this.getPrerequisite()) > 0) {
            ItemTable.remove(requiredItem, 1);
        }
        ++this.level;
        // With featureUnlockedC, reaching exactly maxLevel adds one more level: maxLevel 5 and
        // level 4 ends at 6.
        if (ShopScreen.featureUnlockedC && this.isMaxLevel() && this.level == this.maxLevel) {
            ++this.level;
        }
        GameData.syncParty(new BattleUnit[]{unit});
        BattleMenu.activeMain = null;
        // The level is already raised here, so the dialog reports the value at the new level.
        if ((effectType = Skill.getEffect(this.skillId)[0]) == 1) {
            value = Skill.calcAttackPower(unit, this.skillId, this.level, (byte)1);
            description = BattleUnit.statNames[2];
        } else if (effectType == EFFECT_TYPE_STAT_BUFF) {
            byte statId = Skill.getEffect(this.skillId)[1];
            value = Skill.calcEffectValue(unit, this.skillId, this.level);
            description = BattleUnit.statNames[statId];
        } else if (effectType == EFFECT_TYPE_PERMANENT) {
            byte statId = Skill.getEffect(this.skillId)[1];
            value = Skill.calcBaseValue(this.skillId, this.level);
            description = BattleUnit.statNames[statId];
        }
        GameCanvas.instance.showDialog(new StringBuffer().append("<0xffffff-0x000000>\u5347\u7ea7\u6216\u5b66\u4e60\u6210\u529f\uff01|").append(description).append("\u5347\u5230").append(value).append("</>").toString(), (byte)0, 0);
    }

    /**
     * Adds detail cards for the skill to scrollBar. A skill missing from unit.skillSet is shown at
     * level 0. Below the level cap, each card pairs the current value with the next level's; at
     * the cap, one card shows the current value and 0.
     */
    public static void drawDetails(ScrollBar scrollBar, BattleUnit unit, short skillId) {
        String extraText;
        int value = 0;
        byte effectType;
        if (scrollBar == null) {
            return;
        }
        short index;
        if ((index = Skill.findIndex(skillId)) < 0) {
            return;
        }
        short unlockedIndex = GameData.findSkillIndex(unit.skillSet, skillId);
        byte currentLevel = 0;
        if (unlockedIndex >= 0) {
            currentLevel = unit.skillSet[unlockedIndex].level;
        }
        UiRenderer.loadNumberImages(11);
        int nextValue = 0;
        String description = null;
        if (currentLevel < Skill.levelCaps[index]) {
            if ((effectType = Skill.getEffect(skillId)[0]) == 1) {
                value = Skill.calcAttackPower(unit, skillId, currentLevel, (byte)1);
                nextValue = Skill.calcAttackPower(unit, skillId, (byte)(currentLevel + 1), (byte)1);
                description = "\u653b\u51fb";
            } else if (effectType == EFFECT_TYPE_STAT_BUFF) {
                byte statId = Skill.getEffect(skillId)[1];
                value = Skill.calcEffectValue(unit, skillId, currentLevel);
                nextValue = Skill.calcEffectValue(unit, skillId, (byte)(currentLevel + 1));
                description = BattleUnit.statNames[statId];
            } else if (effectType == EFFECT_TYPE_PERMANENT) {
                byte statId = Skill.getEffect(skillId)[1];
                value = Skill.calcBaseValue(skillId, currentLevel);
                nextValue = Skill.calcBaseValue(skillId, (byte)(currentLevel + 1));
                description = BattleUnit.statNames[statId];
            }
            Task.drawCard(scrollBar, description, value, nextValue, UiRenderer.battleNumberImage1, UiRenderer.battleDigitWidth1, UiRenderer.battleDigitHeight1);
            // Types 1 and 2 also get a second card from calcCost, labelled with stat name 1.
            if (effectType == 1 || effectType == EFFECT_TYPE_STAT_BUFF) {
                value = Skill.calcCost(unit, skillId, currentLevel, (byte)1);
                nextValue = Skill.calcCost(unit, skillId, (byte)(currentLevel + 1), (byte)1);
                Task.drawCard(scrollBar, new StringBuffer().append("\u8017").append(BattleUnit.statNames[1]).toString(), value, nextValue, UiRenderer.battleNumberImage1, UiRenderer.battleDigitWidth1, UiRenderer.battleDigitHeight1);
            }
        } else {
            if ((effectType = Skill.getEffect(skillId)[0]) == 1) {
                value = Skill.calcAttackPower(unit, skillId, currentLevel, (byte)1);
                description = "\u653b\u51fb";
            } else if (effectType == EFFECT_TYPE_STAT_BUFF) {
                byte statId = Skill.getEffect(skillId)[1];
                value = Skill.calcEffectValue(unit, skillId, currentLevel);
                description = BattleUnit.statNames[statId];
            } else if (effectType == EFFECT_TYPE_PERMANENT) {
                byte statId = Skill.getEffect(skillId)[1];
                value = Skill.calcBaseValue(skillId, currentLevel);
                description = BattleUnit.statNames[statId];
            }
            Task.drawCard(scrollBar, description, value, 0, UiRenderer.battleNumberImage1, UiRenderer.battleDigitWidth1, UiRenderer.battleDigitHeight1);
        }
        // The duration, special effect and extra text pieces are gathered and added as one line
        // split on "|", only when at least one piece exists.
        StringBuffer detailText = new StringBuffer();
        byte statType;
        byte duration;
        // Duration text appears only for stat buffs on stats 3 or 4 with a positive calcDuration.
        if (effectType == EFFECT_TYPE_STAT_BUFF && ((statType = Skill.getEffect(skillId)[1]) == 3 || statType == 4) && (duration = Skill.calcDuration(skillId, currentLevel)) > 0) {
            detailText.append(new StringBuffer().append("<0xffffff-0x000000>\u6301\u7eed").append(duration).append("\u56de\u5408</>").toString());
        }
        byte effectId;
        short effectIndex;
        if ((effectId = Skill.effectIds[index]) > 0 && (effectIndex = Skill.findSpecialIndex(effectId)) >= 0) {
            detailText.append(new StringBuffer().append("<0xffffff-0x000000>|\u7279\u6548\uff1a").append(Skill.specialNames[effectIndex]).append("</>").toString());
        }
        // An extra text of "0" means none; the lookup is by skill position, so the row needs
        // column 11.
        if (!(extraText = Skill.extraTexts[index]).equals("0")) {
            detailText.append(new StringBuffer().append("<0xffffff-0x000000>  ").append(extraText).append("</>").toString());
        }
        if (detailText.length() > 0) {
            scrollBar.addLine(new StringBuffer().append("<0xffffff-0x000000>").append(detailText.toString()).append("</>").toString(), "|", 3618615);
        }
    }

    /**
     * Writes four bytes: skillId, level, maxLevel, scope. load reads the same order, so the two
     * must change together. Write errors are only printed.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeByte(this.skillId);
            stream.writeByte(this.level);
            stream.writeByte(this.maxLevel);
            stream.writeByte(this.scope);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bytes in save's order. A read error is printed and leaves the fields not yet read
     * unchanged.
     */
    public final void load(DataInputStream stream) {
        try {
            this.skillId = stream.readByte();
            Skill.loadData();
            Skill.findIndex(this.skillId);
            this.level = stream.readByte();
            this.maxLevel = stream.readByte();
            this.scope = stream.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves every field at its default, for load to fill.
     */
    public Skill() {
        Equipment.allocateUid();
    }

    /**
     * A new skill starts at level 0 with maxLevel and scope copied from its row; an unknown id
     * leaves both 0.
     */
    public Skill(int skillId) {
        this.skillId = (byte)skillId;
        this.level = 0;
        short index;
        Equipment.allocateUid();
        if ((index = Skill.findIndex(this.skillId)) >= 0) {
            this.maxLevel = Skill.levelCaps[index];
            this.scope = Skill.rangeTypes[index];
        }
    }

    /**
     * Returns the skill's effectValues row (column 6), or null for an unknown id.
     */
    public static byte[] getTargetTypes(int skillId) {
        short index;
        if ((index = Skill.findIndex(skillId)) >= 0) {
            return Skill.effectValues[index];
        }
        return null;
    }

    /**
     * Nulls every table, including skillIds, which is the flag loadData checks.
     */
    public static void clearData() {
        Skill.specialIds = null;
    	Skill.skillIds = null;
    	Skill.fileNames = null;
    	Skill.specialExtras = null;
    	Skill.specialDescriptions = null;
    	Skill.specialNames = null;
    	Skill.extraTexts = null;
    	Skill.names = null;
    	Skill.effectIds = null;
    	Skill.subTypes = null;
    	Skill.rangeTypes = null;
    	Skill.levelCaps = null;
    	Skill.costs = null;
    	Skill.effectValues = null;
    	Skill.effectTypes = null;
    	Skill.specialValues = null;
    	Skill.specialTargets = null;
    	Skill.growthParams = null;
    	Skill.damageParams = null;
    	Skill.levelEffects = null;
    }

    /**
     * Unknown ids get the empty string.
     */
    public static String getName(int skillId) {
    	short index;
    	if ((index = Skill.findIndex(skillId)) >= 0) {
    		return Skill.names[index];
    	}
    	return "";
    }

    /**
     * Column positions within a tab-separated skill row; column 1, the name, is read with a
     * literal index.
     */
    private static final byte SKILL_ID_INDEX = 0;
    private static final byte SKILL_FILE_NAME_INDEX = 2;
    private static final byte SKILL_COST_INDEX = 3;
    private static final byte SKILL_LEVEL_CAP_INDEX = 4;
    private static final byte SKILL_EFFECT_TYPE_INDEX = 5;
    private static final byte SKILL_EFFECT_VALUE_INDEX = 6;
    private static final byte SKILL_RANGE_TYPE_INDEX = 7;
    private static final byte SKILL_SUBTYPE_INDEX = 8;
    private static final byte SKILL_DAMAGE_PARAMS_INDEX = 9;
    private static final byte SKILL_GROWTH_PARAMS_INDEX = 10;
    private static final byte SKILL_EXTRA_TEXT_INDEX = 11;
    private static final byte SKILL_LEVEL_EFFECTS_INDEX = 12;
    private static final byte SKILL_EFFECT_ID_INDEX = 13;
    private static final byte SPECIAL_ID_INDEX = 0;
    private static final byte SPECIAL_DESCRIPTION_INDEX = 2;
    private static final byte SPECIAL_EXTRA_INDEX = 3;
    private static final byte SPECIAL_TARGET_INDEX = 4;
    private static final byte SPECIAL_VALUE_INDEX = 5;
    /**
     * Effect type codes held in element 0 of a getEffect row; type 1 is compared as a literal.
     */
    private static final byte EFFECT_TYPE_STAT_BUFF = 2;
    private static final byte EFFECT_TYPE_PERMANENT = 3;
    private static final byte DAMAGE_PARAMS_END_INDEX = 6;
    /**
     * Entry types in element 0 of a levelEffects entry; canUse also checks type 3 as a literal.
     */
    private static final byte SKILL_PREREQ_TYPE_ITEM = 2;
    private static final byte SKILL_PREREQ_TYPE_LEVEL = 1;
    /**
     * Parallel tables, one element per skill row, indexed by findIndex.
     */
    static short[] skillIds;
    private static String[] names;
    static String[] fileNames;
    private static byte[] costs;
    private static byte[] levelCaps;
    private static byte[][] effectTypes;
    private static byte[][] effectValues;
    static byte[] rangeTypes;
    static byte[] subTypes;
    private static short[][] damageParams;
    static short[][] growthParams;
    private static String[] extraTexts;
    private static short[][][] levelEffects;
    static byte[] effectIds;
    /**
     * Per-instance state, one byte each; save and load cover all of it except extraData.
     */
    byte skillId;
    byte level;
    byte maxLevel;
    byte scope;
    byte[] extraData;
    /**
     * Parallel tables for the special section, indexed by findSpecialIndex.
     */
    private static short[] specialIds;
    private static String[] specialNames;
    private static String[] specialDescriptions;
    private static String[] specialExtras;
    static short[][] specialTargets;
    static short[][] specialValues;
}
