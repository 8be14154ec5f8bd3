/**
 * Models a rectangular tile region with member units, generated site units and a 32-byte slot
 * table laid out as eight four-byte records. scanTerrain fills in the derived geometry,
 * per-terrain counts, scanData coordinates and the dominant source kind. recalcValues then scores
 * every member unit against those counts, and addUnit and removeUnit rebuild the units array
 * before rerunning recalcValues and recalcUpkeep. adjustSites is a periodic step that decays
 * growth, updates value and adds or removes at most one site per call. Each method other than the
 * constructor first compares a static key with an entry of Constants.checkValues and returns a
 * default value when they differ.
 */
public class Region
{
    public int ownerId;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int centerX;
    public int centerY;
    /**
     * Tile count of the inclusive rectangle, set by scanTerrain; adjustSites divides by it.
     */
    public int area;
    public boolean active;
    public int id;
    /**
     * Fixed point with 9 fractional bits, clamped by adjustSites to 0..51200, so getLevel yields
     * 0..100.
     */
    public int value;
    /**
     * Same 9-bit fixed point; scanTerrain starts it at 51200 when a source is found, and
     * adjustSites decays it and pins it at 1 once it reaches 512 or below.
     */
    public int growth;
    public int dominantKind;
    public int nearestKind;
    public Unit[] units;
    public Unit[] sites;
    /**
     * Eight four-byte records: byte 0 holds a unit id, byte 2 a state that recalcUpkeep charges
     * only when it is 1, and byte 3 a multiplier for that charge.
     */
    public byte[] slots;
    /**
     * Offset of the current record in slots, or -1 when there is none; advanceCursor moves it in
     * steps of 4.
     */
    public int cursor = -1;
    public int cursorState;
    /**
     * Filled by scanTerrain: x,y pairs for nine structure entries at indices 0..17, and the source
     * tile at 18 and 19.
     */
    public byte[] scanData;
    public int reserve;
    public int upkeep;
    public int idleTicks;
    public int startTick;
    /**
     * Null until scanTerrain runs, and recalcValues does nothing while it is null.
     */
    public int[] terrainCounts;

    // Indices into a unit's warnings array, and their count
    public int warnZoneKind2 = 0;
    public int warnZoneOther = 1;
    public int warnNeed3Short = 2;
    public int warnNeedsShort = 3;
    public int warnSpecialShort = 4;
    public int warnHarmed = 5;
    public int warningCount = 6;

    // Each method only runs when its key matches the corresponding check value
    public static int keyA = 3491;
    public static int keyB = 47372;
    public static int keyC = 47372;
    public static int keyD = 25548;

    /**
     * With scanData zeroed, isSlotFree returns false for any slot that has a structure entry until
     * scanTerrain runs.
     */
    public Region()
    {
        units = new Unit[0];
        sites = new Unit[0];
        scanData = new byte[20];
        slots = new byte[32];
    }

    public final void addUnit(Unit unit)
    {
        if (keyC != Constants.checkValues[16])
        {
            return;
        }

        // Appends to a copy that is one element longer, so insertion order is kept and indexOfUnit
        // reports positions in that order.
        Unit[] newUnits = new Unit[units.length + 1];
        System.arraycopy(units, 0, newUnits, 0, units.length);

        newUnits[units.length] = unit;
        units = newUnits;
        recalcValues();
        recalcUpkeep();
    }

    public final boolean hasFlags()
    {
        if (keyB != Constants.checkValues[15])
        {
            return false;
        }

        int index = 0;

        // Looks only at byte 0 of each record and returns true when any record holds a nonzero id.
        do
        {
            if (slots[index] != 0)
            {
                return true;
            }
        }
        while ((index += 4) < 32);

        return false;
    }

    public final int indexOfUnit(int id)
    {
        if (keyB != Constants.checkValues[15])
        {
            return 0;
        }

        for (int i = 0; i < units.length; ++i)
        {
            if (units[i].id == id)
            {
                return i;
            }
        }

        return -1;
    }

    public final int getGrowthLevel()
    {
        if (keyC != Constants.checkValues[16])
        {
            return 0;
        }

        return growth >> 9;
    }

