/*
 * Keeps a growable array of list entries laid out as a grid of cells inside a rectangle, moves a
 * selection through it with arrow keys, and paints the visible rows with an optional scroll bar.
 * setCellSize must run before setBounds, because setBounds divides by the cell size plus gaps to
 * find the column and row counts and then rewrites cellWidth and verticalGap to fill the area.
 * Each paint recomputes scrollRow so the selected row stays on screen, then hands every visible
 * entry to drawItem, which picks one drawing style from the mode flags set by the add methods.
 * When the selected entry's text is wider than its cell, drawItem clips it and calls updateScroll,
 * which moves textOffset one pixel per frame after a pause; handleKey resets that state whenever
 * the selection key handling runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
	/**
	 * Outer rectangle set by setBounds; cells start paddingLeft and paddingTop inside it and the
	 * scroll bar sits at its right edge.
	 */
	private short areaX;
	private short areaY;
	private short areaWidth;
	private short areaHeight;
	/**
	 * When 1, several styles append " x " and a count to the entry name; the default style uses "
	 * lv " instead while BattleMenu.focus is 21.
	 */
	byte displayMode;
	/**
	 * -1 means nothing is selected; every getSelected method then returns its fallback value
	 * instead of indexing items.
	 */
	short selectedIndex = -1;
	/**
	 * Null while the list is empty; each add method replaces it with a copy one slot longer, so
	 * entries keep the order they were added in.
	 */
	ListEntry[] items;
	/**
	 * Computed by setBounds and reset to 1 by clearItems; handleKey uses columns as the index step
	 * for UP and DOWN.
	 */
	private byte columns = 1;
	private byte visibleRows = 1;
	/**
	 * Index of the first grid row painted; paint moves it so the selected row lies within
	 * visibleRows rows from it.
	 */
	private short scrollRow;
	/**
	 * Static, so every list shares these two colours, which paint passes to
	 * UiRenderer.drawProgressBar for the scroll bar.
	 */
	static int scrollTrackColor = 3542542;
	static int scrollThumbColor = 16771948;
	/**
	 * Set by setCellSize, then cellWidth is replaced by setBounds with the width that makes the
	 * columns and gaps fill the area.
	 */
	private short cellWidth;
	private short cellHeight;
	/**
	 * When false the selected entry is drawn with selected=false, so it gets no frame and its text
	 * never scrolls.
	 */
	boolean highlightSelection = true;
	/**
	 * Overwritten by setBounds to spread the leftover height over the rows, so a second setBounds
	 * call starts from that recomputed gap.
	 */
	private short verticalGap = 2;
	private short horizontalGap = 8;
	private short paddingLeft = 6;
	private short paddingTop = 6;
	boolean singleLineText;
	/**
	 * When set, paint shifts the cells down so a list with fewer entries than visibleRows sits in
	 * the vertical middle.
	 */
	boolean centerContent;
	private boolean slotMode;
	private boolean itemMode;
	private boolean pearlMode;
	private boolean attackMode;
	private boolean comboMode;
	boolean battleMode;
	private Image frameImage;
	private Image slotFrameImage;
	/**
	 * Horizontal shift, zero or negative, applied to the selected entry's text while it overflows
	 * its cell; updateScroll lowers it one pixel per frame.
	 */
	private short textOffset;
	/**
	 * Frames counted by updateScroll before scrolling starts or before textOffset snaps back;
	 * scrollDelayTicks is the limit, set to 8 on each call.
	 */
	private short scrollDelay;
	private short scrollDelayTicks;
	/**
	 * These images are loaded on first use by the drawing methods and kept for later paints.
	 */
	private Image slotOverlayImage;
	private Image slotBackgroundImage;
	private Image slotCurrentImage;
	private Image shadowImage;
	private Image ui05bImage;
	private Image ui05b1Image;
	private Image emptySlotImage;
	private Image iconImage;
	/**
	 * Five copies of the same animation drawn 40 pixels apart under a focused battle entry;
	 * levelUpEffect plays once the last copy reaches its final frame.
	 */
	private Animation[] effects;
	private Animation levelUpEffect;

	/**
	 * Call before setBounds: the values here are only the minimum cell size that setBounds uses to
	 * count how many columns and rows fit.
	 */
	public final void setCellSize(int itemWidth, int itemHeight) {
		cellWidth = (short) itemWidth;
		cellHeight = (short) itemHeight;
	}

	public final void setBounds(int itemX, int itemY, int itemWidth, int itemHeight) {
		areaX = (short) itemX;
		areaY = (short) itemY;
		areaWidth = (short) itemWidth;
		areaHeight = (short) itemHeight;
		// Columns fit the width left after the left padding and a scroll-bar strip of
		// scrollBarWidth; at least one column is kept.
		int columnLimit = ((areaWidth - paddingLeft) - UiRenderer.scrollBarWidth) / (cellWidth + horizontalGap);
		columns = (byte) (columnLimit > 0 ? columnLimit : 1);
		cellWidth = (short) (((areaWidth - paddingLeft) - UiRenderer.scrollBarWidth - (columns * horizontalGap)) / columns);
		// Example: height 200 with cells 20 tall gives (200-6)/22 = 8 rows, and the next line sets
		// the gap to (194-160)/8 = 4; it can come out negative when a single forced row is taller
		// than the area.
		int rowLimit = (areaHeight - paddingTop) / (cellHeight + verticalGap);
		visibleRows = (byte) (rowLimit > 0 ? rowLimit : 1);
		verticalGap = (short) (((areaHeight - paddingTop) - (visibleRows * cellHeight)) / visibleRows);
	}

	/**
	 * Each getSelected method uses the same bounds check on selectedIndex and items, returning
	 * null, 0, or 1 for the type when there is no valid selection.
	 */
	public final String getSelectedName() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].name : null;
	}

	public final short getSelectedCount() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].count : 0;
	}

	// The id given as the sixth argument of the text addItem.
	public final short getSelectedId() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].id : 0;
	}

	public final ListEntry getSelectedItem() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex] : null;
	}

	public final byte getSelectedType() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].type : 1;
	}

	public final Equipment getSelectedItemData() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].equipment : null;
	}

	public final Pearl getSelectedPearl() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].pearl : null;
	}

	public final ItemTable getSelectedItemStack() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].item : null;
	}

	public final Skill getSelectedAttack() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].skill : null;
	}

	public final Dialog getSelectedCombo() {
		return (selectedIndex >= 0 && items != null && selectedIndex < items.length) ? items[selectedIndex].dialog : null;
	}

	public final int getItemCount() {
		return (items != null) ? items.length : 0;
	}

	/**
	 * Text entry with an explicit icon and sizes; it sets no mode flag, so it is drawn in the
	 * singleLineText style or the default style unless another add has set a flag.
	 */
	public final void addItem(String itemName, Image itemIcon, int itemWidth, int itemHeight, int offsetX, int offsetY, int iconWidth, int iconHeight) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(itemName, itemIcon, itemWidth, itemHeight, offsetX, offsetY, iconWidth, iconHeight);
	}

	/**
	 * Each typed add sets a mode flag. drawItem tests battleMode, comboMode, attackMode,
	 * slotMode, itemMode, pearlMode and singleLineText in that order, so the first flag that is
	 * set decides how every entry is drawn.
	 */
	public final void addItem(Equipment equipment, byte slotType) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(equipment);
		items[items.length - 1].type = slotType;
		slotMode = true;
	}

	/**
	 * Sets no mode flag; the frame and isEquipment fields it fills are read by the battleMode
	 * branch of drawItem, which picks the icon frame and the name from them.
	 */
	public final void addFlaggedItem(Equipment equipment, byte frame) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(equipment);
		items[items.length - 1].frame = frame;
		items[items.length - 1].isEquipment = true;
	}

	public final void addItem(ItemTable itemTable) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(itemTable);
		itemMode = true;
	}

	public final void addItem(Pearl pearl) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(pearl);
		pearlMode = true;
	}

	/**
	 * Like addFlaggedItem but for item stacks: isItem makes the battleMode branch draw the item
	 * name with its remaining count.
	 */
	public final void addItem(ItemTable itemTable, byte frame) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(itemTable);
		items[items.length - 1].frame = frame;
		items[items.length - 1].isItem = true;
	}

	public final void addItem(Skill skill) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(skill);
		attackMode = true;
	}

	public final void addItem(Dialog dialog) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry(dialog);
		comboMode = true;
	}

	/**
	 * The value is cast to short, so amounts above 32767 wrap; the battleMode branch only draws
	 * money entries whose amount is positive.
	 */
	public final void addItem(int value, byte frame) {
		if (items == null) {
			items = new ListEntry[1];
		} else {
			ListEntry[] replacement = new ListEntry[items.length + 1];
			System.arraycopy(items, 0, replacement, 0, items.length);
			items = replacement;
		}
		items[items.length - 1] = new ListEntry();
		items[items.length - 1].amount = (short) value;
		items[items.length - 1].frame = frame;
		items[items.length - 1].isMoney = true;
	}

	/**
	 * Only the entries and grid counters are reset; selectedIndex, the mode flags and textOffset
	 * keep their values, and columns and visibleRows stay 1 until setBounds runs again.
	 */
	public final void clearItems() {
		items = null;
		columns = 1;
		visibleRows = 1;
		scrollRow = 0;
	}

	// Selection always wraps around; the wrap argument is not consulted.
	public final boolean handleKey(int key, boolean wrap) {
		// Zeroing the scroll state makes the newly selected entry's text start at its left edge
		// and wait the full delay before moving.
		scrollDelay = 0;
		textOffset = 0;
		// LEFT steps back one entry; from the first entry, or from no selection (-1), it jumps to
		// the last.
		if (key == Canvas.LEFT) {
			boolean wrapFlag = true;
			if (items != null) {
				if (selectedIndex > 0) {
					--selectedIndex;
				} else {
					if (!wrapFlag) {
						return true;
					}

					selectedIndex = (short) (items.length - 1);
				}
			}
			return false;
		} else if (key == Canvas.RIGHT) {
			boolean wrapFlag = true;
			if (items != null) {
				// From -1 this moves to 0, so the first RIGHT press selects the first entry.
				if (selectedIndex < items.length - 1) {
					++selectedIndex;
				} else {
					if (!wrapFlag) {
						return true;
					}

					selectedIndex = 0;
				}
			}
			return false;
		} else if (key == Canvas.UP) {
			boolean wrapFlag = true;
			if (items != null) {
				if (selectedIndex >= columns) {
					selectedIndex -= columns;
				} else if (selectedIndex > 0) {
					--selectedIndex;
				} else {
					if (!wrapFlag) {
						return true;
					}

					selectedIndex = (short) (items.length - 1);
				}
			}
			return false;
		} else if (key == Canvas.DOWN) {
			boolean wrapFlag = true;
			if (items != null) {
				if (selectedIndex < items.length - columns) {
					selectedIndex += columns;
				} else if (selectedIndex + 1 <= items.length - 1) {
					selectedIndex++;
				} else {
					if (!wrapFlag) {
						return true;
					}

					selectedIndex = 0;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public final void paint(Graphics graphics) {
		if (GameConfig.debug) {
			graphics.setColor(0);
			graphics.drawRect(areaX, areaY, areaWidth, areaHeight);
		}
		short rowOffset = 0;
		// Example: 3 entries, 8 visible rows, height 200, padding 6, cells 20 with gap 4 give an
		// offset of (194 - 3*24)/2 = 61 pixels.
		if (centerContent) {
			if (getItemCount() < visibleRows) {
				rowOffset = (short) (((areaHeight - paddingTop) - getItemCount() * (cellHeight + verticalGap)) / 2);
			}

		}
		// These two checks scroll just enough to show the selected row: with 2 columns, 4 visible
		// rows and selection 11 (row 5), scrollRow becomes 5-4+1 = 2.
		if (selectedIndex / columns < scrollRow) {
			scrollRow = (short) (selectedIndex / columns);
		}
		if (selectedIndex / columns > scrollRow + visibleRows - 1) {
			scrollRow = (short) (selectedIndex / columns - visibleRows + 1);
		}
		// Draws at most visibleRows*columns entries starting at the first entry of scrollRow; with
		// 3 columns and scrollRow 2, entry 7 lands in column 1 of the top painted row.
		for (int itemIndex = scrollRow * columns; items != null && itemIndex < items.length && itemIndex < scrollRow * columns + visibleRows * columns; ++itemIndex) {
			int cellX = areaX + paddingLeft;
			int cellY = areaY + paddingTop + rowOffset;
			if (selectedIndex == itemIndex) {
				if (highlightSelection) {
					drawItem(graphics, items[itemIndex], cellX + (cellWidth + horizontalGap)
							* (itemIndex % columns), cellY + (itemIndex - scrollRow * columns) / columns
							* (cellHeight + verticalGap), true);
				} else {
					drawItem(graphics, items[itemIndex], cellX + (cellWidth + horizontalGap)
							* (itemIndex % columns), cellY + (itemIndex - scrollRow * columns) / columns
							* (cellHeight + verticalGap), false);
				}
			} else if (selectedIndex != itemIndex) {
				drawItem(graphics, items[itemIndex], cellX + (cellWidth + horizontalGap)
						* (itemIndex % columns), cellY + (itemIndex - scrollRow * columns) / columns
						* (cellHeight + verticalGap), false);
			}
		}
		if (items != null) {
			// Ceiling division: 7 entries in 3 columns make 3 rows.
			int rowCount = items.length / columns;
			if (items.length % columns != 0) {
				++rowCount;
			}
			// The scroll bar appears only when some rows are off screen, which also guarantees
			// rowCount is at least 2 for the division below.
			if (rowCount > visibleRows) {
				boolean showDivider = false;
				// A vertical divider at the area's horizontal middle is drawn only for these
				// BattleMenu modes or scene states, and never while BattleMenu.focus is 6.
				if (BattleMenu.focus != 6 && (BattleMenu.mode == 4 || BattleMenu.mode == 5 || BattleMenu.mode == 6 || BattleMenu.mode == 7 || BattleMenu.mode == 9 || BattleMenu.mode == 13 || GameCanvas.instance.scene.goodsShop != null || GameCanvas.instance.scene.mode == 4)) {
					showDivider = true;
				}

				if (showDivider) {
					UiRenderer.drawSideBorders(graphics,
							areaX + areaWidth / 2, areaY, areaHeight, 2);
				}
				// Thumb size and position are percentages: 10 rows with 4 visible and the
				// selection in row 3 give 4*100/10 = 40 and 3*100/9 = 33.
				UiRenderer.drawProgressBar(graphics, areaX + areaWidth - UiRenderer.scrollBarWidth, areaY, areaHeight, scrollTrackColor, scrollThumbColor, visibleRows * 100 / rowCount, selectedIndex / columns * 100 / (rowCount - 1), 3);
			}
		}
	}

	/**
	 * The if-else chain below uses only the first mode flag that is set; selected controls the
	 * highlight frame, the text colours and whether updateScroll runs.
	 */
	private void drawItem(Graphics graphics, ListEntry entry, int x, int y, boolean selected) {
		if (GameConfig.debug) {
			graphics.setColor(16711680);
			graphics.drawRect(x, y, cellWidth, cellHeight);
		}
		// Each revealed entry shows a frame from iconImage, read as four frames stacked
		// vertically, followed by its name; unrevealed entries show frame 3 and a fixed
		// placeholder.
		if (battleMode) {
			boolean focused = selected;
			int contentWidth = 2;
			int textX = x;
			if (iconImage == null) {
				iconImage = ImageLoader.load("/battle/240btbx01.png", 0);
			}

			int textColor = 8947848;
			if (selected) {
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth, cellHeight);
				// The offset applies only while the content overflows; each branch below resets
				// textX to x when the content fits.
				textX = x + textOffset;
				textColor = 16777215;
			}
			int maxWidth = cellWidth;
			if (entry.revealed) {
				if (entry.isEquipment && entry.equipment != null) {
					contentWidth += iconImage.getWidth();
					int equipIndex = Equipment.indexOf(entry.equipment.itemId);
					if (equipIndex >= 0) {
						contentWidth += 2 + TextUtil.font.stringWidth(Equipment.names[equipIndex]);
						if (contentWidth > maxWidth) {
							graphics.setClip(x, y, maxWidth, cellHeight);
						} else {
							textX = x;
						}
						TextUtil.drawImageFrame(graphics, iconImage, iconImage.getWidth(), iconImage.getHeight() / 4, entry.frame, textX + 2, y + (cellHeight - iconImage.getHeight() / 4) / 2, 20);

						TextUtil.drawText(graphics, Equipment.names[equipIndex], textX + 2 + iconImage.getWidth() + 2, y + (cellHeight - TextUtil.fontHeight) / 2, textColor, 0, 20);
					}

				} else if (entry.isItem && entry.item != null) {
					int itemIndex = ItemTable.indexOf(entry.item.itemId);
					if (itemIndex >= 0) {
						contentWidth += iconImage.getWidth();
						Image itemIcon = null;
						byte iconWidth = 0;
						byte iconHeight = 0;
						byte iconFrame = 0;
						if (ItemTable.iconInfo != null) {
							itemIcon = Equipment.getIcon(ItemTable.iconInfo[itemIndex][0]);
							iconWidth = Equipment.getIconSize(ItemTable.iconInfo[itemIndex][0])[0];
							iconHeight = Equipment.getIconSize(ItemTable.iconInfo[itemIndex][0])[1];
							iconFrame = (byte) (ItemTable.iconInfo[itemIndex][1] - 1);
						}
						if (itemIcon != null) {
							contentWidth += iconWidth + 2;
						}
						// The count shown is what remains in the stack, count minus usedCount.
						String entryName = ItemTable.names[itemIndex] + " x " + (entry.item.count - entry.item.usedCount);
						contentWidth += 2 + TextUtil.font.stringWidth(entryName);
						if (contentWidth > maxWidth) {
							graphics.setClip(x, y, maxWidth, cellHeight);
						} else {
							textX = x;
						}
						TextUtil.drawImageFrame(graphics, iconImage, iconImage.getWidth(), iconImage.getHeight() / 4, entry.frame, textX + 2, y + (cellHeight - iconImage.getHeight() / 4) / 2, 20);
						int drawX = textX + 2 + iconImage.getWidth() + 2;
						if (itemIcon != null) {
							TextUtil.drawImageFrame(graphics, itemIcon, iconWidth, iconHeight, iconFrame, drawX, y + (cellHeight - iconHeight) / 2, 20);
							drawX += iconWidth + 2;
						}
						TextUtil.drawText(graphics, entryName, drawX, y + (cellHeight - TextUtil.fontHeight) / 2, textColor, 0, 20);
					}
				} else if (entry.isMoney && entry.amount > 0) {
					contentWidth += iconImage.getWidth();
					String entryName = "银两：" + entry.amount;
					contentWidth += 2 + TextUtil.font.stringWidth(entryName);
					if (contentWidth > maxWidth) {
						graphics.setClip(x, y, maxWidth, cellHeight);
					} else {
						textX = x;
					}
					TextUtil.drawImageFrame(graphics, iconImage, iconImage.getWidth(), iconImage.getHeight() / 4, entry.frame, textX + 2, y + (cellHeight - iconImage.getHeight() / 4) / 2, 20);

					TextUtil.drawText(graphics, entryName, textX + 2 + iconImage.getWidth() + 2, y + (cellHeight - TextUtil.fontHeight) / 2, textColor, 0, 20);
				}

				// The animations sit 10 pixels above the bottom of the focused cell and are drawn
				// only for revealed entries.
				if (focused) {
					drawEffects(graphics, x, y + cellHeight - 10);
				}
			} else {
				contentWidth += iconImage.getWidth();
				String entryName = "？？？？";
				contentWidth += 2 + TextUtil.font.stringWidth(entryName);
				if (contentWidth > maxWidth) {
					graphics.setClip(x, y, maxWidth, cellHeight);
				} else {
					textX = x;
				}
				TextUtil.drawImageFrame(graphics, iconImage, iconImage.getWidth(), iconImage.getHeight() / 4, 3, textX + 2, y + (cellHeight - iconImage.getHeight() / 4) / 2, 20);

				graphics.setColor(16777215);
				graphics.drawString(entryName, textX + 2 + iconImage.getWidth() + 2, y + (cellHeight - TextUtil.fontHeight) / 2, 20);
			}
			if (contentWidth > maxWidth) {
				graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			}
			if (GameConfig.debug) {
				graphics.setColor(255);
				graphics.drawRect(x, y, maxWidth, cellHeight);
			}
			if (focused) {
				updateScroll(contentWidth, maxWidth);
			}
		} else if (comboMode) {
			int contentWidth = 0;
			int textX = x;
			if (selected) {
				graphics.setColor(5400234);
				graphics.fillRect(x, y, cellWidth + 2, cellHeight);
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth, cellHeight);
				textX = x + textOffset;
			}
			if (entry.dialog != null) {
				// The digit images are loaded before digitWidth1, digitWidth2 and numberImage2 are
				// read below.
				UiRenderer.loadNumberImages(1);
				UiRenderer.loadNumberImages(2);
				Skill[] comboSkills = entry.dialog.getSkills(GameCanvas.instance.scene.battle.currentUnit);
				if (comboSkills != null) {
					contentWidth += 0 + (TextUtil.font.stringWidth(entry.dialog.title) + 3);
					// Room for two three-digit number fields, each with a 10-pixel margin, is
					// taken off the title width.
					int maxWidth = cellWidth - (3 * UiRenderer.digitWidth1 + 10)
							- (3 * UiRenderer.digitWidth2 + 10);
					int skillValue = entry.dialog.getValue(GameCanvas.instance.scene.battle.currentUnit);
					if (contentWidth > maxWidth) {
						graphics.setClip(x, y, maxWidth, cellHeight);
					} else {
						textX = x;
					}
					graphics.setColor(16693296);
					graphics.drawString(entry.dialog.title, textX, y + (cellHeight - TextUtil.fontHeight) / 2, 20);
					if (contentWidth > maxWidth) {
						graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					}
					if (GameConfig.debug) {
						graphics.setColor(255);
						graphics.drawRect(x, y, maxWidth, cellHeight);
					}
					if (selected) {
						updateScroll(contentWidth, maxWidth);
					}
					TextUtil.drawNumber(graphics, skillValue, x + cellWidth - 3 * UiRenderer.digitWidth2 - 10, y + (cellHeight - UiRenderer.digitHeight2) / 2 + UiRenderer.digitHeight2, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 40);
				}
			}
		} else if (attackMode) {
			int contentWidth = 0;
			int textX = x;
			if (selected) {
				graphics.setColor(5400234);
				graphics.fillRect(x, y, cellWidth + 2, cellHeight);
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth, cellHeight);
				textX = x + textOffset;
			}
			if (entry.skill == null) {
				graphics.setColor(16693296);
				graphics.drawString("攻击", x, y + (cellHeight - TextUtil.fontHeight) / 2, 20);
				return;
			}
			UiRenderer.loadNumberImages(1);
			UiRenderer.loadNumberImages(2);
			String skillName = Skill.getName(entry.skill.skillId);
			contentWidth += 0 + (TextUtil.font.stringWidth(skillName) + 3);
			// Four digit widths plus 10 pixels are kept free on the right; the cost number is
			// drawn 5 pixels past this limit.
			int maxWidth = cellWidth - (4 * UiRenderer.digitWidth2 + 10);
			int skillPower = Skill.calcCost(GameCanvas.instance.scene.battle.currentUnit, entry.skill.skillId, entry.skill.level, (byte) 1);
			int textColor = 16693296;
			// The name is greyed when attributes[5] is below the computed power, unless
			// guide.freeCost is set.
			if (GameCanvas.instance.scene.battle.currentUnit.attributes[5] < skillPower && !GameCanvas.instance.scene.guide.freeCost) {
				textColor = 8947848;
			}
			if (contentWidth > maxWidth) {
				graphics.setClip(x, y, maxWidth, cellHeight);
			} else {
				textX = x;
			}
			graphics.setColor(textColor);
			graphics.drawString(skillName, textX, y + (cellHeight - TextUtil.fontHeight) / 2, 20);
			if (contentWidth > maxWidth) {
				graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			}
			if (GameConfig.debug) {
				graphics.setColor(255);
				graphics.drawRect(x, y, maxWidth, cellHeight);
			}
			if (selected) {
				updateScroll(contentWidth, maxWidth);
			}
			TextUtil.drawNumber(graphics, skillPower, x + maxWidth + 5, y + (cellHeight - UiRenderer.digitHeight2) / 2 + UiRenderer.digitHeight2, UiRenderer.numberImage2, UiRenderer.digitWidth2, UiRenderer.digitHeight2, 36);
		} else if (slotMode) {
			drawSlotItem(graphics, entry, x, y, selected);
		} else if (itemMode) {
			int contentWidth = 0;
			int textX = x;
			if (slotFrameImage == null) {
				slotFrameImage = ImageLoader.load("/sys/ui34.png", 0);
			}

			if (selected) {
				BattleMenu.drawCornerFrame(graphics, x - 3, y - 1, cellWidth + 5 - 20, cellHeight);
				textX = x + textOffset;
			}
			if (entry.item != null) {
				int itemIndex = ItemTable.indexOf(entry.item.itemId);
				if (itemIndex >= 0) {
					Image itemIcon = null;
					byte iconWidth = 0;
					byte iconHeight = 0;
					byte iconFrame = 0;
					if (ItemTable.iconInfo != null) {
						itemIcon = Equipment.getIcon(ItemTable.iconInfo[itemIndex][0]);
						iconWidth = Equipment.getIconSize(ItemTable.iconInfo[itemIndex][0])[0];
						iconHeight = Equipment.getIconSize(ItemTable.iconInfo[itemIndex][0])[1];
						iconFrame = (byte) (ItemTable.iconInfo[itemIndex][1] - 1);
					}
					int itemX = x + 4;
					if (itemIcon != null) {
						// The box is at least 16 pixels square: a 12x20 icon keeps box 16 because
						// one side is below 16.
						byte iconBox = iconWidth;
						if (iconWidth < 16 || iconHeight < 16) {
							iconBox = 16;
						}
						// Items whose ItemTable type is 5 get a filled square behind the icon.
						if (ItemTable.types[itemIndex] == 5) {
							graphics.setColor(985632);
							graphics.fillRect(itemX + textX - x, y + cellHeight / 2 - iconBox / 2, iconBox - 1, iconBox - 1);
						}
						TextUtil.drawImageFrame(graphics, itemIcon, iconWidth, iconHeight, iconFrame, itemX + textX - x + iconBox / 2, y + cellHeight / 2, 3);

						graphics.setColor(606334);
						graphics.drawRect(itemX + textX - x, y + cellHeight / 2 - iconBox / 2, iconBox - 1, iconBox - 1);

						itemX += iconBox + 4;
					}
					String skillName = ItemTable.names[itemIndex];
					if (displayMode == 1) {
						skillName = ItemTable.names[itemIndex] + " x " + (entry.item.count
								- entry.item.usedCount);
					}
					contentWidth += 4 + TextUtil.font.stringWidth(skillName);
					// Width left after the icon: cellWidth minus (itemX - x) minus 10, so a
					// 20-pixel box on a 100-pixel cell leaves 100 - 28 - 10 = 62.
					int maxWidth = cellWidth - itemX + x - 10;
					if (contentWidth > maxWidth) {
						graphics.setClip(itemX, y, maxWidth, cellHeight);
					} else {
						textX = x;
					}
					if (selected) {
						TextUtil.drawText(graphics, skillName, itemX + textX - x, y + (cellHeight - TextUtil.fontHeight) / 2, 16514817, 16646144, 20);

					} else {
						TextUtil.drawText(graphics, skillName, itemX + textX - x, y + (cellHeight - TextUtil.fontHeight) / 2, 16777215, 0, 20);

					}
					if (contentWidth > maxWidth) {
						graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					}
					if (GameConfig.debug) {
						graphics.setColor(255);
						graphics.drawRect(itemX, y, maxWidth, cellHeight);
					}
					if (selected) {
						updateScroll(contentWidth, maxWidth);
					}
				}
			}
		} else if (pearlMode) {
			int textX = x;
			// Both images are reloaded when either one is missing.
			if (shadowImage == null || emptySlotImage == null) {
				emptySlotImage = ImageLoader.load("/sys/ui34.png", 0);

				shadowImage = ImageLoader.load("/sys/ui23.png", 0);
			}

			if (selected) {
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth + 5, cellHeight + 4);

				textX = x + textOffset;
			}
			BattleMenu.drawHeaderBar(graphics, x, y + cellHeight - emptySlotImage.getHeight(), cellWidth);

			int textWidth = 2;
			int centerX = textX + 15;
			int maxWidth = cellWidth - 20;
			int clipX = x + 12;
			if (entry.pearl != null) {
				int pearlIndex = Pearl.indexOfId(entry.pearl.pearlId);
				if (pearlIndex >= 0) {
					textWidth = 2 + TextUtil.font.stringWidth(Pearl.names[pearlIndex]);
				}

				// Pearls with a non-zero ownerId get shadowImage drawn bottom-left-anchored at the
				// cell's lower edge.
				if (entry.pearl.ownerId != 0) {
					graphics.drawImage(shadowImage, x - 4, y + cellHeight, 36);
				}

				if (textWidth > maxWidth) {
					graphics.setClip(clipX, y, maxWidth, cellHeight);
				}
				if (pearlIndex < 0) {
					// An id missing from the table has no name to draw.
				} else if (selected) {
					TextUtil.drawText(graphics, Pearl.names[pearlIndex], centerX, y + (cellHeight - TextUtil.fontHeight) / 2, 16709698, 12598786, 20);

				} else {
					TextUtil.drawText(graphics, Pearl.names[pearlIndex], centerX, y + (cellHeight - TextUtil.fontHeight) / 2, 16777215, 0, 20);

				}
			} else {
				textWidth = 2 + (2 + TextUtil.font.stringWidth("当前装备"));

				if (textWidth > maxWidth) {
					graphics.setClip(x, y, maxWidth, cellHeight);
				} else {
					textX = x;
				}
				graphics.setColor(0);
				graphics.drawImage(emptySlotImage, x, y + cellHeight, 36);

				graphics.drawString("当前装备", centerX, y + (cellHeight - TextUtil.fontHeight) / 2, 20);
			}
			if (textWidth > maxWidth) {
				graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			}
			if (GameConfig.debug) {
				graphics.setColor(255);
				graphics.drawRect(clipX, y, maxWidth, cellHeight);
			}
			if (selected) {
				updateScroll(textWidth, maxWidth);
			}
		} else if (singleLineText) {
			if (selected) {
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth, cellHeight);

			}
			String displayText = entry.name;
			if (displayMode == 1) {
				displayText = entry.name + " x " + entry.amount;
			}
			int totalWidth = entry.iconWidth + 2 + TextUtil.font.stringWidth(displayText);

			int drawX = x + (cellWidth - totalWidth) / 2;
			if (entry.icon != null) {
				TextUtil.drawImageFrame(graphics, entry.icon, entry.iconWidth, entry.iconHeight, entry.iconFrame, drawX, y + (cellHeight - entry.iconHeight) / 2, 20);
			}
			drawX += entry.iconWidth + 2;
			if (selected) {
				TextUtil.drawText(graphics, displayText, drawX, y + (cellHeight - TextUtil.fontHeight) / 2, 10288383, 66957, 20);

			} else if (entry.name.equals("购买银两") || entry.name.equals("超值服务") || entry.name.equals("随身商店") || entry.name.equals("礼包奖励")) {
				TextUtil.drawText(graphics, displayText, drawX, y + (cellHeight - TextUtil.fontHeight) / 2, 16514817, 16646144, 20);
			} else {
				TextUtil.drawText(graphics, displayText, drawX, y + (cellHeight - TextUtil.fontHeight) / 2, 16777215, 0, 20);
			}
		} else {
			int textWidth = 0;
			int textX = x;
			if (frameImage == null) {
				frameImage = ImageLoader.load("/sys/ui34.png", 0);
			}

			int frameHeight = frameImage.getHeight();
			BattleMenu.drawHeaderBar(graphics, x - 5, y + cellHeight - 2 - frameHeight, cellWidth);

			if (selected) {
				BattleMenu.drawCornerFrame(graphics, x - 8, y, cellWidth + 8, cellHeight);

				textX = x + textOffset;
			}
			if (entry.icon != null) {
				textWidth += 0 + (entry.iconWidth + 2);
			}
			String displayText = entry.name;
			if (displayMode == 1) {
				displayText = entry.name + " x " + entry.amount;
				if (BattleMenu.focus == 21) {
					displayText = entry.name + " lv " + entry.amount;
				}
			}
			textWidth += TextUtil.font.stringWidth(displayText);

			int maxWidth = cellWidth - 22;
			if (textWidth > maxWidth) {
				graphics.setClip(x + 8, y - 4, maxWidth, cellHeight);
			} else {
				textX = x;
			}
			int drawX = textX + 8;
			if (entry.icon != null) {
				int iconX = textX + 2 + 10;
				TextUtil.drawImageFrame(graphics, entry.icon, entry.iconWidth, entry.iconHeight, entry.iconFrame, iconX, y + (cellHeight - entry.iconHeight) / 2, 20);
				drawX = iconX + entry.iconWidth + 2;
			}
			graphics.setColor(entry.color);
			if (selected) {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 16776192, 14614531, 36);

			} else if (ShopScreen.rareCharmCount > 0 && displayText.equals("追风之力聆风珠")) {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 8947848, 0, 36);
			} else if (ShopScreen.battleExp[2] >= 3 && displayText.equals("多倍经验")) {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 8947848, 0, 36);
			} else if (ShopScreen.dropStats[2] >= 3 && displayText.equals("夺魄强化、战斗掉率三倍")) {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 8947848, 0, 36);
			} else if (ShopScreen.extraRateLevel > 0 && displayText.equals("战斗宝箱祝福")) {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 8947848, 0, 36);
			} else if (ShopScreen.featureUnlockedC && displayText.equals("福神附体")) {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 8947848, 0, 36);
			} else {
				TextUtil.drawText(graphics, displayText, drawX, y + cellHeight - 4, 16777215, 0, 36);
			}
			if (textWidth > maxWidth) {
				graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

			}
			if (GameConfig.debug) {
				graphics.setColor(255);
				graphics.drawRect(x + 8, y - 4, maxWidth, cellHeight);

			}
			if (selected) {
				updateScroll(textWidth, maxWidth);
			}
		}
	}

	/**
	 * Called once per paint for the selected entry. Example with content 120 and room 100: 8 calls
	 * wait, then textOffset falls one per call to -20, scrollDelay resets, 8 more calls wait, then
	 * textOffset snaps back to 0 and the cycle repeats.
	 */
	private void updateScroll(int contentWidth, int maxWidth) {
		scrollDelayTicks = 8;
		if (contentWidth + textOffset > maxWidth) {
			if (scrollDelay >= scrollDelayTicks) {
				--textOffset;
				if (contentWidth + textOffset <= maxWidth) {
					scrollDelay = 0;
				}
			} else {
				scrollDelay++;
			}
		} else if (scrollDelay >= scrollDelayTicks) {
			if (textOffset < 0) {
				scrollDelay = 0;
				textOffset = 0;
			}
		} else {
			scrollDelay++;
		}
	}

	/**
	 * Equipment slot style: the name is offset past an optional icon and shortened to leave room
	 * for gem sockets on the right. While BattleMenu.focus is 6 or 7 or a goods shop is open, it
	 * uses the ui05b1 socket image, shows the equipment icon and shifts the text 10 pixels further
	 * right; otherwise it draws a header bar and uses ui05b.
	 */
	private void drawSlotItem(Graphics graphics, ListEntry entry, int x, int y, boolean selected) {
		int contentWidth = 2;
		int textX = x;
		// All six slot images are reloaded together when any one of them is missing.
		if (emptySlotImage == null || slotBackgroundImage == null || ui05bImage == null || ui05b1Image == null || slotOverlayImage == null || shadowImage == null) {
			slotBackgroundImage = ImageLoader.load("/sys/ui06.png", 0);

			ui05bImage = ImageLoader.load("/sys/ui05b.png", 0);

			ui05b1Image = ImageLoader.load("/sys/ui05b1.png", 0);

			slotOverlayImage = ImageLoader.load("/sys/ui05c.png", 0);

			emptySlotImage = ImageLoader.load("/sys/ui34.png", 0);

			shadowImage = ImageLoader.load("/sys/ui23.png", 0);

		}
		if (slotFrameImage == null) {
			slotFrameImage = ImageLoader.load("/sys/ui34.png", 0);

		}
		slotFrameImage.getWidth();
		slotFrameImage.getHeight();
		int maxWidth = cellWidth;
		if (BattleMenu.focus == 7 || BattleMenu.focus == 6 || GameCanvas.instance.scene.goodsShop != null) {
			slotCurrentImage = ui05b1Image;
		} else {
			BattleMenu
					.drawHeaderBar(graphics, x, y + cellHeight - emptySlotImage.getHeight(), maxWidth);

			slotCurrentImage = ui05bImage;
		}
		if (selected) {
			if (BattleMenu.focus == 7 || BattleMenu.focus == 6 || GameCanvas.instance.scene.goodsShop != null) {
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth + 3, cellHeight);

			} else {
				BattleMenu.drawCornerFrame(graphics, x, y, cellWidth + 3, cellHeight + 4);

			}
			textX = x + textOffset;
		}
		int centerX = textX + 15;
		int textMaxWidth = cellWidth - 10 - 15;
		int clipX = x + 15;
		if (BattleMenu.focus == 7 || BattleMenu.focus == 6 || GameCanvas.instance.scene.goodsShop != null) {
			centerX += 10;
			clipX += 10;
			textMaxWidth -= 10;
		}
		if (entry.equipment != null) {
			int equipIndex = Equipment.indexOf(entry.equipment.itemId);
			// Offsets that centre the filled-gem overlay inside one socket image.
			int overlayX = (slotCurrentImage.getWidth() - slotOverlayImage.getWidth()) / 2;
			int overlayY = (slotCurrentImage.getHeight() - slotOverlayImage.getHeight()) / 2;
			if (equipIndex >= 0) {
				Image equipIcon = null;
				byte iconWidth = 0;
				byte iconHeight = 0;
				byte iconFrame = 0;
				if (Equipment.iconInfo != null && (BattleMenu.focus == 7 || BattleMenu.focus == 6 || GameCanvas.instance.scene.goodsShop != null)) {
					equipIcon = Equipment.getIcon(Equipment.iconInfo[equipIndex][0]);
					iconWidth = Equipment.getIconSize(Equipment.iconInfo[equipIndex][0])[0];
					iconHeight = Equipment.getIconSize(Equipment.iconInfo[equipIndex][0])[1];
					if (Equipment.iconInfo[equipIndex].length > 1) {
						iconFrame = (byte) (Equipment.iconInfo[equipIndex][1] - 1);
					}
					if (equipIcon != null) {
						TextUtil.drawImageFrame(graphics, equipIcon, iconWidth, iconHeight, iconFrame, x + 2 + iconWidth / 2, y + cellHeight / 2, 3);

						graphics.setColor(606334);
						graphics.drawRect(x + 2, y + cellHeight / 2 - iconHeight / 2, iconWidth - 1, iconHeight - 1);

					}
				}
				contentWidth = 2 + TextUtil.font.stringWidth(Equipment.names[equipIndex]);

				// Sockets are skipped only when a goods shop is open in mode 3, which also draws
				// the name in a single fixed colour.
				if (GameCanvas.instance.scene == null || GameCanvas.instance.scene.goodsShop == null || GameCanvas.instance.scene.goodsShop.mode != 3) {
					if (entry.equipment.gems != null) {
						for (byte k = 0; k < entry.equipment.gems.length; k = (byte) (k + 1)) {
							// Sockets are right-aligned and end 10 pixels before the cell's right
							// edge: with 3 gem slots and 12-pixel sockets, socket k starts at x +
							// cellWidth - 36 - 10 + 12k.
							graphics.drawImage(slotCurrentImage, x + cellWidth - slotCurrentImage.getWidth() * entry.equipment.gems.length + slotCurrentImage.getWidth() * k - 10, y + cellHeight - 4, 36);

						}

						// The overlay is drawn only on sockets whose gem entry is non-null.
						for (byte k = 0; k < entry.equipment.gems.length; k = (byte) (k + 1)) {
							if (entry.equipment.gems[k] != null) {
								graphics.drawImage(slotOverlayImage, x + cellWidth - slotCurrentImage.getWidth() * entry.equipment.gems.length + slotCurrentImage.getWidth() * k + overlayX - 10, y + cellHeight - 4 - overlayY, 36);

							}
						}

						// Each socket takes its width plus 2 pixels from the text width, so 3
						// sockets of 12 take 42.
						textMaxWidth -= entry.equipment.gems.length * (slotCurrentImage.getWidth() + 2);

					}
				}
				// Entries added with slot type 0 get shadowImage drawn along the bottom of the
				// cell.
				if (entry.type == 0) {
					graphics.drawImage(shadowImage, x - 4, y + cellHeight, 36);

				}
				if (contentWidth > textMaxWidth) {
					graphics.setClip(clipX, y, textMaxWidth, cellHeight);

				}
				if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.goodsShop != null && GameCanvas.instance.scene.goodsShop.mode == 3) {
					TextUtil.drawText(graphics, Equipment.names[equipIndex], centerX, y + (cellHeight - TextUtil.fontHeight) / 2, 16777215, 0, 20);

				} else {
					boolean canEquip = true;
					// With focus 4 the check uses the hero at heroIndex, with focus 10 the hero at
					// the first target index; the name is drawn in a dimmer colour when that hero
					// cannot equip it.
					if (BattleMenu.focus == 4) {
						if (BattleMenu.heroes != null && BattleMenu.heroes[BattleMenu.heroIndex] != null && !entry.equipment.canEquip(BattleMenu.heroes[BattleMenu.heroIndex])) {
							canEquip = false;
						}
					} else if (BattleMenu.focus == 10 && BattleMenu.heroes != null && GameCanvas.instance.scene.battleMenu.targetIndexes != null && BattleMenu.heroes[GameCanvas.instance.scene.battleMenu.targetIndexes[0]] != null && !entry.equipment.canEquip(BattleMenu.heroes[GameCanvas.instance.scene.battleMenu.targetIndexes[0]])) {
						canEquip = false;
					}
					if (canEquip) {
						int textColor = 16777215;
						// The first typeInfo value picks the text colour: 3 and 2 each have their
						// own colour, anything else is drawn in the default colour.
						if (Equipment.typeInfo[equipIndex][0] == 3) {
							textColor = 16711935;
						} else if (Equipment.typeInfo[equipIndex][0] == 2) {
							textColor = 3394560;
						}
						TextUtil.drawText(graphics, Equipment.names[equipIndex], centerX, y + (cellHeight - TextUtil.fontHeight) / 2, textColor, 0, 20);

					} else {
						TextUtil.drawText(graphics, Equipment.names[equipIndex], centerX, y + (cellHeight - TextUtil.fontHeight) / 2, 6710886, 0, 20);

					}
				}
			}
		} else {
			contentWidth = 2 + (2 + TextUtil.font.stringWidth("当前装备"));

			if (contentWidth > textMaxWidth) {
				graphics.setClip(x, y, textMaxWidth, cellHeight);

			} else {
				textX = x;
			}
			graphics.setColor(0);
			graphics.drawImage(emptySlotImage, x, y + cellHeight, 36);

			graphics.drawString("当前装备", centerX, y + (cellHeight - TextUtil.fontHeight) / 2, 20);
		}
		if (contentWidth > textMaxWidth) {
			graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

		}
		if (GameConfig.debug) {
			graphics.setColor(255);
			graphics.drawRect(clipX, y, textMaxWidth, cellHeight);

		}
		if (selected) {
			updateScroll(contentWidth, textMaxWidth);
		}
	}

	/**
	 * Sets up the animations on first call and then advances them by GameCanvas.frameCount, so
	 * their speed follows the frame counter and not the number of paints.
	 */
	private void drawEffects(Graphics graphics, int x, int y) {
		boolean finished = false;
		if (effects == null) {
			effects = new Animation[5];

			for (byte index = 0; index < effects.length; ++index) {
				effects[index] = new Animation();

				effects[index].load("/sys/syslevelup01.av", "/sys/pics", 0);
			}
		}
		if (levelUpEffect == null) {
			levelUpEffect = new Animation();

			levelUpEffect.load("/sys/syslevelup01.av", "/sys/pics", 0);
		}
		// Each copy is drawn 40 pixels right of the previous one and advances one frame on every
		// third frame count.
		for (byte index = 0; effects != null && index < effects.length; ++index) {
			boolean draw = true;
			// Stagger the animations so each one starts a few frames after the previous
			if (index - 1 >= 0 && effects[index].getFrame() == 0 && effects[index - 1].getFrame() - effects[index].getFrame() < 3) {
				draw = false;
			}
			if (draw) {
				effects[index].drawAt(graphics, x + index * 40, y);

				if (effects[index].getFrame() == effects[index].getFrameCount(effects[index].getAction()) - 1) {
					effects[index].active = false;

				}
				if (GameCanvas.instance.frameCount % 3 == 0) {
					effects[index].nextFrame(false);

				}
			}
			// finished is true only for calls in which the last copy shows its final frame, and
			// only then is levelUpEffect painted and advanced on every second frame count.
			if (index == effects.length - 1 && effects[index].getFrame() == effects[index].getFrameCount(effects[index].getAction()) - 1) {
				finished = true;
			}
		}
		if (finished) {
			levelUpEffect.setPosition(x + 17, y - 10);

			levelUpEffect.paint(graphics);

			if (GameCanvas.instance.frameCount % 2 == 0) {
				levelUpEffect.nextFrame(true);

			}
		}
	}
}
