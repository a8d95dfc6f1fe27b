/*
 * Loads a tab-separated task table once into parallel static arrays that share one row index, then
 * answers per-task questions against it: whether a task can be accepted, whether its completion
 * conditions hold right now, and what rewards it grants. Player-side state is kept in two places:
 * GameData.tasks holds Task instances with a status and kill progress, and rewardedIds holds the
 * ids whose reward has been paid. accept, finish, submit and abandon move entries through status 1
 * and 2 and into rewardedIds. Every lookup goes through indexOf, which loads the table on first
 * use, and loading calls reset first, so the table must be loaded before saved state is restored.
 * save and restore write and read both lists in a fixed byte layout, and the remaining helpers
 * build reward and level-up text for dialogs and ScrollBar lines.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Instances are the player's entries in GameData.tasks and carry only an id, a type, a status and
 * progress rows. All table data is static and shared by every instance.
 */
public final class Task {
	//#ifdef DETAIL_COMMENT
/**
 * 武侠游戏任务/修行/成就/威名数据（接取条件、完成条件、经验、银两、奖励物品等），数据来自符号分割的文本
 */
	//#endif

	byte type;
	
	/**
	 * 任务id
	 */
	short taskId;
	
	//#ifdef DETAIL_COMMENT
/**
 * 0为未接任，1为已接受未完成，2为完成
 */
	//#endif

	byte status;//状态

	/**
	 * Rows {unitId, count} for type 1 conditions.
	 */
	private short[][] progress;

	/**
	 * Task ids in table row order. The position of an id in this array is the row index for every
	 * other static table array, and indexOf finds it.
	 */
	static short[] taskIds;
	

	/**
	 * 任务名和描述
	 */
	private static String[] names, descriptions;

	/**
	 * Numeric columns of each row, split on commas. Column 0 is the task type: 1 and 2 are counted
	 * by condition 9, and 3, 4 and 5 choose the heading in showReward and are the types that
	 * acceptAvailable and sumBonus work with. A positive column 1 names a scene unit whose marker
	 * abandon clears. isReady reads column 2.
	 */
	static short[][] taskData;



	/**
	 * 接取条件
	 */
	private static short[][][] acceptConditions;
	

	/**
	 * Completion conditions per row, one inner row {type, values...} per condition. A slot stays
	 * null when the table column is -1 or 0, and meetsRequirements then returns false for that
	 * task.
	 */
	private static int[][][] conditions;
	

	/**
	 * 完成奖励
	 */
	private static short[][][] extraRewards;


	static Image[] images;


	/**
	 * Ids whose reward has been paid, or that were abandoned. Each id is added at most once. save
	 * writes this list, restore replaces it and reset clears it.
	 */
	static short[] rewardedIds;

	static boolean loaded = true;
	/**
	 * Loaded lazily by drawCard on first use and dropped by reset, so the next drawCard after a
	 * reset loads it again.
	 */
	static Image frameImage;

	/**
	 * 根据任务id读取任务数据
	 * 
	 * @param taskId
	 */
	private Task(int taskId) {
		Equipment.allocateUid();
		this.status = 0;
		this.taskId = (short) taskId;
		short tmpIndex;
		// type stays 0 when the id is not in the table. The indexOf call here also triggers the
		// first table load if nothing has loaded it yet.
		if ((tmpIndex = indexOf(this.taskId)) >= 0) {
			this.type = (byte) taskData[tmpIndex][0];
		}
	}

	/**
	 * Does real work only while taskIds is null, so it loads once and loads again only after reset
	 * clears taskIds.
	 */
	public static void loadData() {
		if (taskIds == null) {
			final String text = TextUtil.readText("/data/task.txt");
			// Each parsed row is split on tabs, and the loop below reads columns 0 to 6 of every
			// row.
			String[][] table = TextUtil.parseRows(text, "task:", "end", null, "\t");
			// reset also clears rewardedIds, the list of rewarded tasks that save writes, so this
			// first load has to happen before saved state is restored, or the restored ids are
			// lost.
			reset();
			// The three condition arrays are sized to the row count so that entries can be stored
			// at index i. When no table is parsed they stay as reset left them and the loop does
			// not run.
			if (table != null) {
				acceptConditions = new short[table.length][][];
				conditions = new int[table.length][][];
				extraRewards = new short[table.length][][];
			}
			for (short i = 0; table != null && i < table.length; i++) {
				// taskIds, names, descriptions and taskData grow by one element per row, which
				// keeps them on the same index as the three condition arrays.
				taskIds = TextUtil.append(taskIds,
						TextUtil.parseShort(table[i][0]));
				names = TextUtil.append(names, table[i][1]);
				descriptions = TextUtil.append(descriptions, table[i][2]);
				taskData = TextUtil.append(taskData, TextUtil
						.parseShorts(table[i][3], ","));
				// A column of "-1" or "0" means the task has none of that kind, so the slot keeps
				// null. Otherwise entries are split on | and their values on commas.
				if (!table[i][4].equals("-1") && !table[i][4].equals("0")) {
					acceptConditions[i] = UiRenderer.parseShortGrid(table[i][4], "|", ",");
				}
				if (!table[i][5].equals("-1") && !table[i][5].equals("0")) {
					conditions[i] = UiRenderer.parseIntGrid(table[i][5], "|", ",");
				}
				if (!table[i][6].equals("-1") && !table[i][6].equals("0")) {
					extraRewards[i] = UiRenderer.parseShortGrid(table[i][6], "|",
							",");
				}
			}

		}
	}

	/**
	 * Linear search that returns the row index, or -1. An id of 0 or below never matches. Because
	 * it calls loadData while the table is absent, the first lookup of any kind can run reset and
	 * clear rewardedIds.
	 */
	public static short indexOf(int taskId) {
		short tmpIndex = -1;
		if (taskIds == null) {
			loadData();
		}
		for (short j = 0; taskId > 0 && taskIds != null && j < taskIds.length; j++) {
			if (taskIds[j] == taskId) {
				tmpIndex = j;
				break;
			}
		}
		return tmpIndex;
	}

