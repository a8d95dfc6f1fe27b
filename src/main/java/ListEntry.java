import javax.microedition.lcdui.Image;

/**
 * One entry of an ItemList: a plain text row, or a row holding an equipment piece, a bag item,
 * a pearl, a skill, a combo or an amount of money.
 */
public class ListEntry {
    String name;
    Image icon;
    int iconWidth;
    int iconHeight;
    int iconFrame;
    int color;
    short id;
    short amount;
    short count;
    byte type;
    byte frame;
    boolean isEquipment;
    boolean isItem;
    boolean isMoney;
    boolean revealed;
    Equipment equipment;
    ItemTable item;
    Pearl pearl;
    Skill skill;
    Dialog dialog;

    public ListEntry() {
    }

    public ListEntry(String name, Image icon, int iconWidth, int iconHeight, int iconFrame, int id, int amount, int color) {
        this.name = name;
        this.icon = icon;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.iconFrame = iconFrame;
        this.id = (short) id;
        this.amount = (short) amount;
        this.count = (short) amount;
        this.color = color;
    }

    public ListEntry(Equipment equipment) {
        this.equipment = equipment;
    }

    public ListEntry(ItemTable item) {
        this.item = item;
    }

    public ListEntry(Pearl pearl) {
        this.pearl = pearl;
    }

    public ListEntry(Skill skill) {
        this.skill = skill;
    }

    public ListEntry(Dialog dialog) {
        this.dialog = dialog;
    }
}
