/*
 * Holds a 25-slot item bag and drives a five-tab menu: inventory, hero equipment, profile, skills
 * and system. The bag is a set of parallel arrays indexed by slot: a 22-column stats row in
 * itemGrid plus name, info, attribute text and skill text. Items arrive through receiveItem, which
 * builds a stats row, rolls skills and rarity, and hands it to addItem to stack or place; gold
 * takes a separate path. onLeftRight and onUpDown move cursor and scroll fields, and paint reads
 * those same fields to draw the active tab, loading each image on first use. Other methods change
 * hero state held by GameCanvas: set bonuses, weapon upgrades and learned magic.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroEquipScreen {
    /**
     * Owner of the heroes, skill table, random source and the system-menu fields (confirmOpen,
     * confirmRow, systemCursor, skillScroll, itemMenuState); most methods here read or write them.
     */
    GameCanvas game;
    /**
     * Starts at 99. receiveItem adds gold drops to it and caps it at 999, and drawProfilePage
     * shows it next to the gold icon.
     */
    int gold = 99;
    int tab; // 0=物品 1=英雄装备 2=英雄面板 3=英雄技能 4=系统
    /**
     * Index into game.heroes for tabs 1 to 3. onLeftRight keeps it within 0..2.
     */
    byte selectedHero;
    /**
     * One row per bag slot, 22 columns each. Columns 0..13 follow attrName's numbering, 15 is the
     * part type that filterByType matches, 16..18 are skill ids, 19 is the quantity (0 marks a
     * free slot), 20 is the level from data[0], and 21 is the rarity.
     */
    short[][] itemGrid;
    /**
     * itemNames, itemInfos, itemAttrs and itemSkills run parallel to itemGrid by slot index.
     * clearSlot and compactItems change all of them together so a slot's text never drifts away
     * from its stats.
     */
    String[] itemNames;
    String[] itemInfos;
    String[] itemAttrs;
    String[] itemSkills;
    /**
     * Scratch copy of the bag rows that match one part type. filterByType fills it through
     * addFiltered, and only the first filteredCount rows hold data.
     */
    short[][] filteredGrid;
    String[] filteredNames;
    short[] newEquipStats;
    String newEquipName;
    String newEquipInfo;
    String newEquipAttrs;
    String newEquipSkills;
    /**
     * Result of addItem's free-slot search: the slot index, or -1 when all 25 slots hold a
     * quantity. addItem sets it to -1 again before every search.
     */
    private int nextSlot = 0;
    int newEquipSlot;
    /**
     * Write index used by addFiltered for the next filtered row.
     */
    int filteredCount;
    /**
     * First bag slot shown in the inventory list; screen row r shows slot pageStart + r.
     */
    int pageStart;
    /**
     * Choice within the three-entry popup used in itemMenuState 1 and 3; onUpDown wraps it between
     * 0 and 2.
     */
    int popupCursor;
    /**
     * Scroll position and cursor row for the equipment list in detailMode 1. The cursor runs from
     * 0 to 3 before equipListTop moves.
     */
    int equipListTop;
    int equipListCursor;
    /**
     * Highlighted equipment part, 0..4, matching the five slot rows that drawEquipSlots draws from
     * top to bottom.
     */
    int selectedPart;
    /**
     * In the equipment tab, 0 moves between the hero's five parts and 1 moves through the
     * equipment list.
     */
    int detailMode;
    Image background;
    /**
     * Number of spellbook rows that fit on screen. Tab 3 of paint sets it, and onUpDown uses it as
     * the cursor's lower bound.
     */
    private int visibleRows;
    /**
     * Which of the three system labels is active, 0..2. Values 0 and 1 show the save slots and 2
     * shows the option list.
     */
    byte settingsCursor;
    Image settingsIcons;
    Image headImage;
    /**
     * Profile page, 1 or 2; up picks 1 and down picks 2.
     */
    int infoPage;
    Image labelSelected;
    Image labelNormal;
    Image nameBanner;
    Image wordImage;
    Image numberImage;
    Image postfixImage;
    private Image goldIcon;
    /**
     * Row of the inventory cursor within the visible page, not a slot index.
     */
    int listCursor = 0;
    private Image fingerImage;
    /**
     * fingerTimer counts frames 1..20. fingerOffset rises on frames 1..9 and falls on frames
     * 10..19, so it runs from 9 down to -1 and is then reset to 0; the finger's x therefore moves
     * between -7 and 3.
     */
    private int fingerTimer;
    private int fingerOffset;
    /**
     * Number of inventory rows that fit. It is 0 until the first paint of tab 0, so until then a
     * down press moves pageStart rather than listCursor.
     */
    private int visibleCount;
    /**
     * Offsets of the two copies of a scrolling attribute line, A for the first copy and B for the
     * second. The skill pair below works the same way for the skill line.
     */
    private int attrScrollA;
    private int attrScrollB;
    private int skillScrollA;
    private int skillScrollB;
    /**
     * Spellbook cursor row within the visible rows; the skill slot it marks is skillCursor +
     * game.skillScroll.
     */
    private int skillCursor;
    Image boardImage;
    Image redCircle;
    Image boardWord;
    /**
     * Target of upgradeEquip: -1 means the dragon-bone weapon in the bag, and any other value is a
     * hero index whose part 0 is upgraded.
     */
    byte equipHero;

    /**
     * All bag arrays are created at full size here. Every itemGrid row starts at zero, so every
     * slot starts free, with quantity 0.
     */
    public HeroEquipScreen(GameCanvas game) {
        this.game = game;
        itemGrid = new short[25][22];
        itemNames = new String[25];
        itemInfos = new String[25];
        itemAttrs = new String[25];
        itemSkills = new String[25];
        filteredGrid = new short[25][22];
        filteredNames = new String[25];
        newEquipStats = new short[22];
        equipHero = -1;
        infoPage = 1;
        settingsCursor = 0;
        selectedPart = 0;
        detailMode = 0;
        tab = 0;
        selectedHero = 0;
    }

    /**
     * Keys 1 and 2 step the selected hero between 0 and 2 without wrapping. In the System tab they
     * cycle settingsCursor through 0..2 with wrapping. Changing hero in tabs 2 and 3 drops
     * headImage, so drawProfilePage loads the new hero's portrait.
     */
    final void onLeftRight(int key) {
        switch (tab) {
            case 1: { // Equipment
                switch (detailMode) {
                    case 0: {
                        // In tab 1 only detailMode 0 reacts, and the hero index stops at 0 and 2
                        // rather than wrapping.
                        if (key == 2 && selectedHero > 0) {
                            selectedHero--;
                        }
                        if (key == 1 && selectedHero < 2) {
                            selectedHero++;
                            break;
                        }
                        return;
                    }
                }
                return;
            }
            case 2: { // Character Profile
                if (key == 1) {
                    if (selectedHero < 2) {
                        selectedHero++;
                        headImage = null;
                        return;
                    }
                } else if (key == 2 && selectedHero > 0) {
                    selectedHero--;
                    headImage = null;
                    return;
                }
                // At either end the hero stays put and headImage is kept, so the portrait is not
                // reloaded.
                break;
            }
            case 3: {
                if (key == 1) {
                    if (selectedHero < 2) {
                        selectedHero++;
                        headImage = null;
                        return;
                    }
                } else if (key == 2 && selectedHero > 0) {
                    selectedHero--;
                    headImage = null;
                    return;
                }
                break;
            }
            case 4: { // System
                // Ignored once confirmOpen is set or while confirmRow is -1. Each move resets
                // systemCursor to 0.
                if (key == 1 && !game.confirmOpen && game.confirmRow != -1) {
                    if (settingsCursor < 2) {
                        settingsCursor++;
                        game.systemCursor = 0;
                    } else {
                        settingsCursor = 0;
                        game.systemCursor = 0;
                    }
                }
                if (key == 2 && !game.confirmOpen && game.confirmRow != -1) {
                    if (settingsCursor > 0) {
                        settingsCursor--;
                        game.systemCursor = 0;
                    } else {
                        settingsCursor = 2;
                        game.systemCursor = 0;
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves items down so that the occupied slots form a prefix and keep their order. For each
     * free slot it copies in the next occupied slot after it and clears that source. Example by
     * quantity: [3,0,0,5,2] becomes [3,5,0,0,2] at slot 1 and then [3,5,2,0,0] at slot 2. A single
     * pass is enough because every source lies after its target.
     */
    final void compactItems() {
        for (int slot = 0; slot < 25; slot++) {
            if (itemGrid[slot][19] == 0) {
                // The search starts at slot itself, which is known to be free, so the first
                // occupied slot it finds is always a later one.
                for (int src = slot; src < 25; src++) {
                    if (itemGrid[src][19] != 0) {
                        itemNames[slot] = itemNames[src];
                        itemInfos[slot] = itemInfos[src];
                        itemAttrs[slot] = itemAttrs[src];
                        itemSkills[slot] = itemSkills[src];
                        for (int col = 0; col < 22; col++) {
                            itemGrid[slot][col] = itemGrid[src][col];
                        }
                        // Clearing the source zeroes its quantity, so a later pass of the outer
                        // loop sees it as free and can fill it in turn.
                        clearSlot(src);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Zeroing all 22 columns sets quantity column 19 to 0, which is the test that paint,
     * compactItems and addItem use for a free slot.
     */
    final void clearSlot(int slot) {
        itemNames[slot] = null;
        for (int col = 0; col < 22; col++) {
            itemGrid[slot][col] = 0;
        }
        itemInfos[slot] = null;
        itemAttrs[slot] = null;
        itemSkills[slot] = null;
    }

    final void clearAllSlots() {
        for (int slot = 0; slot < 25; slot++) {
            clearSlot(slot);
        }
    }

    /**
     * Grants a set bonus when all five equipped parts have the same rarity (column 21) of 4 or
     * more. The bonus is added straight onto finalStats, so each call adds it once more; nothing
     * here takes it back off.
     */
    final void checkSetBonus(byte hero) {
        boolean fullSet = true;

        for (int part = 0; part < 5; part++) {
            // Part 0 is compared with itself as well, so for part 0 only the test "rarity at least
            // 4" can fail. One part below 4, or with a rarity different from part 0, cancels the
            // whole bonus.
            if (game.heroes[hero].equipmentStats[part][21] < 4 || game.heroes[hero].equipmentStats[0][21] != game.heroes[hero].equipmentStats[part][21]) {
                fullSet = false;
                break;
            }
        }

        if (fullSet) {
            // Rarities 4 to 11 each have their own bonus; higher values match no case and add
            // nothing. Example: five parts at rarity 5 add 150 to finalStats[3] and 50 to
            // finalStats[9], the indices that drawProfilePage shows as attack and agility.
            switch (game.heroes[hero].equipmentStats[0][21]) {
                case 4 -> {
                    game.heroes[hero].finalStats[1] += 50;
                    game.heroes[hero].finalStats[4] += 200;
                }
                case 5 -> {
                    game.heroes[hero].finalStats[3] += 150;
                    game.heroes[hero].finalStats[9] += 50;
                }
                case 6 -> {
                    game.heroes[hero].finalStats[10] += 50;
                    game.heroes[hero].finalStats[9] += 75;
                }
                case 7 -> {
                    game.heroes[hero].finalStats[13] += 50;
                    game.heroes[hero].finalStats[9] += 75;
                }
                case 8 -> {
                    game.heroes[hero].finalStats[12] += 50;
                    game.heroes[hero].finalStats[9] += 75;
                }
                case 9 -> {
                    game.heroes[hero].finalStats[11] += 50;
                    game.heroes[hero].finalStats[9] += 75;
                }
                case 10 -> {
                    game.heroes[hero].finalStats[5] += 100;
                    game.heroes[hero].finalStats[6] += 100;
                    game.heroes[hero].finalStats[7] += 100;
                    game.heroes[hero].finalStats[8] += 100;
                }
                case 11 -> {
                    game.heroes[hero].finalStats[5] += 200;
                    game.heroes[hero].finalStats[6] += 200;
                    game.heroes[hero].finalStats[4] += 200;
                }
            }
        }
    }

    /**
     * Copies the name and all 22 columns of a bag slot into filtered row filteredCount, then
     * advances that index. filteredCount must stay below 25, or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    private void addFiltered(int slot) {
        filteredNames[filteredCount] = itemNames[slot];
        for (int i = 0; i < 22; i++) {
            filteredGrid[filteredCount][i] = itemGrid[slot][i];
        }
        filteredCount++;
    }

    /**
     * Collects slots whose column 15 equals selectedPart + 1, so tab 0 takes type 1 and tab 4 takes
     * type 5. Each row is cleared before its slot is tested. With filteredCount starting at 0 the
     * write index never passes i, so no copied row is wiped later in the same pass. Other
     * selectedPart values change nothing.
     */
    final void filterByType() {
        switch (selectedPart) {
            case 0: {
                for (int i = 0; i < itemGrid.length; i++) {
                    filteredNames[i] = null;
                    for (int col = 0; col < 22; col++) {
                        filteredGrid[i][col] = 0;
                    }
                    // Column 15 is filled from data[16] in receiveItem, so the part type comes
                    // from the incoming item record.
                    if (itemGrid[i][15] == 1) {
                        addFiltered(i);
                    }
                }
                return;
            }
            case 1: {
                for (int i = 0; i < itemGrid.length; i++) {
                    filteredNames[i] = null;
                    for (int col = 0; col < 22; col++) {
                        filteredGrid[i][col] = 0;
                    }
                    if (itemGrid[i][15] == 2) {
                        addFiltered(i);
                    }
                }
                return;
            }
            case 2: {
                for (int i = 0; i < itemGrid.length; i++) {
                    filteredNames[i] = null;
                    for (int col = 0; col < 22; col++) {
                        filteredGrid[i][col] = 0;
                    }
                    if (itemGrid[i][15] == 3) {
                        addFiltered(i);
                    }
                }
                return;
            }
            case 3: {
                for (int i = 0; i < itemGrid.length; i++) {
                    filteredNames[i] = null;
                    for (int col = 0; col < 22; col++) {
                        filteredGrid[i][col] = 0;
                    }
                    if (itemGrid[i][15] == 4) {
                        addFiltered(i);
                    }
                }
                return;
            }
            case 4: {
                for (int i = 0; i < itemGrid.length; i++) {
                    filteredNames[i] = null;
                    for (int col = 0; col < 22; col++) {
                        filteredGrid[i][col] = 0;
                    }
                    if (itemGrid[i][15] == 5) {
                        addFiltered(i);
                    }
                }
                return;
            }
        }
    }

    /**
     * Key 3 moves up and key 4 moves down in whatever the current tab lists. Most list moves also
     * zero the four scroll offsets, so a newly selected text starts unscrolled.
     */
    final void onUpDown(int key) {
        switch (key) {
            case 3: { // Up
                switch (tab) {
                    case 0: { // Inventory
                        if (game.itemMenuState == 0 || game.itemMenuState == 2) {
                            // In itemMenuState 0 or 2 the cursor moves within the page before
                            // pageStart scrolls. In 1 or 3 the key instead cycles popupCursor
                            // through 0..2, wrapping both ways.
                            if (listCursor > 0) {
                                listCursor--;
                            } else if (pageStart > 0) {
                                pageStart--;
                            }
                            skillScrollB = 0;
                            skillScrollA = 0;
                            attrScrollB = 0;
                            attrScrollA = 0;
                        } else if (game.itemMenuState == 1 || game.itemMenuState == 3) {
                            if (popupCursor > 0) {
                                popupCursor--;
                            } else {
                                popupCursor = 2;
                            }
                        }
                        break;
                    }
                    case 1: { // Equipment
                        switch (detailMode) {
                            case 0: {
                                // selectedPart stops at 0 and 4 rather than wrapping. It selects both
                                // the highlighted slot row and the type filterByType uses.
                                if (selectedPart > 0) {
                                    selectedPart--;
                                }
                                skillScrollB = 0;
                                skillScrollA = 0;
                                attrScrollB = 0;
                                attrScrollA = 0;
                                break;
                            }
                            case 1: {
                                // Same pattern as the inventory: the cursor moves first, then
                                // equipListTop scrolls, and both stop at 0.
                                if (equipListCursor > 0) {
                                    equipListCursor--;
                                } else if (equipListTop > 0) {
                                    equipListTop--;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2: { // Character Profile
                        // Profile paging is absolute rather than a step: up always shows page 1
                        // and down always shows page 2.
                        infoPage = 1;
                        break;
                    }
                    case 3: { // Spellbook
                        if (skillCursor > 0) {
                            skillCursor--;
                        } else if (game.skillScroll > 0) {
                            game.skillScroll--;
                        }
                        break;
                    }
                    case 4: { // System
                        if (game.confirmOpen) {
                            // After confirmOpen, up sets confirmRow to 1 only from a negative
                            // value and otherwise to 0. Down sets it to 0 only from above 1 and
                            // otherwise to 1.
                            game.confirmRow = (byte) (game.confirmRow < 0 ? 1 : 0);
                        } else if ((settingsCursor == 0 || settingsCursor == 1 || settingsCursor == 2) && game.confirmRow != -1) {
                            // systemCursor wraps through the three save slots 0..2 on the save and
                            // load pages and through 0..3 on the settings page (drawRowBar).
                            game.systemCursor = (byte) (game.systemCursor > 0 ? game.systemCursor - 1 : settingsCursor == 2 ? 3 : 2);
                        }
                        break;
                    }
                }
                break;
            }
            case 4: { // Down
                switch (tab) {
                    case 0: { // Inventory
                        if (game.itemMenuState == 0 || game.itemMenuState == 2) {
                            // The cursor stops at the last visible row and then pageStart grows
                            // while pageStart + listCursor is below 24. Example: with visibleCount
                            // 7, listCursor stops at 6 and pageStart at 18, so the bottom row
                            // shows slot 24, the last one.
                            if (listCursor < visibleCount - 1) {
                                listCursor++;
                            } else if (pageStart + listCursor < itemNames.length - 1) {
                                pageStart++;
                            }
                            skillScrollB = 0;
                            skillScrollA = 0;
                            attrScrollB = 0;
                            attrScrollA = 0;
                        } else if (game.itemMenuState == 1 || game.itemMenuState == 3) {
                            if (popupCursor < 2) {
                                popupCursor++;
                            } else {
                                popupCursor = 0;
                            }
                        }
                        break;
                    }
                    case 1: { // Equipment
                        switch (detailMode) {
                            case 0: {
                                if (selectedPart < 4) {
                                    selectedPart++;
                                }
                                skillScrollB = 0;
                                skillScrollA = 0;
                                attrScrollB = 0;
                                attrScrollA = 0;
                                break;
                            }
                            case 1: {
                                // The cursor runs 0..3 and the list then scrolls until
                                // equipListTop + equipListCursor reaches 24, the last filtered
                                // row.
                                if (equipListCursor < 3) {
                                    equipListCursor++;
                                } else if (equipListTop + equipListCursor < filteredNames.length - 1) {
                                    equipListTop++;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2: { // Character Profile
                        infoPage = 2;
                        break;
                    }
                    case 3: { // Spellbook
                        // Example: with visibleRows 7, skillCursor stops at 6 and skillScroll then
                        // climbs to 23, so the bottom row shows slot 29.
                        if (skillCursor < visibleRows - 1) {
                            skillCursor++;
                        } else if (skillCursor + game.skillScroll < 29) {
                            game.skillScroll++;
                        }
                        break;
                    }
                    case 4: { // System
                        if (game.confirmOpen) {
                            game.confirmRow = (byte) (game.confirmRow > 1 ? 0 : 1);
                        } else if ((settingsCursor == 0 || settingsCursor == 1 || settingsCursor == 2) && game.confirmRow != -1) {
                            // Down wraps back to 0 after 2 on the save and load pages, or after 3
                            // on the settings page, the reverse of the up branch.
                            game.systemCursor = (byte) (game.systemCursor < (settingsCursor == 2 ? 3 : 2) ? game.systemCursor + 1 : 0);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The five slot rows start at y 24 with pitch GameCanvas.lineHeight + 8. Equipped titles are drawn in
     * their rarity colour, right-aligned at screenWidth - 4 (anchor 24 is TOP | RIGHT). The lines
     * below show the hero's entries for the part selectedPart selects.
     */
    private void drawEquipSlots(Graphics g) {
        g.setColor(182, 171, 151);
        short rowTop = 24;
        byte rowGap = 8;
        g.drawString("武器", 4, rowTop + 0 * (GameCanvas.lineHeight + rowGap), 0);
        g.drawString("手部", 4, rowTop + 1 * (GameCanvas.lineHeight + rowGap), 0);
        g.drawString("头部", 4, rowTop + 2 * (GameCanvas.lineHeight + rowGap), 0);
        g.drawString("身体", 4, rowTop + 3 * (GameCanvas.lineHeight + rowGap), 0);
        g.drawString("足部", 4, rowTop + 4 * (GameCanvas.lineHeight + rowGap), 0);
        // Draws between the fixed part labels and the equipped titles, so the titles end up over
        // whatever it paints.
        game.paintBattlers(g);

        for (int part = 0; part < 5; part++) {
            if (game.heroes[selectedHero].equipNames[part] != null) {
                // Each title uses its own rarity colour. The else branch has to reset the colour
                // because the previous title may have changed it.
                GameCanvas.setRarityColor(game.heroes[selectedHero].equipmentStats[part][21], g);
                g.drawString("" + game.heroes[selectedHero].equipNames[part], GameCanvas.screenWidth - 4, rowTop + part * (GameCanvas.lineHeight + rowGap), 24);
            } else {
                g.setColor(182, 171, 151);
                g.drawString("空", GameCanvas.screenWidth - 4, rowTop + part * (GameCanvas.lineHeight + rowGap), 24);
            }
        }

        // The info line sits at y 146 on screenType 0 and at y 262 otherwise. drawAttrScroll and
        // drawSkillScroll pick their own y positions further down.
        short detailY = 146;
        if (Device.screenType != 0) {
            detailY += 116;
        }

        // The five branches differ only in the part index, which equals selectedPart; each draws
        // info, attributes and skill text only when they are non-null.
        if (selectedPart == 0) {
            if (game.heroes[selectedHero].equipInfos[0] != null) {
                g.drawString(game.heroes[selectedHero].equipInfos[0], 5, detailY, 0);
            }
            if (game.heroes[selectedHero].equipAttrs[0] != null) {
                drawAttrScroll(game.heroes[selectedHero].equipAttrs[0], g);
            }
            if (game.heroes[selectedHero].equipSkills[0] != null) {
                drawSkillScroll(game.heroes[selectedHero].equipSkills[0], g);
            }
        } else if (selectedPart == 1) {
            if (game.heroes[selectedHero].equipInfos[1] != null) {
                g.drawString(game.heroes[selectedHero].equipInfos[1], 5, detailY, 0);
            }
            if (game.heroes[selectedHero].equipAttrs[1] != null) {
                drawAttrScroll(game.heroes[selectedHero].equipAttrs[1], g);
            }
            if (game.heroes[selectedHero].equipSkills[1] != null) {
                drawSkillScroll(game.heroes[selectedHero].equipSkills[1], g);
            }
        } else if (selectedPart == 2) {
            if (game.heroes[selectedHero].equipInfos[2] != null) {
                g.drawString(game.heroes[selectedHero].equipInfos[2], 5, detailY, 0);
            }
            if (game.heroes[selectedHero].equipAttrs[2] != null) {
                drawAttrScroll(game.heroes[selectedHero].equipAttrs[2], g);
            }
            if (game.heroes[selectedHero].equipSkills[2] != null) {
                drawSkillScroll(game.heroes[selectedHero].equipSkills[2], g);
            }
        } else if (selectedPart == 3) {
            if (game.heroes[selectedHero].equipInfos[3] != null) {
                g.drawString(game.heroes[selectedHero].equipInfos[3], 5, detailY, 0);
            }
            if (game.heroes[selectedHero].equipAttrs[3] != null) {
                drawAttrScroll(game.heroes[selectedHero].equipAttrs[3], g);
            }
            if (game.heroes[selectedHero].equipSkills[3] != null) {
                drawSkillScroll(game.heroes[selectedHero].equipSkills[3], g);
            }
        } else if (selectedPart == 4) {
            if (game.heroes[selectedHero].equipInfos[4] != null) {
                g.drawString(game.heroes[selectedHero].equipInfos[4], 5, detailY, 0);
            }
            if (game.heroes[selectedHero].equipAttrs[4] != null) {
                drawAttrScroll(game.heroes[selectedHero].equipAttrs[4], g);
            }
            if (game.heroes[selectedHero].equipSkills[4] != null) {
                drawSkillScroll(game.heroes[selectedHero].equipSkills[4], g);
            }
        }

        try {
            // Each label image is loaded once and kept in its field. If any load throws, the
            // images after it in this block stay null until a later call tries again.
            if (labelSelected == null) {
                labelSelected = Image.createImage("/sys/label_2.png");
            }
            if (labelNormal == null) {
                labelNormal = Image.createImage("/sys/label_1.png");
            }
            if (nameBanner == null) {
                nameBanner = Image.createImage("/sys/name.png");
            }
        } catch (IOException e) {
            System.out.println("label load error");
        }

        // One tab per party member, 42 px apart. nameBanner holds one 12 px row per member, so row
        // member * 12 holds that member's name.
        for (int member = 0; member < GameCanvas.partySize; member++) {
            if (member == selectedHero) {
                g.drawImage(labelSelected, member * 42, 4, 0);
            } else {
                g.drawImage(labelNormal, member * 42, 4, 0);
            }
            g.drawRegion(nameBanner, 0, member * 12, 24, 12, 0, 8 + member * 42, 7, 0);
        }
    }

    private void drawBackground(Graphics g) {
        // The background loads once; a failed load prints a message and leaves the field null, so
        // the next call tries again.
        if (background == null) {
            try {
                background = Image.createImage("/sysBG.png");
            } catch (IOException e) {
                System.out.println("System BackGround Load Error");
            }
        }
        // Two 3 px dark strips at x 0 and x 173, full height, are painted before the background
        // image, which is then drawn over them.
        g.setColor(42, 25, 13);
        g.fillRect(173, 0, 3, 208);
        g.fillRect(0, 0, 3, 208);
        g.drawImage(background, 0, 0, 0);
    }

    // 按当前标签页绘制界面
    final void paint(Graphics g) {
        // Frame size is 176 x 146 on screenType 0 and 240 x 258 otherwise; the detail frames below
        // the list use frameHeight as their top.
        int frameWidth = Device.screenType == 0 ? 176 : 240;
        int frameHeight = Device.screenType == 0 ? 146 : 258;

        switch (tab) {
            case 0: { // Inventory
                drawBackground(g);
                // The highlight band is GameCanvas.lineHeight + 8 rows tall. The blue term 62 - 2*line stays
                // non-negative only while GameCanvas.lineHeight + 8 is at most 32; below 0, setColor throws
                // IllegalArgumentException.
                for (int line = 0; line < GameCanvas.lineHeight + 8; line++) {
                    // Each step fills one row from the top (y = line) and one from the bottom (y =
                    // band height - line), so the two sweeps overlap and the later fill wins. With
                    // lineHeight 12 the band covers rows 0..20: rows 0 and 20 get the lightest
                    // colour (89, 72, 62), and every row y between them gets the shade of step
                    // max(y, 20 - y), lightest at the centre row and darkest next to the edges.
                    g.setColor(89 - (line << 1), 72 - (line << 1), 62 - (line << 1));
                    g.fillRect(0, line + listCursor * (GameCanvas.lineHeight + 8), GameCanvas.screenWidth, 1);
                    g.fillRect(0, GameCanvas.lineHeight + 8 - line + listCursor * (GameCanvas.lineHeight + 8), GameCanvas.screenWidth, 1);
                }

                g.setColor(187, 187, 183);
                // This is the number of rows that fit, e.g. GameCanvas.lineHeight 12 gives 146/20 = 7, or
                // 258/20 = 12 on the other screen type. onUpDown reads it, so it is 0 until the
                // first paint.
                visibleCount = Device.screenType == 0 ? 146 / (GameCanvas.lineHeight + 8) : 258 / (GameCanvas.lineHeight + 8);

                // Slots pageStart .. pageStart + visibleCount - 1 are drawn. A slot with quantity
                // 0 shows a placeholder followed by its slot number.
                for (int row = 0; row < visibleCount; row++) {
                    if (itemGrid[row + pageStart][19] != 0) {
                        GameCanvas.setRarityColor(itemGrid[row + pageStart][21], g);
                        // The cursor row replaces the rarity colour with yellow; the quantity
                        // after it goes back to the fixed grey.
                        if (listCursor == row) {
                            g.setColor(252, 250, 107);
                        }
                        g.drawString(itemNames[row + pageStart], 4, 4 + row * (GameCanvas.lineHeight + 8), 0);
                        // The quantity is drawn right-aligned (anchor 24) 4 px from the right
                        // edge, followed by a count suffix.
                        g.setColor(182, 171, 151);
                        g.drawString("" + itemGrid[row + pageStart][19] + "个", GameCanvas.screenWidth - 4, 4 + row * (GameCanvas.lineHeight + 8), 24);
                    } else if (itemGrid[row + pageStart][19] == 0) {
                        g.drawString("空位置" + (row + pageStart), 4, 4 + row * (GameCanvas.lineHeight + 8), 0);
                    }
                }

                short infoY = 150;
                if (Device.screenType != 0) {
                    infoY += 112;
                }

                // The detail area follows the slot under the cursor, listCursor + pageStart,
                // rather than the screen row.
                if (itemGrid[listCursor + pageStart][19] != 0) {
                    g.drawString(itemInfos[listCursor + pageStart], 5, infoY, 0);
                    if (itemAttrs[listCursor + pageStart] != null) {
                        drawAttrScroll(itemAttrs[listCursor + pageStart], g);
                    }
                    if (itemSkills[listCursor + pageStart] != null) {
                        drawSkillScroll(itemSkills[listCursor + pageStart], g);
                    }
                } else {
                    g.drawString("空位置", 5, infoY, 0);
                }

                if (game.itemMenuState == 2) {
                    if (fingerImage == null) {
                        try {
                            fingerImage = Image.createImage("/sys/fingerRight.png");
                        } catch (IOException e) {
                            System.out.println("fingerR load error");
                        }
                    }

                    // The timer advances only while itemMenuState is 2, so the finger's bobbing
                    // phase pauses while it is hidden.
                    fingerTimer++;
                    if (fingerTimer < 10) {
                        fingerOffset++;
                    } else if (fingerTimer < 20) {
                        fingerOffset--;
                    } else {
                        fingerOffset = 0;
                        fingerTimer = 0;
                    }

                    for (int row = 0; row < 7; row++) {
                        // Marks rows whose column 20 (set from data[0] in receiveItem) equals that
                        // of slot fusionFirst. The anchor row itself is marked only when it holds 2 or
                        // more. The loop always covers 7 rows, whatever visibleCount is.
                        if (itemGrid[row + pageStart][20] == itemGrid[game.fusionFirst][20] && (row + pageStart != game.fusionFirst || itemGrid[game.fusionFirst][19] >= 2)) {
                            g.drawImage(fingerImage, -6 + fingerOffset, 4 + row * (GameCanvas.lineHeight + 8), 0);
                        }
                    }
                }
                // Two frames: one around the list and a 64 px frame below it that encloses the
                // info, attribute and skill lines.
                game.drawFrame(0, -2, frameWidth, frameHeight, g);
                game.drawFrame(0, frameHeight - 2, frameWidth, 64, g);
                break;
            }
            case 1: { // Equipment
                drawBackground(g);
                // Same band as the inventory, shifted down 20 px below the tab strip. The slot
                // text starts at y 24, so each label sits 4 px inside its band.
                for (int line = 0; line < GameCanvas.lineHeight + 8; line++) {
                    g.setColor(89 - (line << 1), 72 - (line << 1), 62 - (line << 1));
                    g.fillRect(0, 20 + line + selectedPart * (GameCanvas.lineHeight + 8), GameCanvas.screenWidth, 1);
                    g.fillRect(0, 20 + GameCanvas.lineHeight + 8 - line + selectedPart * (GameCanvas.lineHeight + 8), GameCanvas.screenWidth, 1);
                }

                // Slot text and tabs are drawn after the highlight band so that they appear on top
                // of it.
                drawEquipSlots(g);
                game.drawFrame(0, 20, frameWidth, frameHeight - 26, g);
                game.drawFrame(0, frameHeight - 6, frameWidth, 68, g);
                break;
            }
            case 2: { // Character Profile
                drawBackground(g);
                // The profile frame fills the screen below the 20 px tab strip; drawProfilePage
                // then draws inside it.
                game.drawFrame(0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight - 20, g);
                drawProfilePage(g);
                break;
            }
            case 3: { // Spellbook
                drawBackground(g);

                for (int line = 0; line < GameCanvas.lineHeight + 8; line++) {
                    g.setColor(89 - (line << 1), 72 - (line << 1), 62 - (line << 1));
                    g.fillRect(0, 20 + line + skillCursor * (GameCanvas.lineHeight + 8), GameCanvas.screenWidth, 1);
                    g.fillRect(0, 20 + GameCanvas.lineHeight + 8 - line + skillCursor * (GameCanvas.lineHeight + 8), GameCanvas.screenWidth, 1);
                }

                // extraHeight is a byte; the 112 it can hold fits under the byte limit of 127, so
                // the sums below stay correct.
                byte extraHeight = 0;
                if (Device.screenType != 0) {
                    extraHeight += 112;
                }

                // On screenType 0 extraHeight is 0, so both branches divide the list height by the
                // row pitch. onUpDown reads visibleRows to decide when to scroll skillScroll instead of
                // moving skillCursor.
                visibleRows = Device.screenType == 0 ? (extraHeight + 146) / (GameCanvas.lineHeight + 8) : 258 / (GameCanvas.lineHeight + 8);
                // The skill detail area starts at extraHeight + 166, directly below the 146 px
                // list frame that begins at y 20.
                drawSkillList(extraHeight + 166, g);
                game.drawFrame(0, 20, frameWidth, extraHeight + 146, g);
                game.drawFrame(0, 166 + extraHeight, frameWidth, 43, g);
                break;
            }
            case 4: { // System
                // As the last case in the switch, System needs no break.
                drawBackground(g);
                drawSettings(g);
            }
        }
    }

    /**
     * The selected label is drawn over the three normal ones at settingsCursor * label width.
     * Cursors 0 and 1 both show the save slots; 2 shows the option list framed by drawRowBar
     * with systemCursor.
     */
    private void drawSettings(Graphics g) {
        try {
            if (settingsIcons == null) {
                settingsIcons = Image.createImage("/sys/sets.png");
            }
            if (labelSelected == null) {
                labelSelected = Image.createImage("/sys/label_2.png");
            }
            if (labelNormal == null) {
                labelNormal = Image.createImage("/sys/label_1.png");
            }
        } catch (IOException e) {
            System.out.println("sets error");
        }

        // The normal labels are drawn first and the selected one on top of them at its column, so
        // the active tab is the one whose art is visible.
        for (int label = 0; label < 3; label++) {
            g.drawImage(labelNormal, label * labelNormal.getWidth(), 0, 0);
        }
        g.drawImage(labelSelected, settingsCursor * labelSelected.getWidth(), 0, 0);
        // Three 24 x 12 icon rows from settingsIcons, rows 0, 12 and 24, are placed at x 10, 50
        // and 90 over the three labels.
        g.drawRegion(settingsIcons, 0, 0, 24, 12, 0, 10, 3, 0);
        g.drawRegion(settingsIcons, 0, 12, 24, 12, 0, 50, 3, 0);
        g.drawRegion(settingsIcons, 0, 24, 24, 12, 0, 90, 3, 0);
        game.drawFrame(0, 17, GameCanvas.screenWidth, GameCanvas.screenHeight - 18, g);

        switch (settingsCursor) {
            case 0 -> game.drawSaveSlots(g);
            case 1 -> game.drawSaveSlots(g);
            case 2 -> {
                GameCanvas.drawRowBar(0, 15, GameCanvas.screenWidth + 1, game.systemCursor, g);
                g.setColor(182, 171, 151);
                g.drawString("音乐状态", 6, 24, 0);
                g.drawString("返回标题", 6, 44, 0);
                g.drawString("切换人物", 6, 64, 0);
                g.drawString("退出游戏", 6, 84, 0);

                // soundOn 0 and 1 each show a marker right-aligned 10 px from the edge; any other
                // value shows no marker.
                if (game.soundOn == 0) {
                    g.drawString("开", GameCanvas.screenWidth - 10, 24, 24);
                } else if (game.soundOn == 1) {
                    g.drawString("关", GameCanvas.screenWidth - 10, 24, 24);
                }

                // roleIndex 0..2 selects one of three names; any other value leaves the right side
                // of that row blank.
                if (game.roleIndex == 0) {
                    g.drawString("莱昂", GameCanvas.screenWidth - 10, 64, 24);
                } else if (game.roleIndex == 1) {
                    g.drawString("德克", GameCanvas.screenWidth - 10, 64, 24);
                } else if (game.roleIndex == 2) {
                    g.drawString("缇娜", GameCanvas.screenWidth - 10, 64, 24);
                }
            }
        }
    }

    /**
     * Draws value as up to three digits from a strip of ten equal-width glyphs, after clamping it
     * to max. The hundreds, tens and ones columns sit at x, x + w and x + 2w, so the ones digit
     * keeps the same position. Leading zeros are skipped. Example: 75 with glyph width 6 draws 7
     * at x + 6 and 5 at x + 12. value must be 0 or more; a negative digit gives a negative source
     * x, which drawRegion rejects.
     */
    private static void drawNumber(Image digits, int value, int x, int y, Graphics g, int max) {
        if (value > max) {
            value = max;
        }

        int hundreds = value / 100; // Hundreds
        int tens = value % 100 / 10; // Tens
        int ones = value % 100 % 10; // Ones
        int digitWidth = digits.getWidth() / 10; // Width of each digit
        int digitHeight = digits.getHeight(); // Height

        // The tens digit is drawn when it or the hundreds digit is non-zero, so 105 keeps its
        // inner zero while 5 shows one glyph.
        if (hundreds != 0) {
            g.drawRegion(digits, hundreds * digitWidth, 0, digitWidth, digitHeight, 0, x + 0, y, 0);
        }
        if (tens != 0 || hundreds != 0) {
            g.drawRegion(digits, tens * digitWidth, 0, digitWidth, digitHeight, 0, x + digitWidth, y, 0);
        }
        g.drawRegion(digits, ones * digitWidth, 0, digitWidth, digitHeight, 0, x + (digitWidth << 1), y, 0);
    }

    /**
     * The portrait is cached in headImage and reloads only after onLeftRight clears it; a failed load is
     * ignored and leaves it null. infoPage 1 shows stats and page 2 shows equipped titles.
     */
    private void drawProfilePage(Graphics g) {
        int headX = 0;
        int headY = GameCanvas.screenHeight - 63;

        // The load is keyed on selectedHero: files h0, h1 and h2 under /head.
        if (headImage == null) {
            try {
                headImage = Image.createImage("/head/h" + selectedHero + ".png");
            } catch (IOException e) {
            }
        }

        // The three cases draw identically. A selectedHero outside 0..2 draws no portrait.
        switch (selectedHero) {
            case 0 -> g.drawImage(headImage, headX, headY, 0);
            case 1 -> g.drawImage(headImage, headX, headY, 0);
            case 2 -> g.drawImage(headImage, headX, headY, 0);
        }

        try {
            if (labelSelected == null) {
                labelSelected = Image.createImage("/sys/label_2.png");
            }
            if (labelNormal == null) {
                labelNormal = Image.createImage("/sys/label_1.png");
            }
            if (nameBanner == null) {
                nameBanner = Image.createImage("/sys/name.png");
            }
            if (wordImage == null) {
                wordImage = Image.createImage("/sys/word.png");
            }
            if (numberImage == null) {
                numberImage = Image.createImage("/sys/number.png");
            }
            if (postfixImage == null) {
                postfixImage = Image.createImage("/sys/postfix.png");
            }
            if (goldIcon == null) {
                goldIcon = Image.createImage("/icon/pickup_gold.png");
            }
        } catch (IOException e) {
            System.out.println("label load error");
        }

        for (int member = 0; member < GameCanvas.partySize; member++) {
            if (member == selectedHero) {
                g.drawImage(labelSelected, member * 42, 4, 0);
            } else {
                g.drawImage(labelNormal, member * 42, 4, 0);
            }
            g.drawRegion(nameBanner, 0, member * 12, 24, 12, 0, 8 + member * 42, 7, 0);
        }

        g.setColor(255, 255, 204);
        g.drawImage(goldIcon, 60, GameCanvas.screenHeight - 20, 0);
        // Gold is clamped to 999 for display, which is the same cap receiveItem applies.
        drawNumber(numberImage, gold, 76, GameCanvas.screenHeight - 16, g, 999);

        switch (infoPage) {
            case 1 -> {
                // Twelve 23 x 12 word cells are taken from consecutive 12 px rows of wordImage.
                // They form two columns at x 20 and x 110, spaced 18 px apart, and line up with
                // the drawNumber calls below.
                g.drawRegion(wordImage, 0, 0, 23, 12, 0, 20, 50, 0);
                g.drawRegion(wordImage, 0, 12, 23, 12, 0, 20, 68, 0);
                g.drawRegion(wordImage, 0, 24, 23, 12, 0, 20, 86, 0);
                g.drawRegion(wordImage, 0, 36, 23, 12, 0, 20, 104, 0);
                g.drawRegion(wordImage, 0, 48, 23, 12, 0, 20, 122, 0);
                g.drawRegion(wordImage, 0, 60, 23, 12, 0, 20, 140, 0);
                g.drawRegion(wordImage, 0, 72, 23, 12, 0, 110, 50, 0);
                g.drawRegion(wordImage, 0, 84, 23, 12, 0, 110, 68, 0);
                g.drawRegion(wordImage, 0, 96, 23, 12, 0, 110, 86, 0);
                g.drawRegion(wordImage, 0, 108, 23, 12, 0, 110, 104, 0);
                g.drawRegion(wordImage, 0, 120, 23, 12, 0, 110, 122, 0);
                g.drawRegion(wordImage, 0, 132, 23, 12, 0, 110, 140, 0);

                short attack = game.heroes[selectedHero].finalStats[3];
                short defense = game.heroes[selectedHero].finalStats[4];
                short strength = game.heroes[selectedHero].finalStats[0];
                short stamina = game.heroes[selectedHero].finalStats[2];
                short intellect = game.heroes[selectedHero].finalStats[1];
                short agility = game.heroes[selectedHero].finalStats[9];
                short hp = game.heroes[selectedHero].finalStats[5];
                short mp = game.heroes[selectedHero].finalStats[7];
                short fireResist = game.heroes[selectedHero].finalStats[10];
                short shockResist = game.heroes[selectedHero].finalStats[11];
                short iceResist = game.heroes[selectedHero].finalStats[12];
                short poisonResist = game.heroes[selectedHero].finalStats[13];
                short level = game.heroes[selectedHero].finalStats[14];
                // Integer percentage of base stat 15 over base stat 16; for example, 45 of 120
                // gives 37. Base stat 16 must not be 0, or the division throws
                // ArithmeticException. drawNumber then caps the result at 99, so a full bar also
                // shows 99.
                int expPercent = game.heroes[selectedHero].baseStats[15] * 100 / game.heroes[selectedHero].baseStats[16];

                drawNumber(numberImage, attack, 50, 50, g, 999);
                drawNumber(numberImage, defense, 50, 68, g, 999);
                drawNumber(numberImage, strength, 50, 86, g, 999);
                drawNumber(numberImage, stamina, 50, 104, g, 999);
                drawNumber(numberImage, intellect, 50, 122, g, 999);
                drawNumber(numberImage, agility, 50, 140, g, 999);
                drawNumber(numberImage, hp, 140, 50, g, 999);
                drawNumber(numberImage, mp, 140, 68, g, 999);
                // The four resistances are capped at 75 on display; the other stats are capped at
                // 999 and the level at 99.
                drawNumber(numberImage, fireResist, 140, 86, g, 75);
                drawNumber(numberImage, shockResist, 140, 104, g, 75);
                drawNumber(numberImage, iceResist, 140, 122, g, 75);
                drawNumber(numberImage, poisonResist, 140, 140, g, 75);
                drawNumber(numberImage, level, 20, 30, g, 99);
                drawNumber(numberImage, expPercent, 60, 30, g, 99);
                // Three postfix pieces follow the level and percentage at x 40, 77 and 88 on the
                // same row at y 30.
                g.drawRegion(postfixImage, 24, 0, 12, 12, 0, 40, 30, 0);
                g.drawRegion(postfixImage, 12, 0, 12, 12, 0, 77, 30, 0);
                g.drawRegion(postfixImage, 36, 0, 24, 12, 0, 88, 30, 0);
            }
            case 2 -> {
                g.setColor(182, 171, 151);
                g.drawString("武器", 4, 27, 0);
                g.drawString("手部", 4, 47, 0);
                g.drawString("头部", 4, 67, 0);
                g.drawString("身体", 4, 87, 0);
                g.drawString("足部", 4, 107, 0);

                for (int part = 0; part < 5; part++) {
                    if (game.heroes[selectedHero].equipNames[part] != null) {
                        // Titles are right-aligned by estimate: 11 px per character, ending at x
                        // 170. A 3-character title therefore starts at x 137.
                        int titleWidth = game.heroes[selectedHero].equipNames[part].length() * 11;
                        g.drawString("" + game.heroes[selectedHero].equipNames[part], 170 - titleWidth, 27 + part * 20, 0);
                    } else {
                        // The empty marker is a single character at x 159, the same as an 11 px
                        // title ending at x 170.
                        g.drawString("空", 159, 27 + part * 20, 0);
                    }
                }
            }
        }
    }

    /**
     * Stacks onto a slot whose stored name equals name and whose columns 0..13 and 16..18 match;
     * columns 14, 15, 20 and 21 are not compared. A stack grows by exactly 1 whatever count is,
     * while a new slot takes count as its quantity; a full bag takes nothing. name must be non-null.
     */
    final void addItem(String name, String info, short[] stats, short count) {
        boolean stacked = false;

        for (int i = 0; i < 25; i++) {
            short[] slotStats = itemGrid[i];
            String slotName = itemNames[i];

            boolean same = true;
            // equals(null) returns false, so a free slot, whose name clearSlot set to null, never
            // counts as a match.
            if (name.equals(slotName)) {
                for (int col = 0; col <= 13; col++) {
                    if (stats[col] != slotStats[col]) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    for (int col = 16; col < 19; col++) {
                        if (stats[col] != slotStats[col]) {
                            same = false;
                            break;
                        }
                    }
                }
            } else {
                same = false;
            }

            if (same) {
                itemGrid[i][19]++; // column 19 = quantity
                stacked = true;
                break;
            }
        }

        // Only when no stack matched does the first free slot get the item; the search order means
        // the lowest free index wins.
        if (!stacked) {
            nextSlot = -1;
            for (int slot = 0; slot < 25; slot++) {
                // A slot is free when its quantity column 19 is 0.
                if (itemGrid[slot][19] == 0) {
                    nextSlot = slot;
                    break;
                }
            }
            // With no free slot the bag is full and the item is not taken.
            if (nextSlot == -1) {
                return;
            }

            // The stored name is rebuilt from the rarity in column 21 before it is saved; the
            // stacking test above compares against these stored names.
            name = GameCanvas.decorateItemName(name, stats[21]);
            itemNames[nextSlot] = name;
            itemInfos[nextSlot] = info;

            // Attribute text covers only columns 0..9. Each non-zero value is appended as name +
            // "+" + value with no separator; for example, column 0 at 5 and column 3 at 12 give
            // attrName(0)+"+5"+attrName(3)+"+12".
            for (int attr = 0; attr <= 9; attr++) {
                if (stats[attr] != 0) {
                    if (itemAttrs[nextSlot] == null) {
                        itemAttrs[nextSlot] = attrName((byte) attr) + "+" + stats[attr];
                    } else {
                        itemAttrs[nextSlot] = itemAttrs[nextSlot] + attrName((byte) attr) + "+" + stats[attr];
                    }
                }
            }

            // Columns 16..18 hold skill ids into skillTable.skillNames. Each non-zero id appends entry 0
            // of that skill plus a level note.
            for (int skill = 0; skill < 3; skill++) {
                if (stats[skill + 16] != 0) {
                    if (itemSkills[nextSlot] == null) {
                        itemSkills[nextSlot] = game.skillTable.skillNames[stats[skill + 16]][0] + "+1技能等级  ";
                    } else {
                        itemSkills[nextSlot] = itemSkills[nextSlot] + game.skillTable.skillNames[stats[skill + 16]][0] + "+1技能等级  ";
                    }
                }
            }

            // All 22 columns are copied and then quantity column 19 is replaced by count, so
            // whatever stats[19] held is ignored.
            for (int col = 0; col < 22; col++) {
                itemGrid[nextSlot][col] = stats[col];
            }

            itemGrid[nextSlot][19] = count;
            nextSlot++;
        }

        // Runs after a stack or a new slot. The early return on a full bag skips it.
        game.checkQuestItem();
    }

    // 文字超出屏宽时两份首尾相接循环滚动
    private void drawAttrScroll(String text, Graphics g) {
        // Only text wider than screenWidth - 5 scrolls. Shorter text is still drawn at 5 +
        // attrScrollA, so it starts at x 5 only because onUpDown zeroes the offsets whenever the
        // selection moves.
        int textWidth = g.getFont().stringWidth(text);
        // The attribute line sits at y 170 on screenType 0 and y 282 otherwise, 20 px above
        // drawSkillScroll's line.
        int textY = Device.screenType == 0 ? 170 : 282;

        if (textWidth > GameCanvas.screenWidth - 5) {
            attrScrollA--;
            attrScrollB--;
            // Both resets test for exact equality, so the offsets must keep falling by exactly 1
            // per call; a larger step can skip the trigger value and the two copies stop wrapping.
            // This branch fires when the second copy's right end reaches mid-screen and moves copy
            // A to just past the right edge. With screenWidth 176 and textWidth 200, that happens
            // at attrScrollB = -405, and A then draws at x 186.
            if (5 + GameCanvas.screenWidth / 2 + textWidth + attrScrollB + textWidth == GameCanvas.screenWidth / 2) {
                attrScrollA = 5 + GameCanvas.screenWidth;
            } else if (5 + attrScrollA + textWidth == GameCanvas.screenWidth / 2 && attrScrollA > attrScrollB) {
                attrScrollB = -GameCanvas.screenWidth;
            }

            g.drawString(text, 5 + attrScrollA, textY, 0);
            g.drawString(text, 5 + GameCanvas.screenWidth / 2 + textWidth + attrScrollB, textY, 0);
        } else {
            // Text that fits skips both scroll updates, so its offsets stay at whatever onUpDown
            // last set.
            g.drawString(text, 5 + attrScrollA, textY, 0);
        }
    }

    /**
     * This uses the same two-copy scroll as drawAttrScroll, one line lower (y 190, or 302 on the
     * other screen type), and keeps its own pair of offsets. It leaves the colour at (251, 39, 83)
     * for whatever is drawn next.
     */
    private void drawSkillScroll(String text, Graphics g) {
        int textWidth = g.getFont().stringWidth(text);
        int textY = Device.screenType == 0 ? 190 : 302;

        if (textWidth > GameCanvas.screenWidth - 5) {
            skillScrollA--;
            skillScrollB--;
            // The trigger conditions are the same as in drawAttrScroll, applied to the skill
            // offsets, so the same worked numbers hold.
            if (5 + GameCanvas.screenWidth / 2 + textWidth + skillScrollB + textWidth == GameCanvas.screenWidth / 2) {
                skillScrollA = 5 + GameCanvas.screenWidth;
            } else if (5 + skillScrollA + textWidth == GameCanvas.screenWidth / 2 && skillScrollA > skillScrollB) {
                skillScrollB = -GameCanvas.screenWidth;
            }

            g.setColor(251, 39, 83);
            g.drawString(text, 5 + skillScrollA, textY, 0);
            g.drawString(text, 5 + GameCanvas.screenWidth / 2 + textWidth + skillScrollB, textY, 0);
        } else {
            g.setColor(251, 39, 83);
            g.drawString(text, 5 + skillScrollA, textY, 0);
        }
    }

    /**
     * top is the y where the skill detail area begins. The detail text is centred vertically
     * between it and the bottom of the screen.
     */
    private void drawSkillList(int top, Graphics g) {
        try {
            if (labelSelected == null) {
                labelSelected = Image.createImage("/sys/label_2.png");
            }
            if (labelNormal == null) {
                labelNormal = Image.createImage("/sys/label_1.png");
            }
            if (nameBanner == null) {
                nameBanner = Image.createImage("/sys/name.png");
            }
        } catch (IOException e) {
            System.out.println("label load error");
        }

        // Same party tabs as drawEquipSlots and drawProfilePage, at a 42 px spacing.
        for (int member = 0; member < GameCanvas.partySize; member++) {
            if (member == selectedHero) {
                g.drawImage(labelSelected, member * 42, 4, 0);
            } else {
                g.drawImage(labelNormal, member * 42, 4, 0);
            }
            g.drawRegion(nameBanner, 0, member * 12, 24, 12, 0, 8 + member * 42, 7, 0);
        }

        g.setColor(187, 187, 183);

        // Row i shows skill slot i + skillScroll. onUpDown keeps skillCursor + skillScroll at 29 or below,
        // the last of the 30 slots addMagic scans.
        for (int i = 0; i < visibleRows; i++) {
            // Slot id -1 marks an empty skill slot, drawn as a placeholder with its slot number.
            if (game.heroes[selectedHero].skillIds[i + game.skillScroll] == -1) {
                g.drawString("空技能栏" + (i + game.skillScroll), 4, 24 + i * (GameCanvas.lineHeight + 8), 0);
            } else {
                // A skill with scope 1 gets its label in blue; the colour goes back to grey before
                // the level so only the label is tinted.
                if (game.heroes[selectedHero].skillScopes[i + game.skillScroll] == 1) {
                    g.setColor(58, 158, 217);
                }
                g.drawString(game.heroes[selectedHero].skillLabels[i + game.skillScroll], 4, 24 + i * (GameCanvas.lineHeight + 8), 0);
                g.setColor(187, 187, 183);
                g.drawString("" + game.heroes[selectedHero].skillLevels[i + game.skillScroll] + "级", GameCanvas.screenWidth - 4, 24 + i * (GameCanvas.lineHeight + 8), 24);
            }
        }
        // 16777215 is 0xFFFFFF, white, for the detail line of the skill under the cursor.
        g.setColor(16777215);
        if (game.heroes[selectedHero].skillTexts[skillCursor + game.skillScroll] != null) {
            String scope = game.heroes[selectedHero].skillScopes[skillCursor + game.skillScroll] == 1 ? "群体" : "单体";
            // Anchor 17 is TOP | HCENTER, centred on screenWidth / 2. Example: top 166, screen
            // height 208 and lineHeight 12 give y = 166 + 21 - 6 = 181.
            g.drawString(scope + "," + game.heroes[selectedHero].skillTexts[skillCursor + game.skillScroll], GameCanvas.screenWidth / 2, top + (GameCanvas.screenHeight - top) / 2 - GameCanvas.lineHeight / 2, 17);
        }
    }

    /**
     * Converts an incoming drop record into a bag stats row. data[1..14] become columns 0..13,
     * data[15] becomes 14, data[16] becomes type column 15, data[17] becomes rarity column 21, and
     * data[0] becomes level column 20. texts[0] and texts[1] give the name and info.
     */
    final void receiveItem(short[] data, String[] texts) {
        short[] stats = new short[22];

        // data[16] == -3 表示金币
        if (data[16] != -3) {
            String name = texts[0];
            String info = texts[1];

            // The shift by one is because data[0] holds the level, not an attribute.
            for (int col = 0; col <= 13; col++) {
                stats[col] = data[col + 1];
            }

            stats[14] = data[15];
            stats[15] = data[16];
            stats[21] = data[17];
            stats[20] = data[0];

            // The skill count grows with level: 0 below 10, 1 for 10..24, 2 for 25..34, and 3 from
            // 35. Example: level 30 with firstSkill 7 sets columns 16 and 17 to 7 and 8.
            byte level = (byte) data[0];
            int skillCount = 0;
            if (level >= 10 && level < 25) {
                skillCount = 1;
            } else if (level >= 25 && level < 35) {
                skillCount = 2;
            } else if (level >= 35) {
                skillCount = 3;
            }

            // nextInt() % 26 lies in -25..25, so after abs and bumping 0 to 1 the first id is
            // 1..25. Up to three consecutive ids follow, so skillTable.skillNames needs entries up to
            // 27.
            byte firstSkill = (byte) Math.abs(game.random.nextInt() % 26);
            if (firstSkill == 0) {
                firstSkill = 1;
            }

            for (int k = 0; k < skillCount; k++) {
                stats[k + 16] = (short) (firstSkill + k);
            }

            // Only rarities 0..3 are rerolled, and only for level 5 and up; rarity 4 or more, and
            // any item below level 5, keeps data[17].
            if (stats[21] < 4 && stats[21] >= 0) {
                // The roll is 0..9, but 0 comes from only one remainder while 1..9 each come from
                // two, so 0 is about half as likely as the other values. At level 20 and up, rolls
                // 0..2, 3..5, 6..8 and 9 give rarity 0, 1, 2 and 3.
                int roll = Math.abs(game.random.nextInt() % 10);
                if (level >= 5 && level < 10) {
                    if (roll <= 5) {
                        stats[21] = 0;
                    } else if (roll <= 8) {
                        stats[21] = 1;
                    } else {
                        stats[21] = 2;
                    }
                } else if (level >= 10 && level < 20) {
                    if (roll <= 4) {
                        stats[21] = 0;
                    } else if (roll <= 7) {
                        stats[21] = 1;
                    } else if (roll <= 9) {
                        stats[21] = 2;
                    } else {
                        stats[21] = 3;
                    }
                } else if (level >= 20) {
                    if (roll <= 2) {
                        stats[21] = 0;
                    } else if (roll <= 5) {
                        stats[21] = 1;
                    } else if (roll <= 8) {
                        stats[21] = 2;
                    } else {
                        stats[21] = 3;
                    }
                }
            }
            // Each received item enters the bag as a single unit; addItem either stacks it or
            // places it with quantity 1.
            short count = 1;
            addItem(name, info, stats, count);
        } else {
            // data[15] holds the amount. It is capped at 999, the same cap drawProfilePage passes to
            // drawNumber.
            gold += data[15];
            if (gold > 999) {
                gold = 999;
            }
        }
    }

    /**
     * Loads the three board images once, then draws the board, a red marker at row game.direction,
     * and five 29 x 20 word cells stacked at the same 29 px pitch from y 30, so direction 0..4
     * lines the marker up with a cell.
     */
    final void drawBoard(Graphics g) {
        try {
            if (boardImage == null) {
                boardImage = Image.createImage("/board.png");
            }
            if (redCircle == null) {
                redCircle = Image.createImage("/redCircle.png");
            }
            if (boardWord == null) {
                boardWord = Image.createImage("/boardWord.png");
            }
        } catch (IOException e) {
            System.out.println("Board load Error");
        }

        g.drawImage(boardImage, 0, 0, 0);
        g.drawImage(redCircle, 4, 30 + game.direction * 29, 0);
        for (int word = 0; word < 5; word++) {
            g.drawRegion(boardWord, word * 29, 0, 29, 20, 0, 4, 30 + word * 29, 0);
        }
    }

    /**
     * With equipHero -1, the first slot whose name isDragonBone accepts is upgraded; otherwise
     * part 0 of that hero's equipment is, followed by computeFinalStats. Column 0 gains level/10 +
     * 1 and column 3 three times that, so level 8 gives +1/+3 and level 18 gives +2/+6. Columns
     * 10..13 each gain 1. Levels 8 and 18 rename the weapon and set weaponRenamed, the same thresholds
     * dragonWeaponName uses.
     */
    final void upgradeEquip(byte level) {
        if (equipHero == -1) {
            for (int slot = 0; slot < 25; slot++) {
                // The null check has to come first, because isDragonBone calls equals on the name.
                if (itemNames[slot] == null || !isDragonBone(itemNames[slot])) {
                    continue;
                }

                itemGrid[slot][0] += level / 10 + 1;
                itemGrid[slot][3] += (level / 10 + 1) * 3;
                itemGrid[slot][10]++;
                itemGrid[slot][12]++;
                itemGrid[slot][13]++;
                itemGrid[slot][11]++;
                if (level == 8) {
                    itemNames[slot] = "龙骨剑";
                    game.weaponRenamed = true;
                } else if (level == 18) {
                    game.weaponRenamed = true;
                    itemNames[slot] = "龙神剑";
                }
                // Only the first matching bag slot is upgraded, even when several hold a
                // dragon-bone name.
                break;
            }
        } else {
            game.heroes[equipHero].equipmentStats[0][0] += level / 10 + 1;
            game.heroes[equipHero].equipmentStats[0][3] += (level / 10 + 1) * 3;
            game.heroes[equipHero].equipmentStats[0][10]++;
            game.heroes[equipHero].equipmentStats[0][11]++;
            game.heroes[equipHero].equipmentStats[0][12]++;
            game.heroes[equipHero].equipmentStats[0][13]++;
            // Final stats are refreshed only in the hero branch; the bag branch changes itemGrid
            // alone.
            game.heroes[equipHero].computeFinalStats();
            if (level == 8) {
                game.heroes[equipHero].equipNames[0] = "龙骨剑";
                game.weaponRenamed = true;
            } else if (level == 18) {
                game.heroes[equipHero].equipNames[0] = "龙神剑";
                game.weaponRenamed = true;
            }
        }
    }

    /**
     * Exact match against the three names upgradeEquip and dragonWeaponName use; name must not be
     * null.
     */
    static boolean isDragonBone(String name) {
        return name.equals("龙骨刺") || name.equals("龙骨剑") || name.equals("龙神剑");
    }

    /**
     * Level below 8 gives the first name, 8..17 the second, and 18 or more the third; for example,
     * level 12 gives the second.
     */
    static String dragonWeaponName(byte level) {
        return level >= 8 ? (level >= 18 ? "龙神剑" : "龙骨剑") : "龙骨刺";
    }

    /**
     * Names for stats columns 0..13, used by addItem for attribute text; any other index gives the
     * placeholder in the default case.
     */
    static String attrName(byte attr) {
        return switch (attr) {
            case 0 -> "力量";
            case 1 -> "智力";
            case 2 -> "体力";
            case 3 -> "攻击";
            case 4 -> "防御";
            case 5 -> "血量";
            case 6 -> "血量上限";
            case 7 -> "魔法";
            case 8 -> "魔法上限";
            case 9 -> "敏捷";
            case 10 -> "火抗";
            case 11 -> "电抗";
            case 12 -> "冰抗";
            case 13 -> "毒抗";
            default -> "空属性";
        };
    }

    /**
     * A skill the hero already has gains one level; otherwise it goes into the first slot whose id
     * is -1, and with all 30 slots taken it is dropped. For ids below 8, reaching level 5 while
     * skillScopes is 0 upgrades the skill once: level returns to 1, skillScopes becomes 1 (blue and 群体
     * in drawSkillList), and the label changes.
     */
    final void addMagic(byte hero, byte magicId) {
        boolean found = false;

        // The scan stops at the first slot holding magicId, so a skill is never counted in two
        // slots.
        for (int slot = 0; slot < 30; slot++) {
            if (game.heroes[hero].skillIds[slot] == magicId) {
                found = true;
                System.out.println("列表中找到已存在的魔法ID=" + magicId + " 处理结果:该魔法等级+1");
                game.heroes[hero].skillLevels[slot]++;
                // Example: a skill at level 4 with scope 0 reaches 5 here, drops to 1 and gets
                // scope 1. After that the scope test fails, so later levels simply keep climbing.
                if (magicId < 8 && game.heroes[hero].skillLevels[slot] >= 5 && game.heroes[hero].skillScopes[slot] == 0) {
                    game.heroes[hero].skillLevels[slot] = 1;
                    game.heroes[hero].skillScopes[slot] = 1;
                    String[] labels = game.heroes[hero].skillLabels;
                    String upgradedName;
                    switch (magicId) {
                        case 1:
                            upgradedName = "天雷闪";
                            break;
                        case 2:
                            upgradedName = "烈火炎爆";
                            break;
                        case 3:
                            upgradedName = "寒冰阵";
                            break;
                        case 4:
                            upgradedName = "死亡瘟疫";
                            break;
                        case 5:
                            upgradedName = "永恒之眠";
                            break;
                        case 6:
                            upgradedName = "精灵之水";
                            break;
                        case 7:
                            upgradedName = "神圣之光";
                            break;
                        default:
                            upgradedName = "名称错误";
                    }
                    labels[slot] = upgradedName;
                }
                break;
            }
        }

        if (!found) {
            for (int slot = 0; slot < 30; slot++) {
                // A new skill takes the first slot whose id is -1. Its level is not written here,
                // and with no free slot the call changes nothing.
                if (game.heroes[hero].skillIds[slot] == -1) {
                    game.heroes[hero].skillIds[slot] = magicId;
                    // The label and detail text come from entries 0 and 1 of
                    // skillTable.skillNames[magicId].
                    game.heroes[hero].skillLabels[slot] = game.skillTable.skillNames[magicId][0];
                    game.heroes[hero].skillTexts[slot] = game.skillTable.skillNames[magicId][1];
                    break;
                }
            }
        }
    }
}