	/**
	 * Collects the second value of every accept entry whose first value equals type, in table
	 * order. Returns null for an unknown task or when nothing matches. Example: entries
	 * {{3,12},{4,7},{3,15}} with type 3 give {12,15}.
	 */
	private static short[] getAcceptIds(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return null;
		}
		short k;
		short[] result = null;
		if (acceptConditions != null && j < acceptConditions.length && acceptConditions[j] != null) {
			final short[][] tmpData = acceptConditions[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					result = TextUtil.append(result, tmpData[k][1]);
				}
			}
		}
		return result;
	}

	/**
	 * Same filter as getAcceptIds, but keeps the first two values of each matching entry as a pair
	 * {id, amount}. canAccept uses it for condition types 1, 2 and 5.
	 */
	private static short[][] getAcceptPairs(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return null;
		}
		short k;
		short[][] result = null;
		if (acceptConditions != null && j < acceptConditions.length && acceptConditions[j] != null) {
			final short[][] tmpData = acceptConditions[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					result = TextUtil.append(result, new short[] {
							tmpData[k][1], tmpData[k][2] });
				}
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as any completion entry has the given type, ignoring its values. This
	 * suits the flag-like conditions 9, 13, 16 and 19.
	 */
	private static boolean hasCondition(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return false;

		}
		short k;
		if (conditions != null && j < conditions.length && conditions[j] != null) {
			final int[][] tmpData = conditions[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					return true;

				}
			}
		}
		return false;
	}

	/**
	 * Returns the first value of the last matching entry, because later matches overwrite earlier
	 * ones. 0 means the entry is absent, and callers skip the check unless the value is greater
	 * than 0.
	 */
	private static int getConditionValue(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return 0;

		}
		short k;
		int value = 0;
		if (conditions != null && j < conditions.length && conditions[j] != null) {
			final int[][] tmpData = conditions[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					value = tmpData[k][1];
				}
			}
		}
		return value;
	}

	/**
	 * Returns every matching entry without its type. Most types give pairs {id, amount}; type 17
	 * gives triples {heroId, attribute, minimum}. Returns null when nothing matches.
	 */
	public static int[][] getConditions(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return null;

		}
		short k;
		int[][] result = null;
		if (conditions != null && conditions[j] != null) {
			final int[][] tmpData = conditions[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					// 类型17带三个值，其余类型带两个值
					if (type == 17) {
						result = TextUtil.append(result, new int[] {
								tmpData[k][1], tmpData[k][2], tmpData[k][3] });
					} else {
						result = TextUtil.append(result, new int[] {
								tmpData[k][1], tmpData[k][2] });
					}
				}
			}
		}
		return result;
	}

	/**
	 * Copies all values after the type from the first matching reward entry; later entries of the
	 * same type are ignored. Example: a type 1 entry {1,500,3,4} yields {500,3,4}, which is the
	 * experience amount followed by role ids.
	 */
	private static short[] getExtraValues(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return null;

		}
		short k;
		short[] tmpReward = null;
		if (extraRewards != null && j < extraRewards.length
				&& extraRewards[j] != null) {
			final short[][] tmpData = extraRewards[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					tmpReward = new short[tmpData[k].length - 1];
					System.arraycopy(tmpData[k], 1, tmpReward, 0,
							tmpReward.length);
					break;

				}
			}
		}
		return tmpReward;
	}

	/**
	 * Returns every matching reward entry as {id, count}. Values after the second are not kept.
	 */
	private static short[][] getExtraPairs(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return null;

		}
		short k;
		short[][] tmpReward = null;
		if (extraRewards != null && j < extraRewards.length
				&& extraRewards[j] != null) {
			final short[][] tmpData = extraRewards[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					tmpReward = TextUtil.append(tmpReward, new short[] {
							tmpData[k][1], tmpData[k][2] });
				}
			}
		}
		return tmpReward;
	}

	/**
	 * Returns the first value of the last matching reward entry, or 0 if there is none. It serves
	 * single-number rewards such as silver (2), reputation (7) and the battle bonuses 13 to 15.
	 */
	private static int getExtraValue(int taskId, int type) {
		short j;
		if ((j = indexOf(taskId)) < 0) {
			return 0;

		}
		short k;
		int tmpReward = 0;
		if (extraRewards != null && j < extraRewards.length
				&& extraRewards[j] != null) {
			final short[][] tmpData = extraRewards[j];
			for (k = 0; tmpData != null && k < tmpData.length; k++) {
				if ((byte) tmpData[k][0] == type) {
					tmpReward = tmpData[k][1];
				}
			}
		}
		return tmpReward;
	}

	/**
	 * Tests each kind of completion condition in a fixed order and returns false at the first one
	 * not met. A task in status 2 passes without any checks. An unknown task, or one with no
	 * completion entries at all, returns false.
	 */
	public final boolean meetsRequirements() {
		if (this.status == 2) {
			return true;

		}
		short j;
		if ((j = indexOf(this.taskId)) < 0) {
			return false;
		}

		if (conditions != null && conditions[j] != null) {
			byte k;
			int[][] tmpArr;
			// Every type 1 target needs a progress row. A unit that has never been counted has no
			// row and fails here.
			if ((tmpArr = Task.getConditions(this.taskId, 1)) != null) {
				for (k = 0; k < tmpArr.length; k++) {
					final short uid = (short) tmpArr[k][0];
					short index;
					// Type 1 conditions are {unitId, target}; progress keeps one row {unitId,
					// count} per unit, filled by addProgress.
					if ((index = getItemIndexOf(this.progress, (byte) 0, uid)) < 0) {
						return false;

					}

					if (this.progress[index][1] < tmpArr[k][1]) {
						return false;
					}
				}
			}


			// Type 2 entries {itemId, count} are compared with the amount ItemTable reports as
			// held.
			if ((tmpArr = Task.getConditions(this.taskId, 2)) != null) {
				for (k = 0; k < tmpArr.length; k++) {
					if (ItemTable.countOf(tmpArr[k][0]) < tmpArr[k][1]) {
						return false;
					}
				}
			}

			// Type 3 entries {id, count} are counted through GameData.countInEquipBag.
			if ((tmpArr = Task.getConditions(this.taskId, 3)) != null) {
				for (k = 0; k < tmpArr.length; k++) {

					if (GameData.countInEquipBag(tmpArr[k][0]) < tmpArr[k][1]) {
						return false;
					}
				}

			}

			// Type 4 entries {heroId, minLevel} use the first matching role in GameData.roleSaves.
			// A hero that is not saved fails regardless of level.
			if ((tmpArr = Task.getConditions(this.taskId, 4)) != null) {
				for (k = 0; k < tmpArr.length; k++) {
					final short heroId = (short) tmpArr[k][0];


					boolean hasMember = false;
					short level = 0;
					for (byte m = 0; GameData.roleSaves != null
							&& m < GameData.roleSaves.length; m++) {
						if (GameData.roleSaves[m].heroId == heroId) {
							hasMember = true;
							// roleSaves attributes[0] is the role's level, compared with the
							// required level.
							level = (short) GameData.roleSaves[m].attributes[0];
							break;

						}
					}

					if (!hasMember) {
						return false;
					}


					if (level < tmpArr[k][1]) {
						return false;
					}
				}

			}


			final int money;
			// Type 5 is a minimum amount of money. The player needs at least that much; equal
			// passes.
			if ((money = Task.getConditionValue(this.taskId, 5)) > 0) {
				if (GameData.money < money) {
					return false;
				}

			}


			// Type 6 gathers every entry, not just the last one, and each listed id must be
			// present in GameData.unlockedBits.
			int[] unlockIds = null;
			byte m;
			if ((j = Task.indexOf(this.taskId)) < 0) {
				unlockIds = null;
			} else if (Task.conditions != null && j < Task.conditions.length
					&& Task.conditions[j] != null) {
				final int[][] tmpData = Task.conditions[j];
				for (short s = 0; tmpData != null && s < tmpData.length; s++) {
					if ((byte) tmpData[s][0] == 6) {
						unlockIds = TextUtil.append(unlockIds, tmpData[s][1]);
					}
				}

			}

			if (unlockIds != null) {
				for (k = 0; k < unlockIds.length; k++) {
					if (!TextUtil.contains(GameData.unlockedBits, unlockIds[k])) {
						return false;
					}
				}
			}


			final int minReputation;
			// Type 8 is a minimum reputation, tested the same way as money.
			if ((minReputation = Task.getConditionValue(this.taskId, 8)) > 0) {
				if (GameData.reputation < minReputation) {
					return false;
				}

			}


			// 已完成的类型1、2任务数不能少于全部类型1、2任务数
			if (Task.hasCondition(this.taskId, 9)) {
				Task.loadData();
				int finishedCount = 0;
				if (Task.rewardedIds != null) {
					// Finished tasks are counted from rewardedIds, so abandoned type 1 and 2 tasks
					// count as finished. Example: 10 such rows in the table and 9 rewarded gives 9
					// < 10, which fails.
					for (int i = 0; i < Task.rewardedIds.length; i++) {
						short index;
						if ((index = Task.indexOf(Task.rewardedIds[i])) >= 0) {
							if ((Task.taskData[index][0] == 1 || Task.taskData[index][0] == 2)) {
								finishedCount++;
							}
						}
					}
				}
				Task.loadData();
				int totalCount = 0;
				if (Task.taskIds != null) {
					for (int i = 0; i < Task.taskIds.length; i++) {
						short index;
						if ((index = Task.indexOf(Task.taskIds[i])) >= 0) {
							if ((Task.taskData[index][0] == 1 || Task.taskData[index][0] == 2)) {
								totalCount++;
							}
						}

					}
				}
				if (finishedCount < totalCount) {
					return false;
				}
			}

			// Type 11 passes when any category 1 equipment, worn by a saved role or lying in
			// equipBag, has getBonusOfType2 strictly above the value. The inner break leaves only
			// the slot loop; found stays true, and the !found test skips the bag loop.
			final int tier1Bonus;
			if ((tier1Bonus = Task.getConditionValue(this.taskId, 11)) > 0) {
				boolean found = false;
				for (k = 0; GameData.roleSaves != null
						&& k < GameData.roleSaves.length; k++) {
					for (m = 0; GameData.roleSaves[k].equipment != null
							&& m < GameData.roleSaves[k].equipment.length; m++) {
						if (GameData.roleSaves[k].equipment[m] != null) {
							short index;
							if ((index = Equipment
									.indexOf(GameData.roleSaves[k].equipment[m].itemId)) >= 0
									&& Equipment.categories[index] == 1 ) {
								final int eBonus = GameData.roleSaves[k].equipment[m]
										.getBonusOfType2(null);
								if (eBonus > tier1Bonus) {
									found = true;
									break;
								}
							}
						}
					}
				}
				for (k = 0; !found && GameData.equipBag != null
						&& k < GameData.equipBag.length; k++) {
					for (m = 0; GameData.equipBag[k] != null
							&& m < GameData.equipBag[k].length; m++) {
						if (GameData.equipBag[k][m] != null) {
							short index;
							if ((index = Equipment
									.indexOf(GameData.equipBag[k][m].itemId)) >= 0
									&& Equipment.categories[index] == 1) {
								final int eBonus = GameData.equipBag[k][m]
										.getBonusOfType2(null);
								if (eBonus > tier1Bonus) {
									found = true;
									break;
								}
							}
						}
					}
				}

				if (!found) {
					return false;
				}
			}

			// Type 12 runs the same search as type 11, over category 2 equipment, using
			// getBonusOfType3.
			final int tier2Bonus;
			if ((tier2Bonus = Task.getConditionValue(this.taskId, 12)) > 0) {
				boolean found = false;
				for (k = 0; GameData.roleSaves != null
						&& k < GameData.roleSaves.length; k++) {
					for (m = 0; GameData.roleSaves[k].equipment != null
							&& m < GameData.roleSaves[k].equipment.length; m++) {
						if (GameData.roleSaves[k].equipment[m] != null) {
							short index;
							if ((index = Equipment
									.indexOf(GameData.roleSaves[k].equipment[m].itemId)) >= 0
									&& Equipment.categories[index] == 2) {
								final int eBonus = GameData.roleSaves[k].equipment[m]
										.getBonusOfType3(null);
								if (eBonus > tier2Bonus) {
									found = true;
									break;
								}
							}
						}
					}
				}
				for (k = 0; !found && GameData.equipBag != null
						&& k < GameData.equipBag.length; k++) {
					for (m = 0; GameData.equipBag[k] != null
							&& m < GameData.equipBag[k].length; m++) {
						if (GameData.equipBag[k][m] != null) {
							short index;
							if ((index = Equipment
									.indexOf(GameData.equipBag[k][m].itemId)) >= 0
									&& Equipment.categories[index] == 2) {
								final int eBonus = GameData.equipBag[k][m]
										.getBonusOfType3(null);
								if (eBonus > tier2Bonus) {
									found = true;
									break;
								}
							}
						}
					}
				}
				if (!found) {
					return false;
				}
			}

			// Type 13 needs at least three saved roles, and every skill of every saved role must
			// be at maximum level.
			if (Task.hasCondition(this.taskId, 13)) {
				if (GameData.roleSaves == null
						|| GameData.roleSaves.length < 3) {
					return false;
				}
				for (k = 0; k < GameData.roleSaves.length; k++) {
					for (m = 0; m < GameData.roleSaves[k].skills.length; m++) {
						if (!GameData.roleSaves[k].skills[m].isMaxLevel()) {
							return false;
						}
					}
				}
			}

			final int damage;
			// Type 14 passes only when the recorded maximum damage is strictly greater than the
			// value; equal fails.
			if ((damage = Task.getConditionValue(this.taskId, 14)) > 0) {
				if (DamageNumber.maxDamage <= damage) {
					return false;
				}
			}


			final int totalEffect;
			// Type 15 needs BattleScene.killCount to reach the value.
			if ((totalEffect = Task.getConditionValue(this.taskId, 15)) > 0) {
				if (BattleScene.killCount < totalEffect) {
					return false;
				}
			}

			// Type 16 needs the number of opened box ids to reach TreasureBox.boxCount. A null
			// list fails even when boxCount is 0.
			if (Task.hasCondition(this.taskId, 16)) {
				if (GameData.openedBoxIds == null) {
					return false;
				}
				if (GameData.openedBoxIds.length < TreasureBox.boxCount) {
					return false;
				}
			}

			// Type 17 attributes 0 to 6 select life, magic, physical attack, defense, speed, dodge
			// and critical for the first matching party member. Any other attribute leaves the
			// value at 0, which fails a positive minimum.
			if ((tmpArr = Task.getConditions(this.taskId, 17)) != null) {
				for (k = 0; k < tmpArr.length; k++) {
					final short heroId = (short) tmpArr[k][0];
					final short attr = (short) tmpArr[k][1];
					boolean found = false;
					int value = 0;
					m = 0;
					while (GameData.party != null && m < GameData.party.length) {
						// 种类为1的队员只认名为“长轩”的那一个
						if (GameData.party[m].id == heroId
								&& (GameData.party[m].name
										.equals("长轩") || GameData.party[m].id != 1)) {
							found = true;
							if (attr == 0) {
								value = GameData.party[m].calcLife(GameData.party[m]);
							} else if (attr == 1) {
								value = GameData.party[m].calcMagic(GameData.party[m]);
							} else if (attr == 2) {
								value = GameData.party[m]
										.calcPhysicalAttack(GameData.party[m]);
							} else if (attr == 3) {
								value = GameData.party[m].calcDefense(GameData.party[m]);
							} else if (attr == 4) {
								value = GameData.party[m].calcSpeed(GameData.party[m]);
							} else if (attr == 5) {
								value = GameData.party[m].calcDodge(GameData.party[m]);
							} else if (attr == 6) {
								value = GameData.party[m].calcCritical(GameData.party[m]);
							}
							break;
						}
						m++;
					}
					if (!found) {
						return false;
					}
					if (value < tmpArr[k][2]) {
						return false;
					}
				}
			}


			final int battle;
			// Type 18 needs BattleScene.battlesWon to reach the value.
			if ((battle = Task.getConditionValue(this.taskId, 18)) > 0) {
				if (BattleScene.battlesWon < battle) {
					return false;
				}
			}

			if (Task.hasCondition(this.taskId, 19)) {
				// Needs at least 12 entries in ownedPearls.
				if (GameData.ownedPearls == null || GameData.ownedPearls.length < 12) {
					return false;
				}
			}

			final int minEventLevel;
			// Every entry in ownedPearls must reach the level given; an empty or null list passes.
			if ((minEventLevel = Task.getConditionValue(this.taskId, 20)) > 0) {
				if (Task.hasCondition(this.taskId, 20)) {
					for (int i = 0; GameData.ownedPearls != null
							&& i < GameData.ownedPearls.length; i++) {
						if (GameData.ownedPearls[i].level < minEventLevel) {
							return false;
						}
					}
				}
			}
			// Reached only when every condition present on the task has passed.
			return true;
		}
		return false;
	}

	/**
	 * Applies and describes every reward of the task in one dialog. Silver, items, equipment,
	 * skills, experience and reputation change game state here. Types 8 and 13 to 15 are only
	 * listed; sumBonus totals them across rewarded tasks of types 3 to 5. Returns without doing
	 * anything when the task has no reward entry. Each call applies the rewards again.
	 */
	private void showReward() {
		if (!this.hasExtraRewards()) {
			return;
		}
		final StringBuffer buff = new StringBuffer();

		// The heading verb follows the task type from taskData column 0. <0xebf17f>...</> is the
		// color markup used throughout this dialog text.
		if (this.type == 3) {
			buff.append("获得威名“<0xebf17f>").append(this.getName()).append("</>”");
		} else if (this.type == 4) {
			buff.append("完成修行“<0xebf17f>").append(this.getName()).append("</>”");
		} else if (this.type == 5) {
			buff.append("发现成就“<0xebf17f>").append(this.getName()).append("</>”");
		} else {
			buff.append("完成任务“<0xebf17f>").append(this.getName()).append("</>”");
		}
		buff.append("，奖励：|");

		int tmpGold;
		// Extra-reward type 2 goes through addMoney, while type 7 below is added straight to
		// GameData.reputation.
		if ((tmpGold = Task.getExtraValue(this.taskId, 2)) > 0) {
			GameData.addMoney(tmpGold);
			buff.append("银两<0xebf17f>").append(tmpGold).append("</>，");
		}
		short[][] tmpPairs;
		// Type 3 pairs are {itemId, count}. An unknown item id is skipped entirely: it is neither
		// added nor listed.
		if ((tmpPairs = Task.getExtraPairs(this.taskId, 3)) != null) {
			for (byte i = 0; i < tmpPairs.length; i++) {
				short index;
				if ((index = ItemTable.indexOf(tmpPairs[i][0])) >= 0) {
					buff.append("<0xebf17f>").append(ItemTable.names[index])
							.append(tmpPairs[i][1]).append("个</>，");
					ItemTable.add(tmpPairs[i][0], tmpPairs[i][1]);
				}
			}
		}

		// Type 4 pairs are {equipId, count}. addEquip runs once per piece, so a count of 2 adds
		// two separate pieces.
		if ((tmpPairs = Task.getExtraPairs(this.taskId, 4)) != null) {
			for (byte i = 0; i < tmpPairs.length; i++) {
				short index;
				if ((index = Equipment.indexOf(tmpPairs[i][0])) >= 0) {
					buff.append("<0xebf17f>").append(Equipment.names[index])
							.append(tmpPairs[i][1]).append("件</>，");


					for (byte j = 0; j < tmpPairs[i][1]; j++) {
						if (tmpPairs[i].length >= 3) {
							GameData.addEquip(tmpPairs[i][0], tmpPairs[i][2]);
						} else {
							GameData.addEquip(tmpPairs[i][0], -1);
						}
					}
				}
			}
		}

		short[] tmpInfo;


		// Type 5 pairs are {unit id, skill id}.
		if ((tmpPairs = Task.getExtraPairs(this.taskId, 5)) != null) {
			for (byte i = 0; i < tmpPairs.length; i++) {
				final short unitId = tmpPairs[i][0];
				final BattleUnit member;
				if ((member = GameData.findPartyMember(unitId)) != null) {
					final byte learnedSkillId = (byte) tmpPairs[i][1];

					GameData.setSkillLevel(member, learnedSkillId, 0);
					buff.append("<0xebf17f>").append(member.name)
							.append("</>学到技能<0xebf17f>").append(Skill.getName(learnedSkillId))
							.append("</>，");
				}
			}
		}

		// Type 1 values are {exp, roleId...}. With role ids, each role that findRoleState finds
		// gets the experience. With only the amount, every party member whose stats are ready gets
		// it.
		if ((tmpInfo = Task.getExtraValues(this.taskId, 1)) != null
				&& tmpInfo[0] > 0) {
			if (tmpInfo.length > 1) {
				for (byte i = 1; i < tmpInfo.length; i++) {
					Hero role;
					if ((role = GameData.findRoleState(tmpInfo[i])) != null) {
						role.attributes[1] += tmpInfo[0];
						final short oldLevel = (short) role.attributes[0];
						// attributes[0] is the level, [1] the current experience and [2] the
						// experience needed for the next level. Example: level 3, exp 80 of 100,
						// +150 gives 230, so level 4 with 130 left and [2] = getRequiredExp(4); it
						// repeats while 130 still reaches that. getRequiredExp must return a
						// positive value or this loop never ends.
						while (role.attributes[1] >= role.attributes[2]) {
							role.attributes[0]++;
							role.attributes[1] -= role.attributes[2];
							role.attributes[2] = BattleScene
									.getRequiredExp(role.attributes[0]);
						}
						short roleIndex;
						String roleName = "";
						if ((roleIndex = GameData.findRoleIndex(role.heroId)) >= 0) {
							roleName = GameData.roleNames[roleIndex];
						}
						buff.append("<0xebf17f>").append(roleName)
								.append("</>+经验<0xebf17f>").append(tmpInfo[0])
								.append("</>|");
						// buildLevelUpText adds per-level stat growth to role.attributes, so it
						// has to run before the role is handed to applyRoleStates below.
						buff
								.append(Task
										.buildLevelUpText(
												role,
												roleName,
												(byte) (role.attributes[0] - oldLevel)));
						GameData.applyRoleStates(new Hero[] { role });
					}
				}
			} else {
				for (byte i = 0; GameData.party != null
						&& i < GameData.party.length; i++) {
					BattleUnit member;
					if ((member = GameData.party[i]) != null
							&& member.statsReady) {
						member.attributes[1] += tmpInfo[0];
						final short oldLevel = (short) member.attributes[0];
						// Same carry-over loop as for saved roles, here on the live party unit.
						while (member.attributes[1] >= member.attributes[2]) {
							member.attributes[0]++;
							member.attributes[1] -= member.attributes[2];
							member.attributes[2] = BattleScene
									.getRequiredExp(member.attributes[0]);
						}
						buff.append("<0xebf17f>").append(member.name)
								.append("</>+经验<0xebf17f>").append(tmpInfo[0])
								.append("</>|");
						// No bar is passed, so applyStatGain returns its text instead of writing
						// lines, and that text is appended to the dialog.
						buff
								.append(Task
										.applyStatGain(
												member,
												(byte) (member.attributes[0] - oldLevel),
												null, 1));
					}
				}
				// Runs once, after every party member has been updated.
				GameData.syncParty(GameData.party);
			}
		}

		if ((tmpGold = Task.getExtraValue(this.taskId, 7)) > 0) {
			GameData.reputation += tmpGold;
			buff.append("声望<0xebf17f>+").append(tmpGold).append("</>，");
		}
		// Type 8 is {statIndex, amount}. The stat is only named in the text, never applied here.
		if ((tmpInfo = Task.getExtraValues(this.taskId, 8)) != null && tmpInfo.length >= 2
				&& tmpInfo[1] > 0) {
			buff.append(BattleUnit.statNames[tmpInfo[0]]).append("<0xebf17f>")
					.append(tmpInfo[1]).append("</>，");
		}

		if ((tmpGold = Task.getExtraValue(this.taskId, 13)) > 0) {
			buff.append("战斗胜利获得经验<0xebf17f>+").append(tmpGold).append("%</>，");
		}
		if ((tmpGold = Task.getExtraValue(this.taskId, 14)) > 0) {
			buff.append("战斗胜利回复生命法力<0xebf17f>").append(tmpGold).append("</>，");
		}
		if ((tmpGold = Task.getExtraValue(this.taskId, 15)) > 0) {
			buff.append("战斗胜利获得银两<0xebf17f>+").append(tmpGold).append("%</>");
		}

		// Turns a trailing full-width comma into |. Example: a message ending "...</>，" ends
		// "...</>|".
		if (buff.length() > 0
				&& buff.toString().charAt(buff.toString().length() - 1) == '，') {
			buff.deleteCharAt(buff.toString().length() - 1);
			buff.append("|");
		}
		GameCanvas.instance.showDialog(buff.toString(),
				(byte) 0, 1);
	}

	/**
	 * True when the task row has any reward entry of any type. An unknown task gives false.
	 */
	public final boolean hasExtraRewards() {
		short j;
		if ((j = indexOf(this.taskId)) >= 0 && Task.extraRewards != null
				&& Task.extraRewards[j] != null) {
			return true;
		}
		return false;
	}


	/**
	 * 判断该id任务是否能接
	 * 
	 * @param taskId
	 * @return
	 */
	public static boolean canAccept(int taskId) {
		// Here the acceptConditions table holds the conditions: 1 items held, 2 equipment worn, 3
		// units that must exist, 4 tasks that must be ready, 5 hero levels, 6 unlocked ids.
		Task.loadData();
		// An unknown id returns false. Checks run in the listed order and stop at the first
		// failure; a task with no accept entries passes.
		short index;
		if ((index = indexOf(taskId)) >= 0) {
			short[][] conditionPairs;
			byte i;
			if ((conditionPairs = Task.getAcceptPairs(taskId, 1)) != null) {
				for (i = 0; i < conditionPairs.length; i++) {
					if (ItemTable
							.countOf(conditionPairs[i][0]) < conditionPairs[i][1]) {
						return false;
					}
				}
			}



			if ((conditionPairs = Task.getAcceptPairs(taskId, 2)) != null) {
				for (i = 0; i < conditionPairs.length; i++) {
					if (GameData.countInEquipBag(conditionPairs[i][0]) < conditionPairs[i][1]) {
						return false;
					}
				}
			}
			short[] conditionIds;
			if ((conditionIds = Task.getAcceptIds(taskId, 3)) != null) {
				for (i = 0; i < conditionIds.length; i++) {
					if (GameData.findPartyMember(conditionIds[i]) == null) {
						return false;
					}
				}
			}
			// Each prerequisite goes through isReady, which can run that task's meetsRequirements
			// when it is in the player's list.
			if ((conditionIds = Task.getAcceptIds(taskId, 4)) != null) {
				for (i = 0; i < conditionIds.length; i++) {
					if (!Task.isReady(conditionIds[i])) {
						return false;
					}
				}
			}
			if ((conditionPairs = Task.getAcceptPairs(taskId, 5)) != null) {
				for (i = 0; i < conditionPairs.length; i++) {
					final short heroId = conditionPairs[i][0];

					boolean hasMember = false;
					short level = 0;
					for (byte k = 0; GameData.roleSaves != null
							&& k < GameData.roleSaves.length; k++) {
						if (GameData.roleSaves[k].heroId == heroId) {
							hasMember = true;
							level = (short) GameData.roleSaves[k].attributes[0];
							break;

						}
					}
					if (!hasMember) {
						return false;

					}
					if (level < conditionPairs[i][1]) {
						return false;
					}
				}
			}
			if ((conditionIds = Task.getAcceptIds(taskId, 6)) != null) {
				for (i = 0; i < conditionIds.length; i++) {
					if (!TextUtil.contains(GameData.unlockedBits,
							conditionIds[i])) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}



	/**
	 * 将任务添加到玩家的任务列表中
	 * 
	 * @param taskId
	 */
	public static void accept(int taskId) {
		short j;
		// Does nothing when the id is unknown or already in the player's list, so accepting twice
		// keeps a single entry. The constructor starts at status 0, and it is set to 1 right away.
		if ((j = indexOf(taskId)) >= 0
				&& findTaskIndex(GameData.tasks, (short) taskId) < 0) {
			Task task;
			(task = new Task(taskId)).status = 1;
			if (task.type == 1) {
				// 类型1的任务放在列表最前面
				final Task[] tasks = GameData.tasks;
				final Task v = task;
				final Task[] array = tasks;
				Task[] pushArr;
				if (tasks == null) {
					pushArr = new Task[1];
					pushArr[0] = v;
				} else {
					// Copying to offset 1 shifts the existing tasks right. Example: {A,B} becomes
					// {T,A,B}.
					pushArr = new Task[array.length + 1];
					System.arraycopy(array, 0, pushArr, 1, array.length);
					pushArr[0] = v;
				}
				GameData.tasks = pushArr;
			} else {
				GameData.tasks = appendTask(GameData.tasks, task);
			}
			// The scene is refreshed only when a task was actually added.
			GameCanvas.instance.scene.refresh(taskId);
		}
	}

	/**
	 * 在完成任务后调用
	 * 
	 * @param taskId
	 */
	public static void finish(int taskId) {
		short j;
		
		// Sets status 2 only on a task already in the list. No reward is paid and rewardedIds is
		// not touched; submit and abandon do both.
		if ((j = indexOf(taskId)) >= 0) {
			short index;
			if ((index = findTaskIndex(GameData.tasks, (short) taskId)) >= 0) {
				GameData.tasks[index].status = 2;
				GameCanvas.instance.scene.refresh(taskId);
			}
		}
	}

	/**
	 * 发放奖励并从玩家任务列表中删除指定任务
	 * 
	 * @param taskId
	 */
	public static void abandon(int taskId) {
		short j;
		final short diff = 1;
		short index;
		short l;
		// Rewards are paid through showReward before the entry is removed, and the position is
		// looked up again after that call.
		if ((j = indexOf(taskId)) >= 0
				&& (l = findTaskIndex(GameData.tasks, (short) taskId)) >= 0) {
			GameData.tasks[l].showReward();
			if ((index = findTaskIndex(GameData.tasks, (short) taskId)) >= 0) {
				final Task[] source = GameData.tasks;
				Task[] removed = null;
				// Later entries shift left by one in the old array, then all but the last slot are
				// copied. Example: {A,B,C} with B removed gives {A,C}. A list of exactly one task
				// becomes null.
				if (source != null && source.length != diff) {
					for (short m = index; m < source.length - diff; m++) {
						source[m] = source[m + diff];
					}
					removed = new Task[source.length - diff];
					System.arraycopy(source, 0, removed, 0, removed.length);
				}
				GameData.tasks = removed;
			}
			// A task enters rewardedIds once, whether it was submitted or abandoned; isReady and
			// sumBonus read this list.
			if (!TextUtil.contains(rewardedIds, taskId)) {
				rewardedIds = TextUtil.append(rewardedIds, taskId);
			}
			short target;
			// When taskData column 1 is positive, it names a scene unit whose task marker is
			// cleared once the task leaves the list.
			if (taskData != null && taskData[j] != null
					&& taskData[j].length >= 2
					&& (target = taskData[j][1]) > 0) {
				BattleUnit bossObj;
				if ((bossObj = GameCanvas.instance.scene
						.findUnit(target)) != null) {
					bossObj.taskMarker = null;
				}
			}
		}
	}



	public static void submit(int taskId) {
		short j;
		short index;
		// Marks the listed task done, pays its rewards and records the id, but leaves the task in
		// GameData.tasks; only abandon removes entries. Unknown or unlisted ids do nothing.
		if ((j = indexOf(taskId)) >= 0
				&& (index = findTaskIndex(GameData.tasks, (short) taskId)) >= 0) {
			GameData.tasks[index].status = 2;
			GameData.tasks[index].showReward();
			if (!TextUtil.contains(rewardedIds, taskId)) {
				rewardedIds = TextUtil.append(rewardedIds, taskId);
			}
		}
	}

	/**
	 * 获取索引
	 * 
	 * @param tmpArr
	 * @param taskId
	 * @return
	 */
	public static short findTaskIndex(Task[] tmpArr, int taskId) {
		// Returns the first position whose taskId matches, or -1. The array may be null, but its
		// elements are dereferenced and must be non-null.
		for (short i = 0; tmpArr != null && i < tmpArr.length; i++) {
			if (tmpArr[i].taskId == taskId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 在task数组末尾添加一个任务
	 * 
	 * @param orig
	 * @param task
	 * @return
	 */
	public static Task[] appendTask(Task[] orig, Task task) {
		// Returns a new array one element longer with task in the last slot, leaving orig
		// unchanged. A null orig gives a one-element array.
		if (orig == null) {
			return new Task[] { task };
		}
		final Task[] result = new Task[orig.length + 1];
		System.arraycopy(orig, 0, result, 0, orig.length);
		result[result.length - 1] = task;
		return result;
	}
	


	


	/**
	 * 判断给定的任务、修行、成就是否已完成或已满足完成条件
	 */
	public static boolean isReady(int taskId) {
		short j;
		if ((j = indexOf(taskId)) >= 0) {
			// Tasks already rewarded (in rewardedIds) count as ready, except when taskData column 2
			// is 1; then the task must be in the player's list and currently meet its
			// requirements.
			if (((Task.taskData[j].length < 3 || Task.taskData[j][2] != 1) && TextUtil.contains(rewardedIds, taskId))) {
				return true;

			}
			short index;
			// Otherwise the task must be in the player's list and pass meetsRequirements now. A
			// listed task in status 2 passes at once.
			if ((index = findTaskIndex(GameData.tasks, (short) taskId)) >= 0 && GameData.tasks[index].meetsRequirements()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 保存任务状态
	 * @param ds
	 */
	public static void save(DataOutputStream ds) {

		try {


			int count = GameData.tasks != null ? GameData.tasks.length : 0;
			// Layout: byte task count; per task a short id, byte status, byte row count, then per
			// row a byte length and that many shorts; finally a short count and the rewardedIds.
			// restore reads the byte counts as signed, so only 0..127 come back.
			ds.writeByte(count);
			if (count > 0) {
				for (short i = 0; i < count; i++) {
					if (GameData.tasks[i] != null) {
						ds.writeShort(GameData.tasks[i].taskId);
						ds.writeByte(GameData.tasks[i].status);
						// Progress rows as addProgress builds them are {unitId, count}. Example:
						// one row {41,3} writes byte 1, byte 2, short 41, short 3.
						byte k = (byte) (GameData.tasks[i].progress != null ? GameData.tasks[i].progress.length : 0);
						ds.writeByte(k);
						if (k > 0) {
							for (byte j = 0; j < k; j++) {
								byte rowLength = (byte) (GameData.tasks[i].progress[j] != null ? GameData.tasks[i].progress[j].length : 0);
								ds.writeByte(rowLength);
								if (rowLength > 0) {
									for (byte j0 = 0; j0 < rowLength; j0++) {
										ds.writeShort(GameData.tasks[i].progress[j][j0]);
									}
								}

							}
						}
					}
				}

			}

		
			count = Task.rewardedIds != null ? Task.rewardedIds.length : 0;
			ds.writeShort(count);
			if (count > 0) {
				for (short k = 0; k < count; k++) {
					ds.writeShort(Task.rewardedIds[k]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取任务状态
	 * @param ds
	 */
	public static void restore(DataInputStream ds) {
		try {
			byte count = ds.readByte();
			if (count > 0) {
						
				// A zero count leaves GameData.tasks as it was before restore; a zero rewardedIds
				// count below does the same for rewardedIds.
				GameData.tasks = new Task[count];
				for (short i = 0; i < count; i++) {
					final short taskId = ds.readShort();
					// The constructor looks up the type, loading the table if needed, and starts
					// at status 0; the saved status read next replaces it.
					GameData.tasks[i] = new Task(taskId);
					GameData.tasks[i].status = ds.readByte();

					byte k = ds.readByte();
					if (k > 0) {
						GameData.tasks[i].progress = new short[k][];
						for (byte j = 0; j < k; j++) {
							byte rowLength = ds.readByte();
							// A row length of 0 gives an empty array, not null.
							GameData.tasks[i].progress[j] = new short[rowLength];
							if (rowLength > 0) {
								for (byte j0 = 0; j0 < rowLength; j0++) {
									GameData.tasks[i].progress[j][j0] = ds.readShort();									
								}
							}

						}

					}

				}
			}
			// Each Task constructed above goes through indexOf, which loads the table (and runs
			// reset) before rewardedIds is assigned here. If no task was restored, nothing has
			// loaded the table yet, and a later loadData while taskIds is null clears these ids
			// again through reset.
			final short rewardedCount = ds.readShort();
			if (rewardedCount > 0) {
				rewardedIds = new short[rewardedCount];
				for (short k = 0; k < rewardedCount; k++) {
					rewardedIds[k] = ds.readShort();
				}
			}
		} catch (Exception e) {
			// Tasks and rows read before the failure stay in GameData.tasks.
			e.printStackTrace();
		}
	}

	


	/**
	 * 增加进度
	 * 
	 * @param unitId
	 */
	public static void addProgress(short unitId) {
		short j;
		short index;
		int[][] tmpArr;
		byte k;
		final short diff = 1;
		j = 0;
		// For every task in status 1 whose type 1 conditions name this unit, the matching progress
		// count goes up by one, capped at the target. Example: target {41,3} with progress {41,2}
		// becomes 3, and further calls keep it at 3. Only the first matching condition of each
		// task is used.
		while (GameData.tasks != null && j < GameData.tasks.length) {
			if (GameData.tasks[j].status == diff
					&& (tmpArr = Task.getConditions(GameData.tasks[j].taskId,
							1)) != null) {
				k = 0;
				while (k < tmpArr.length) {
					if ((short) tmpArr[k][0] == unitId) {
						if ((index = getItemIndexOf(GameData.tasks[j].progress,
								(byte) 0, unitId)) >= 0) {
							if (GameData.tasks[j].progress[index][1] < tmpArr[k][1]) {
								GameData.tasks[j].progress[index][1]++;
							}
						} else {
							// The first kill creates the row {unitId, 1}.
							GameData.tasks[j].progress = TextUtil.append(
									GameData.tasks[j].progress, new short[] {
											unitId, diff });
						}
						break;
					}
					k++;
				}
			}
			j++;
		}
	}
	/**
	 * 获取物品索引
	 * 
	 * @param data
	 * @param type
	 * @param itemId
	 * @return
	 */
	private static short getItemIndexOf(short[][] data, byte type, short itemId) {
		short j;
		if (data == null) {
			return -1;
		}
		// Returns the first row whose value at position type equals itemId, skipping rows that are
		// null or too short. A null table or no match gives -1.
		for (j = 0; j < data.length; j++) {
			if (data[j] != null && type < data[j].length
					&& data[j][type] == itemId) {
				return j;
			}
		}
		return -1;
	}


	private static String buildLevelUpText(Hero role, String name, byte gained) {
		byte i;
		final StringBuffer buff = new StringBuffer();
		// Builds level-up text for a saved role and, along the way, adds the stat growth into
		// role.attributes. When gained is 0 or less, nothing changes and the result is an empty
		// string.
		if (gained > 0) {
			buff.append("<0x9cfcff-0x01058d>").append(name).append(
					"</><0xffffff-0x000000>升到").append(role.attributes[0])
					.append("级</>|");

			if (role.bonusAttributes != null) {
				for (i = 0; i < role.bonusAttributes.length; i++) {
					if (role.bonusAttributes[i] > 0) {
						// Growth per level times levels gained. Example: 2 levels with bonusAttributes[0] =
						// 5 adds 10 to attributes[13]. Stat i goes to the same slot as in
						// applyStatGain: 0→13, 1→14, 2→11, 3→12, 4→15, 5→16, 6→32.
						final int gain = gained * role.bonusAttributes[i];
						if (i == 0) {
							role.attributes[13] += gain;
						} else if (i == 1) {
							role.attributes[14] += gain;
						} else if (i == 2) {
							role.attributes[11] += gain;
						} else if (i == 3) {
							role.attributes[12] += gain;
						} else if (i == 4) {
							role.attributes[15] += gain;
						} else if (i == 5) {
							role.attributes[16] += gain;
						} else if (i == 6) {
							role.attributes[32] += gain;
						}
						buff.append(BattleUnit.statNames[i])
								.append("<0xfe0000>+").append(gain).append(
										"</>，");
					}
				}
			}
			if (buff.length() > 0
					&& buff.toString().charAt(buff.toString().length() - 1) == '，') {
				buff.deleteCharAt(buff.toString().length() - 1);
				buff.append("|");
			}
		}
		return buff.toString();
	}


	public static String applyStatGain(BattleUnit unit, byte gained,
			ScrollBar bar, int topic) {
		// Applies the same growth as buildLevelUpText to a live unit. With topic 0 and a bar,
		// lines go straight into the bar and the returned text stays empty; otherwise the text is
		// returned. Returns null while the unit's stats are not ready.
		if (!unit.statsReady) {
			return null;
		}
		final StringBuffer buff = new StringBuffer();
		if (gained > 0) {
			if (topic == 0 && bar != null) {
				bar.addLine("<0xffffff-0x000000>升到" + unit.attributes[0]
						+ "级</>", null, 3618615);
			} else {
				buff.append("<0x9cfcff-0x01058d>").append(unit.name).append(
						"</><0xffffff-0x000000>升到").append(unit.attributes[0])
						.append("级</>|");
			}
			if (unit.bonusAttributes != null) {
				for (byte i = 0; i < unit.bonusAttributes.length; i++) {
					if (unit.bonusAttributes[i] > 0) {
						final int gain = gained * unit.bonusAttributes[i];
						if (i == 0) {
							unit.calcLife(unit);
							unit.attributes[13] += gain;
							unit.calcLife(unit);
						} else if (i == 1) {
							unit.calcMagic(unit);
							unit.attributes[14] += gain;
							unit.calcMagic(unit);
						} else if (i == 2) {
							unit.calcPhysicalAttack(unit);
							unit.attributes[11] += gain;
							unit.calcPhysicalAttack(unit);
						} else if (i == 3) {
							unit.calcDefense(unit);
							unit.attributes[12] += gain;
							unit.calcDefense(unit);
						} else if (i == 4) {
							unit.calcSpeed(unit);
							unit.attributes[15] += gain;
							unit.calcSpeed(unit);
						} else if (i == 5) {
							unit.calcDodge(unit);
							unit.attributes[16] += gain;
							unit.calcDodge(unit);
						} else if (i == 6) {
							unit.calcCritical(unit);
							unit.attributes[32] += gain;
							unit.calcCritical(unit);
						}
						if (topic == 0 && bar != null) {
							bar.addLine("<0xffffff-0x000000>"
									+ BattleUnit.statNames[i] + "</>"
									+ "<0xfff601-0xee4905>+" + gain + "</>",
									null, 3618615);
						} else {
							buff.append("<0xffffff-0x000000>").append(
									BattleUnit.statNames[i]).append("</>")
									.append("<0xfff601-0xee4905>+").append(gain)
									.append("</>，");
						}
					}
				}
				if (buff.length() > 0
						&& buff.toString().charAt(buff.toString().length() - 1) == '，') {
					buff.deleteCharAt(buff.toString().length() - 1);
					buff.append("|");
				}
			}
			// Runs only when at least one level was gained, after all growth has been added.
			unit.attributes[3] = unit.calcLife(unit);
			unit.attributes[5] = unit.calcMagic(unit);
		}
		return buff.toString();
	}

	/**
	 * Same growth and slots as applyStatGain, but without the calc calls around each change and
	 * without a heading. The text is plain "stat+gain" pieces joined by full-width commas, with no
	 * trailing |.
	 */
	public static String applyStatGainQuiet(BattleUnit unit, byte gained) {
		if (!unit.statsReady) {
			return null;
		}
		final StringBuffer buff = new StringBuffer();
		if (gained > 0) {

			if (unit.bonusAttributes != null) {
				for (byte i = 0; i < unit.bonusAttributes.length; i++) {
					if (unit.bonusAttributes[i] > 0) {
						final int gain = gained * unit.bonusAttributes[i];
						if (i == 0) {
							unit.attributes[13] += gain;
						} else if (i == 1) {
							unit.attributes[14] += gain;
						} else if (i == 2) {
							unit.attributes[11] += gain;
						} else if (i == 3) {
							unit.attributes[12] += gain;
						} else if (i == 4) {
							unit.attributes[15] += gain;
						} else if (i == 5) {
							unit.attributes[16] += gain;
						} else if (i == 6) {
							unit.attributes[32] += gain;
						}

						buff.append(BattleUnit.statNames[i]).append("+").append(
								gain).append("，");
					}
				}
				if (buff.length() > 0
						&& buff.toString().charAt(buff.toString().length() - 1) == '，') {
					buff.deleteCharAt(buff.toString().length() - 1);

				}
			}
			unit.attributes[3] = unit.calcLife(unit);
			unit.attributes[5] = unit.calcMagic(unit);
		}
		return buff.toString();
	}

	public static void drawCard(ScrollBar bar, String title, int value, int nextValue, Image digitImage, int digitWidth, int digitHeight) {
		// Adds one bar line: the title, then value drawn from digit images. When nextValue is
		// nonzero, the frame image is added with a quarter of its width as argument, followed by
		// nextValue. A null bar or digitImage does nothing.
		if (bar == null || digitImage == null) {
			return;

		}
		if (Task.frameImage == null) {
			Task.frameImage = ImageLoader.load("/sys/ui14.png", 0);
		}
		bar.addLine(title, 16777215, 0);
		bar.setAnchor(2);
		Task.addNumber(bar, digitImage, digitWidth, digitHeight, value, 35);
		// A nextValue of 0 draws only the first image; else the frame image goes between the two.
		if (nextValue != 0) {
			if (Task.frameImage != null) {
				 bar.addImage(Task.frameImage, Task.frameImage
						.getWidth() / 4, Task.frameImage.getHeight(), 3);
			}
			bar.setAnchor(8);
			Task.addNumber(bar, digitImage, digitWidth, digitHeight, nextValue, 35);
		}
		bar.endLine((byte) 0);
	}

	/**
	 * 绘制图片
	 */
	private static void addNumber(ScrollBar target, Image digitImage, int digitWidth,
			int digitHeight, int value, int cellAnchor) {
		if (target == null || digitImage == null) {
			return;
		}
		// With GameConfig.cutImg positive, the number is split into separate digit images and
		// stored as one IMAGES entry. Otherwise addCells draws cells from the digit strip using
		// key indices.
		if (GameConfig.cutImg > 0) {
			final Image[] tmpMat;
			if ((tmpMat = UiRenderer.splitNumberImages(value, digitImage, digitWidth,
					digitHeight)) != null) {
				// entries, entryParams and entryTypes are parallel. When entries is created here,
				// the other two are cleared so that their indices line up.
				if (target.entries == null) {
					target.entries = new Vector();
					target.entryParams = null;
					target.entryTypes = null;
				}
				target.entries.addElement(tmpMat);
				target.entryParams = TextUtil.append(target.entryParams, new int[] { 35 });
				target.entryTypes = TextUtil.append(target.entryTypes, ScrollBar.IMAGES);
			}
		} else {
			target.addCells(digitImage, digitWidth, digitHeight, UiRenderer
					.numberToKeyIndices(value), 35);
		}

	}

	
	/**
	 * Drops all table data, rewardedIds and the cached frame image. The next indexOf or loadData
	 * reloads the table, but rewardedIds stays empty until restore runs or new rewards are
	 * recorded.
	 */
	public static void reset() {
		rewardedIds = null;
		Task.taskIds = null;
		Task.descriptions = null;
		Task.names = null;
		Task.taskData = null;
		Task.extraRewards = null;
		Task.acceptConditions = null;
		Task.conditions = null;
		Task.images = null;
		Task.frameImage = null;
	}



	/**
	 * Lists the description, the current completion state from meetsRequirements and, when rewards
	 * exist, each reward kind in a fixed order. No reward is paid. A null bar does nothing.
	 */
	public final void showDetails(ScrollBar bar) {
		if (bar == null) {
			return;

		}
		bar.addLine("<0xffe25c-0xee7217>说明：</>", "|",
				16776959);
		short index;
		bar.addLine("<0xffffff-0x000000>"
				+ ((index = indexOf(this.taskId)) >= 0 ? Task.descriptions[index]
						: "") + "</>", "|", 16776959);
		bar.addLine("<0xffe25c-0xee7217>"
				+ ((this.meetsRequirements()) ? "状态：已完成" : "状态：未完成") + "</>",
				null, 16776959);

		if (this.hasExtraRewards()) {
			bar.addLine("<0xffe25c-0xee7217>奖励：</>", null,
					16776959);
			byte i;
			short[][] tmpPairs;
			if ((tmpPairs = Task.getExtraPairs(this.taskId, 4)) != null) {
				for (i = 0; i < tmpPairs.length; i++) {
					if ((index = Equipment.indexOf(tmpPairs[i][0])) >= 0) {
						final String msg = Equipment.names[index] + " x "
								+ tmpPairs[i][1];
						if (msg != null) {
							// Same parallel-array setup as in addNumber, so the text entry and its
							// parameters share one index.
							if (bar.entries == null) {
								bar.entries = new Vector();
								bar.entryParams = null;
								bar.entryTypes = null;
							}
							bar.entries.addElement(msg);
							bar.entryParams = TextUtil.append(bar.entryParams, new int[] { 16776959 });
							bar.entryTypes = TextUtil.append(bar.entryTypes, ScrollBar.TEXT);
						}
						bar.endLine((byte) 0);
					}
				}

			}
			if ((tmpPairs = Task.getExtraPairs(this.taskId, 3)) != null) {
				for (i = 0; i < tmpPairs.length; i++) {
					if ((index = ItemTable.indexOf(tmpPairs[i][0])) >= 0) {
						bar.addLine(ItemTable.names[index] + " x "
								+ tmpPairs[i][1], 0xffffff, 0x0);
						bar.endLine((byte) 0);
					}
				}

			}
			short[] tmpInfo;
			if ((tmpInfo = Task.getExtraValues(this.taskId, 1)) != null
					&& tmpInfo[0] > 0) {
				bar.addLine("<0xffffff-0x000000>经验：" + tmpInfo[0] + "</>", null,
						16776959);
			}
			int tmpMoney;
			if ((tmpMoney = Task.getExtraValue(this.taskId, 2)) > 0) {
				bar.addLine("<0xffffff-0x000000>银两：" + tmpMoney + "</>", null,
						16776959);
			}
			if ((tmpPairs = Task.getExtraPairs(this.taskId, 5)) != null) {
				for (i = 0; i < tmpPairs.length; i++) {
					final short id = tmpPairs[i][0];
					short roleIndex;
					if ((roleIndex = GameData.findRoleIndex(id)) >= 0) {
						final byte learnedSkillId = (byte) tmpPairs[i][1];
						bar.addLine("<0xffffff-0x000000>"
								+ GameData.roleNames[roleIndex]
								+ "学到技能："
								+ Skill.getName(learnedSkillId) + "</>", null,
								16776959);
					}
				}
			}

			if ((tmpMoney = Task.getExtraValue(this.taskId, 7)) > 0) {
				bar.addLine("<0xffffff-0x000000>声望：" + tmpMoney + "</>", null,
						16776959);
			}
			if ((tmpInfo = Task.getExtraValues(this.taskId, 8)) != null
					&& tmpInfo.length >= 2 && tmpInfo[1] > 0) {
				bar.addLine("<0xffffff-0x000000>" + BattleUnit.statNames[tmpInfo[0]]
						+ "：" + tmpInfo[1] + "</>", null,
						16776959);
			}
			if ((tmpMoney = Task.getExtraValue(this.taskId, 13)) > 0) {
				bar.addLine("<0xffffff-0x000000>战斗胜利获得经验+" + tmpMoney + "%</>",
						null, 16776959);
			}
			if ((tmpMoney = Task.getExtraValue(this.taskId, 14)) > 0) {
				bar.addLine("<0xffffff-0x000000>战斗胜利回复生命法力+" + tmpMoney
						+ "</>", null, 16776959);
			}
			if ((tmpMoney = Task.getExtraValue(this.taskId, 15)) > 0) {
				bar.addLine("<0xffffff-0x000000>战斗胜利获得银两+" + tmpMoney + "%</>",
						null, 16776959);
			}
		}
	}

	/**
	 * 接取全部威名/修行/成就（类型不小于3）
	 */
	public static void acceptAvailable() {

		// Accepts every row of type 3 or higher. accept skips tasks already listed, so repeated
		// calls add nothing new. These tasks are appended at the end, not at the front.
		Task.loadData();
		for (short i = 0; taskIds != null && i < taskIds.length; i++) {
			if (taskData[i][0] >= 3) {
				Task.accept(taskIds[i]);
			}
		}
	}

	/**
	 * 获取指定类型的额外加成总和
	 */
	public static int sumBonus(int type) {
		// Totals a bonus over rewarded tasks of types 3, 4 and 5. A type above 6 sums reward
		// entries of that type; a type of 6 or below sums type 8 entries whose stat index equals
		// it. Example: two rewarded achievements with {2,5} and {2,3} give sumBonus(2) = 8.
		int bonus = 0;
		if (Task.rewardedIds != null) {
			short tmpIndex;
			byte[] types = { 3, 4, 5 };
			for (int i = 0; i < Task.rewardedIds.length; i++) {
				if ((tmpIndex = Task.indexOf(Task.rewardedIds[i])) >= 0
						&& taskData != null && taskData[tmpIndex] != null
						&& TextUtil.contains(types, (byte) taskData[tmpIndex][0])) {
					if (type > 6) {
						bonus += getExtraValue(Task.rewardedIds[i], type);
					} else {
						short[] info;
						if ((info = getExtraValues(Task.rewardedIds[i],
								8)) != null
								&& info[0] == type && info.length >= 2
								&& info[1] > 0) {
							bonus += info[1];
						}
					}
				}
			}
		}
		return bonus;
	}

	/**
	 * Returns the table name, or "" when the id is not in the table.
	 */
	public final String getName() {
		short tmpIndex;
		if ((tmpIndex = Task.indexOf(this.taskId)) >= 0) {
			return Task.names[tmpIndex];
		}
		return "";
	}

	/**
	 * Gives the same result as appendTask: a new array with task last, or a one-element array when
	 * orig is null.
	 */
	public static Task[] addTask(Task[] orig, Task task) {
		if (orig == null) {
			return new Task[] { task };
		}
		final Task[] result = new Task[orig.length + 1];
		System.arraycopy(orig, 0, result, 0, orig.length);
		result[result.length - 1] = task;
		return result;
	}

	
}