    public final void advanceCursor()
    {
        if (keyD != Constants.checkValues[17])
        {
            return;
        }

        // Records the time so that tickUpdate waits more than 512 ticks before scanning again.
        startTick = Unit.currentTime;

        // Steps to the next record whose byte 0 is positive; callers start at record 0 by setting
        // cursor to -4. Example: if only slots[8] is set, cursor goes 0, 4, 8 and stops there with
        // cursorState -1. Running past 32 resets the cursor to -1 and cursorState to 0.
        do
        {
            if ((cursor += 4) >= slots.length)
            {
                cursorState = 0;
                cursor = -1;

                return;
            }
        }
        while (slots[cursor] <= 0);

        cursorState = -1;
    }

    public final void tickUpdate()
    {
        if (keyB != Constants.checkValues[15])
        {
            return;
        }

        active = false;

        // Scans only when idleTicks is 0 and more than 512 ticks have passed; advanceCursor resets
        // startTick whether or not it finds a record.
        if (idleTicks == 0 && Unit.currentTime - startTick > 512)
        {
            cursor = -4;
            advanceCursor();

            // A non-negative cursor means an occupied record was found, so an event fires and
            // activate opens the dialog.
            if (cursor >= 0)
            {
                Unit.triggerEvent(48);
                activate(225);

                return;
            }
        }
    }

    public final void adjustSites()
    {
        if (keyA != Constants.checkValues[14])
        {
            return;
        }

        // Game modes 0 through 2 skip the whole update.
        if (Unit.gameMode >= 0 && Unit.gameMode < 3)
        {
            return;
        }

        // Growth decays by 8, 6 or 4 per call for dominant kind 1, kind 2 and any other kind. Once
        // it crosses 512, the source tile at scanData[18..19] keeps its low three bits and gets a
        // new kind code in the bits above.
        if (growth > 512)
        {
            growth -= dominantKind == 1 ? 8 : dominantKind == 2 ? 6 : 4;

            if (growth <= 512)
            {
                growth = 1;
                Unit.tileFlags[scanData[18]][scanData[19]] = (byte)((Unit.tileFlags[scanData[18]][scanData[19]] & 7) | (dominantKind == 1 ? 8 : dominantKind == 2 ? 9 : 10) << 3);
            }

            // Example: kind 1, growth 10240 and area 100 give 1*10240*75*20/100/100 = 1536, which
            // shifted by 9 subtracts 3.
            value -= dominantKind * growth * 75 * 20 / 100 / area >> 9;
        }

        value += 5;

        for (int i = 0; i < units.length; ++i)
        {
            // Each member's output adds output*10/area, so larger regions gain less from the same
            // units.
            value += units[i].output * 10 / area;
        }

        if (value < 0)
        {
            value = 0;
        }

        if (value > 51200)
        {
            value = 51200;
        }

        // The target site count is level*area/900. Example: level 100 and area 90 give 10, so with
        // 7 sites missingSites is 3.
        int missingSites = (value >> 9) * area / 900 - sites.length;

        if (missingSites > 0)
        {
            // At most one site is added per call, and none once ten exist.
            if (sites.length >= 10)
            {
                return;
            }

            int siteX = minX + GameCanvas.randomInt(maxX - minX);
            int siteY = minY + GameCanvas.randomInt(maxY - minY);

            // When the random tile clashes with an existing site, siteX becomes 0 before the
            // placement check.
            for (int i = 0; i < sites.length; ++i)
            {
                if (sites[i].tileX == siteX && sites[i].tileY == siteY)
                {
                    siteX = 0;

                    break;
                }
            }

            if (Unit.canPlaceSite(siteX, siteY))
            {
                Unit siteUnit = Unit.createUnit(8);

                if (siteUnit != null)
                {
                    // Positions take 8 fractional bits, so tile coordinates are shifted left by 8.
                    siteUnit.setPosition(siteX << 8, siteY << 8);

                    Unit[] newSites = new Unit[sites.length + 1];
                    System.arraycopy(sites, 0, newSites, 0, sites.length);

                    newSites[sites.length] = siteUnit;
                    sites = newSites;
                }
            }
        }
        else if (missingSites < 0)
        {
            // Each call removes only the last site, destroying it before the array is shortened.
            Unit[] newSites = new Unit[sites.length - 1];
            Unit.destroyUnit(sites[newSites.length]);

            System.arraycopy(sites, 0, newSites, 0, newSites.length);
            sites = newSites;
        }
    }

    public final int getUpkeep()
    {
        if (keyB != Constants.checkValues[15])
        {
            return 0;
        }

        return upkeep;
    }

