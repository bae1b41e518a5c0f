import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * One enemy in battle. Name, level, hp, attack, defense, agility and image come from a
 * BattleData row; setup draws the evasion, the resistances, the skills and the reward from the
 * level. Stat slots used by the buffs (carry index = hero stat index): 3 attack, 4 defense, 5 hp,
 * 9 agility, 10 fire, 11 thunder, 12 ice, 13 poison resistance.
 */
final class Enemy {
    /** Skills an enemy may know; one of level L draws from the first L entries. */
    private static final byte[] SKILLS = {1, 2, 3, 7, 13, 14, 22, 24, 12, 15, 23, 10, 9, 5, 16, 17,
            18, 19, 25, 26, 27, 28, 20, 21, 4, 0};

    String name;
    String imageName; // image id, loaded from /h/<imageName>.png by the canvas
    Image image;
    int posX; // top-left on screen
    int posY;
    boolean alive;
    byte level;
    short hp;
    short attack;
    short defense;
    short agility;
    byte evasion; // extra miss chance in percent
    short reward; // gold and experience for the win
    short[] resistance = new short[4]; // percent: thunder, fire, ice, poison
    byte[] skillSlots = {-1, -1, -1, -1}; // skill ids, -1 = empty
    byte currentSkill = -1; // skill id used this turn
    byte[] statusTimers = new byte[29]; // turns left per skill-param slot
    boolean[] buffActive = new boolean[18]; // fixed effect of skill id - 11 applied
    boolean[] buffStacked = new boolean[18];
    int[] buffTimers = new int[18];
    short[] buffAmounts = new short[14]; // applied buff / debuff amount per stat slot
    byte[] hitSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; // pending effect ids 11..28
    int pendingDamage; // poison damage per turn
    boolean acted;
    boolean missed; // the last normal attack on it missed

    void setup(String name, short level, short hp, short attack, short defense, short agility,
            short imageId, Random random) {
        this.name = name;
        this.level = (byte) level;
        this.hp = hp;
        this.attack = attack;
        this.defense = defense;
        this.agility = agility;
        imageName = String.valueOf(imageId);
        alive = true;
        evasion = (byte) Math.abs(random.nextInt() % (level / 5 + 1));
        for (int i = 0; i < 4; i++) {
            resistance[i] = (short) Math.abs(random.nextInt() % (level + 1));
        }
        // One skill per 5 levels, at most 4, filled from slot 0.
        int count = Math.min(level / 5, 4);
        for (int i = 0; i < count; i++) {
            skillSlots[i] = SKILLS[Math.abs(random.nextInt() % Math.min(level, SKILLS.length))];
        }
        reward = (short) (level * 3 + Math.abs(random.nextInt() % (level + 1)));
    }
}