    public final void scanTerrain()
    {
        if (keyA != Constants.checkValues[14])
            return;

        // The region gets an id on its first scan.
        if (id == 0)
        {
            assignId();
        }

        nearestKind = 0;
        centerX = (minX + maxX) / 2;
        centerY = (minY + maxY) / 2;
        area = (maxX - minX + 1) * (maxY - minY + 1);
        // Fresh buffers keep counts and coordinates from an earlier scan from carrying over.
        byte[] data = new byte[20];
        terrainCounts = new int[50];
        dominantKind = 0;

        for (int i = minX; i <= maxX; ++i)
        {
            for (int j = minY; j <= maxY; ++j)
            {
                int tileObject = Unit.getTileObject(i, j);

                if (tileObject != 0)
                {
                    // Tile objects 47..55 are counted at indices 17..25, which recalcValues reads
                    // as the supplies of nine specials.
                    if (tileObject >= 47 && tileObject <= 55)
                    {
                        ++terrainCounts[17 + tileObject - 47];
                    }
                    else
                    {
                        // Otherwise the object is matched against nine structure entries; a match
                        // stores the tile in that entry's pair, and the last match in scan order
                        // wins.
                        int k = 0;

                        do
                        {
                            if (tileObject == Unit.structureTable[13 * k + 3])
                            {
                                data[k *2] = (byte)i;
                                data[k * 2 + 1] = (byte)j;
                            }
                        }
                        while (++k < 9);
                    }
                }

                ++terrainCounts[Unit.getTerrainType(i, j)];

                if (nearestKind == 0)
                {
                    // Takes the first nonzero zone kind found, scanning by column and then by row.
                    nearestKind = Unit.getZoneKind(i, j);
                }
            }
        }

        // The walk starts just above the top-left corner. It goes right along the row above, down
        // the column to the right, left along the row below and up the column to the left, and
        // ends on a match or when j rises past minY on the left side.
        int i = minX;
        int j = minY - 1;
        int sourceKind;

        // Walk the ring of tiles around the region looking for a source owned by it
        while (true)
        {
            sourceKind = Unit.getSourceKind(Unit.getTileObject(i, j));

            if (sourceKind > 0 && Unit.getRegionAt(i, j) == this)
            {
                data[18] = (byte)i;
                data[19] = (byte)j;
                dominantKind = sourceKind;

                break;
            }

            if (j == minY - 1)
            {
                ++i;
            }

            if (i == maxX + 1)
            {
                ++j;
            }

            if (j == maxY + 1)
            {
                --i;
            }

            if (i == minX - 1 && --j < minY)
            {
                break;
            }
        }

        // A newly found source starts growth at 51200 only if growth was never set.
        if (dominantKind != 0 && growth == 0)
        {
            growth = 51200;
        }

        scanData = data;

        // Index 16 is the x of the ninth structure entry; when it is not positive, idleTicks is
        // reset.
        if (scanData[16] <= 0)
        {
            idleTicks = 0;
        }

        recalcValues();
    }

    public final void assignId()
    {
        if (keyD != Constants.checkValues[17])
        {
            return;
        }

        // Picks the smallest positive id not used by any region in Unit.regions, checking each
        // candidate against every region.
        int newId = 1;

        while (true)
        {
            int existingIndex = -1;

            for (int i = 0; i < Unit.regions.length; ++i)
            {
                if (Unit.regions[i].id == newId)
                {
                    existingIndex = i;

                    break;
                }
            }

            if (existingIndex == -1)
            {
                id = newId;

                return;
            }

            ++newId;
        }
    }

    public final int totalLoad()
    {
        if (keyB != Constants.checkValues[15])
        {
            return 0;
        }

        int sum = 0;

        for (int i = 0; i < units.length; ++i)
        {
            sum += units[i].getLoad();
        }

        return sum;
    }

    public final void removeUnit(Unit unit)
    {
        if (keyC != Constants.checkValues[16])
        {
            return;
        }

        // Removing the owner resets idleTicks.
        if (ownerId == unit.id)
        {
            idleTicks = 0;
        }

        // The unit must be a member: the result is one shorter, and entries after the match shift
        // down by one.
        Unit[] newUnits = new Unit[units.length - 1];
        boolean removed = false;

        for (int i = 0; i < units.length; ++i)
        {
            if (units[i] == unit)
            {
                removed = true;
            }
            else
            {
                newUnits[removed ? i - 1 : i] = units[i];
            }
        }

        int slotIndex = 0;

        // Frees every record whose byte 0 equals the removed unit's id.
        do
        {
            if (slots[slotIndex] == unit.id)
            {
                slots[slotIndex] = 0;
            }
        }
        while ((slotIndex += 4) < 32);

        units = newUnits;
        recalcValues();
        recalcUpkeep();
    }

    public final void recalcValues()
    {
        if (keyA != Constants.checkValues[14])
        {
            return;
        }

        // Nothing is scored before the first scan or when there are no members.
        if (terrainCounts == null || units.length == 0)
        {
            return;
        }

        // Keeps each unit's previous score (total divided by weight) so the change can be
        // signalled after rescoring.
        int[] oldValues = new int[units.length];

        for (int i = 0; i < oldValues.length; ++i)
        {
            if (units[i].scoreWeight != 0)
            {
                oldValues[i] = units[i].scoreTotal / units[i].scoreWeight;
            }
        }

        // Row k is one need: column 0 is supply from terrain counts 2, 3, 4 and 5+6, column 1 is
        // the summed positive demand, and column 2+i is unit i's stat. In levelAdjust, indices
        // 0..3 hold need ratios, 6 the need count, 7 the special bonus sum and 8 the special
        // count.
        int[][] levelData = new int[4][2 + units.length];
        int[][] levelAdjust = new int[units.length][9];
        levelData[0][0] = terrainCounts[2];
        levelData[1][0] = terrainCounts[3];
        levelData[2][0] = terrainCounts[4];
        levelData[3][0] = terrainCounts[5] + terrainCounts[6];

        for (int i = 0; i < units.length; ++i)
        {
            int offset = units[i].type * 6;

            for (int k = 0; k < 4; ++k)
            {
                int val = Unit.unitTypeStats[offset + k];
                levelData[k][2 + i] = val;

                if (val > 0)
                {
                    levelData[k][1] += val;
                }
            }
        }

        for (int i = 0; i < units.length; ++i)
        {
            int[] adjust = levelAdjust[i];
            // A fresh array clears the previous warnings, which are indexed by the warn fields.
            units[i].warnings = new int[warningCount];

            for (int k = 0; k < 4; ++k)
            {
                if (levelData[k][2 + i] > 0)
                {
                    // Supply as a percentage of total demand, capped at 100. Example: supply 30
                    // and demand 60 give 50 and a shortfall warning.
                    int ratio = 100 * levelData[k][0] / levelData[k][1];

                    if (ratio > 100)
                    {
                        ratio = 100;
                    }

                    if (ratio < 100)
                    {
                        if (k == 3)
                        {
                            units[i].warnings[warnNeed3Short] = 376;
                        }
                        else
                        {
                            units[i].warnings[warnNeedsShort] = 377;
                        }
                    }

                    adjust[k] = ratio;
                    ++adjust[6];
                }
            }
        }

        int special = 0;

        do
        {
            // Each of the nine specials has a type mask from itemTable, and its supply is split
            // among the matching units. Example: 2 tiles shared by 4 units gives a bonus of 50.
            int mask = Unit.itemTable[7 * (18 + special) + 5];
            int matchCount = 0;

            for (int i = 0; i < units.length; ++i)
            {
                if ((1 << units[i].type & mask) != 0)
                {
                    ++matchCount;
                }
            }

            if (matchCount > 0)
            {
                int bonus = 100 * terrainCounts[17 + special] / matchCount;

                if (bonus > 100)
                {
                    bonus = 100;
                }

                for (int i = 0; i < units.length; ++i)
                {
                    if ((1 << units[i].type & mask) != 0)
                    {
                        if (bonus < 100)
                        {
                            units[i].warnings[warnSpecialShort] = 381;
                        }

                        levelAdjust[i][7] += bonus;
                        ++levelAdjust[i][8];
                    }
                }
            }
        }
        while (++special <= 8);

        for (int i = 0; i < units.length; ++i)
        {
            int offset = units[i].type * 6;
            int[] adjust = levelAdjust[i];
            // The average need ratio is scaled by 25. Example: ratios 100 and 50 over two needs
            // give 1875.
            int computed = 25 * (adjust[0] + adjust[1] + adjust[2] + adjust[3]) / adjust[6];
            int divisor = 25;

            for (int k = 0; k < 4; ++k)
            {
                if (levelData[k][2 + i] < 0 && levelData[k][0] > 0)
                {
                    // A negative stat with supply present scales the score by (stat+supply)/stat.
                    // Example: stat -10 and supply 4 turn 1875 into 1875*-6/-10 = 1125, and supply
                    // larger than the stat's size makes the score negative, which clamps it to 0.
                    computed = computed * (levelData[k][2 + i] + levelData[k][0]) / (levelData[k][2 + i]);
                    units[i].warnings[warnHarmed] = 378;

                    if (computed < 0)
                    {
                        computed = 0;
                    }
                }
            }

            if (levelAdjust[i][8] != 0)
            {
                divisor += 30;
                computed += 30 * (adjust[7] / adjust[8]);
            }

            byte terrainPref = Unit.unitTypeStats[offset + 4];
            // Terrain preference has weight 15: a match, or no preference, adds 1500, which is 100
            // at that weight; a mismatch sets a warning instead.
            divisor += 15;

            if (terrainPref != 0 && nearestKind != terrainPref)
            {
                if (terrainPref == 2)
                {
                    units[i].warnings[warnZoneKind2] = 379;
                }
                else
                {
                    units[i].warnings[warnZoneOther] = 380;
                }
            }
            else
            {
                computed += 1500;
            }

            units[i].scoreTotal = computed;
            // The weight is 25 for needs, plus 30 when specials apply, plus 15 for terrain, plus
            // 30 more, so the shown score is total divided by 70 or 100.
            units[i].scoreWeight = divisor + 30;

            if (oldValues[i] != 0)
            {
                // A rise shows indicator 25 and a fall shows 24; units with no previous score show
                // nothing.
                int diff = computed / (divisor + 30) - oldValues[i];

                if (diff > 0)
                {
                    units[i].showIndicator(25);
                }
                else if (diff < 0)
                {
                    units[i].showIndicator(24);
                }
            }
        }
    }

    public final int getStatusCode()
    {
        if (keyA != Constants.checkValues[14])
        {
            return 0;
        }

        // An active region outside game modes 0..4 reports 219 first. Otherwise growth of 1..512
        // gives 238 and 513..10239 gives 237.
        if ((Unit.gameMode < 0 || Unit.gameMode > 4) && active)
        {
            return 219;
        }

        if (growth > 0)
        {
            if (growth <= 512)
            {
                return 238;
            }

            if (growth < 10240)
            {
                return 237;
            }
        }

        return 0;
    }

    public final void activate(int location)
    {
        if (keyB != Constants.checkValues[15])
        {
            return;
        }

        // Does nothing while another dialog is open; the region is selected before the dialog is
        // built.
        if (Unit.activeDialog == null)
        {
            Unit.selectedRegion = this;
            Unit.openDialog(Unit.buildDialog(location));
        }
    }

    public final boolean isSlotFree(int slot)
    {
        if (keyD != Constants.checkValues[17])
        {
            return false;
        }

        // A slot whose structure entry is not positive counts as free; otherwise it is free only
        // if scanTerrain recorded a positive x for that structure.
        if (Unit.structureTable[13 * slot + 3] <= 0)
        {
            return true;
        }

        if (scanData[slot * 2] <= 0)
        {
            return false;
        }

        return true;
    }

    public final int getLevel()
    {
        if (keyC != Constants.checkValues[16])
        {
            return 0;
        }

        return value >> 9;
    }

    public final void resetFlags()
    {
        if (keyA != Constants.checkValues[14])
        {
            return;
        }

        active = true;
        // Sets byte 2 of all eight records to 4, a state that recalcUpkeep does not charge.
        int i = 2;

        do
        {
            slots[i] = 4;
        }
        while ((i += 4) < 32);

        recalcUpkeep();
    }

    public final void recalcUpkeep()
    {
        if (keyD != Constants.checkValues[17])
        {
            return;
        }

        // Example: if getCost(5) is 10 and getCost(3) is 7, three members and one state-1 record
        // with byte 3 equal to 2 give 30 + 14 = 44.
        upkeep = Unit.getCost(5) * units.length;
        int i = 0;

        do
        {
            if (slots[i + 2] == 1)
            {
                upkeep += slots[i + 3] * Unit.getCost(3);
            }
        }
        while ((i += 4) < 32);

        // Marks shared stats changed after every recalculation, even when upkeep stays the same.
        Unit.statsChanged = true;
    }

    public final String getKindName()
    {
        if (keyA != Constants.checkValues[14])
            return null;

        // Kinds 1 and 2 have their own text; every other kind, including 0 when no source was
        // found, uses text 122.
        switch (dominantKind)
        {
            case 1:

                return Unit.getText(120);

            case 2:

                return Unit.getText(121);
        }

        return Unit.getText(122);
    }
}
