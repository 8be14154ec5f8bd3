/*
 * Checks the Region rules directly against Unit's static world tables, with no emulator running.
 * Each test starts from a setup that fills every tile with one terrain and zone, builds a single 4
 * by 4 region, and resets the unit list, dialog, mode and clock. These are shared statics that
 * would otherwise carry over between tests. Tests then change tiles or units, call the region's
 * scan, site, value, upkeep or tick methods, and compare the resulting fields with hand-worked
 * numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The region rules, on a small world made by hand (no phone needed). */
public class RegionTest {
    Region region;

    /** One region at x 1..4, y 1..4 on terrain 1, zone 2; its growth is left at 0. */
    @Before
    public void world() {
        // Texts and unit tables are loaded again for each test, and several checks compare against
        // getText results.
        Game.loadTexts();
        Unit.initTables();
        // Unit state is static, so it is reset here; mode 3 is one in which adjustSites acts, as
        // the mode 2 check further down shows.
        Unit.list = new Unit[0];
        Unit.activeDialog = null;
        Unit.gameMode = 3;
        Unit.currentTime = 0;
        for (int x = 0; x < Unit.MAP_WIDTH; x++) {
            for (int y = 0; y < Unit.MAP_HEIGHT; y++) {
                // Terrain sits above the low three bits and the zone in them, so every tile starts
                // as terrain 1, zone 2.
                Unit.tileFlags[x][y] = (byte) (1 << 3 | 2);
            }
        }
        region = regionAt(1, 1);
        // Only this region is registered unless a test replaces the array.
        Unit.regions = new Region[] {region};
    }

    /**
     * Bounds are inclusive, so min plus 3 gives 4 tiles a side and an area of 16.
     */
    static Region regionAt(int x, int y) {
        Region r = new Region();
        r.minX = x;
        r.minY = y;
        r.maxX = x + 3;
        r.maxY = y + 3;
        return r;
    }

    Unit build(int type) {
        Unit u = Unit.createUnit(type);
        // Positions are tile coordinates shifted left by 8, as the site check below confirms, so
        // the unit sits on the region's corner tile.
        u.setPosition(region.minX << 8, region.minY << 8);
        // Adding the unit is enough to rerun the value rules that the farm test checks, with no
        // separate call.
        region.addUnit(u);
        return u;
    }

    @Test
    public void scanCountsTilesAndTakesTheRingSourceThisRegionOwns() {
        // The neighbour starts at x 6, so column 5 lies between the two regions, on the ring
        // around this one.
        Region right = regionAt(6, 1);
        Unit.regions = new Region[] {right, region};
        // One tile becomes terrain 4, zone 1, leaving 15 of the 16 tiles on terrain 1.
        Unit.tileFlags[2][3] = (byte) (4 << 3 | 1);
        Unit.tileObjects[2][2] = 47;
        Unit.tileObjects[3][3] = 12;
        Unit.tileObjects[5][2] = 40; // on the ring, but the region to the right owns it
        // Column 0 is just outside this region's west edge, on its ring, and this source is the
        // one the scan takes.
        Unit.tileObjects[0][2] = 41;
        region.scanTerrain();
        assertEquals(15, region.terrainCounts[1]);
        assertEquals(1, region.terrainCounts[4]);
        assertEquals(1, region.terrainCounts[17]);
        assertEquals(3, region.scanData[4]);
        assertEquals(3, region.scanData[5]);
        assertEquals(2, region.dominantKind);
        assertEquals(0, region.scanData[18]);
        assertEquals(2, region.scanData[19]);
        assertEquals(51200, region.growth);
        assertEquals(2, region.nearestKind);
        assertEquals(16, region.area);
        assertEquals(1, region.id);
        assertEquals(Unit.getText(121), region.getKindName());

        region.growth = 1;
        region.scanTerrain();
        assertEquals("growth is only filled the first time", 1, region.growth);
    }

    @Test
    public void adjustSitesDrainsTheSourceAndMarksItsTileWhenExhausted() {
        // Same ring position as in the scan test, which gives the region its growth.
        Unit.tileObjects[0][2] = 42;
        region.scanTerrain();
        region.value = 1000;
        region.adjustSites();
        // One call takes 4 from the 51200 growth filled by the scan.
        assertEquals(51196, region.growth);
        // 3 * 51196 * 1500 / 100 / 16 >> 9 = 281 points lost, 5 gained
        assertEquals(724, region.value);

        // Near exhaustion, the call leaves growth at 1 and rewrites the source's tile to terrain
        // 10 while keeping zone 2.
        region.growth = 516;
        region.adjustSites();
        assertEquals(1, region.growth);
        assertEquals(10, Unit.getTerrainType(0, 2));
        assertEquals(2, Unit.getZoneKind(0, 2));

        Unit.gameMode = 2;
        region.value = 7;
        region.adjustSites();
        assertEquals("no change before the game runs", 7, region.value);
    }

    @Test
    public void adjustSitesClampsTheValueAndAddsThenRemovesASite() {
        region.scanTerrain();
        // 51200 comes through unchanged, and a type 8 site unit is created, stored both in sites
        // and as the first entry of the global list.
        region.value = 51200;
        region.adjustSites();
        assertEquals(51200, region.value);
        assertEquals(1, region.sites.length);
        Unit site = region.sites[0];
        assertSame(site, Unit.list[0]);
        assertEquals(8, site.type);
        assertEquals(site.tileX << 8, site.x);

        // A negative value is raised to 0, and the site is removed from both arrays.
        region.value = -500;
        region.adjustSites();
        assertEquals(0, region.value);
        assertEquals(0, region.sites.length);
        assertEquals(0, Unit.list.length);
    }

    @Test
    public void recalcValuesSharesSupplyWarnsAndShowsScoreChanges() {
        // Columns 1 and 2 of the region become terrain 2, giving 8 such tiles.
        for (int x = 1; x <= 2; x++) {
            for (int y = 1; y <= 4; y++) {
                Unit.tileFlags[x][y] = (byte) (2 << 3 | 2);
            }
        }
        region.scanTerrain();
        Unit first = build(0);
        build(0);
        assertEquals("8 meadow tiles feed two farms", 0, first.warnings[region.warnNeedsShort]);
        assertEquals(380, first.warnings[region.warnZoneOther]);
        assertEquals(381, first.warnings[region.warnSpecialShort]);
        assertEquals(0, first.warnings[region.warnHarmed]);
        assertEquals(2500, first.scoreTotal);
        assertEquals(100, first.scoreWeight);
        assertEquals(0, first.indicator);

        // A third farm overloads the 8 tiles: the short warning appears, the score falls from 2500
        // to 1650, the indicator goes to 24, and the load totals 12.
        Unit third = build(0);
        assertEquals(377, first.warnings[region.warnNeedsShort]);
        assertEquals(25 * 66, first.scoreTotal);
        assertEquals(24, first.indicator);
        assertEquals(12, region.totalLoad());

        // Removing the third farm moves the indicator to 25, not back to 0.
        region.removeUnit(third);
        assertEquals(25, first.indicator);

        // Terrain 4 inside the region raises the harmed warning on a rescan and halves the score
        // from 2500 to 1250.
        Unit.tileFlags[4][4] = (byte) (4 << 3 | 2);
        region.scanTerrain();
        assertEquals("ore harms a farm", 378, first.warnings[region.warnHarmed]);
        assertEquals(2500 * (-2 + 1) / -2, first.scoreTotal);
    }

    @Test
    public void removeUnitClearsItsOrderRecordsAndUpkeep() {
        region.scanTerrain();
        Unit a = build(0);
        Unit b = build(1);
        // Slots 0 and 4 take unit ids, while slots 6 and 7 hold plain numbers that feed the
        // upkeep.
        region.slots[0] = (byte) a.id;
        region.slots[4] = (byte) b.id;
        region.slots[6] = 1;
        region.slots[7] = 12;
        // The expected 46 is 5 for each unit plus 3 for each point in slot 7.
        region.recalcUpkeep();
        assertEquals(2 * 5 + 12 * 3, region.getUpkeep());
        // Removing a clears slot 0, where its id was stored, keeps b's slot, and drops a's 5 from
        // the upkeep.
        region.removeUnit(a);
        assertEquals(0, region.slots[0]);
        assertEquals(b.id, region.slots[4]);
        assertArrayEquals(new Unit[] {b}, region.units);
        assertEquals(-1, region.indexOfUnit(a.id));
        assertEquals(5 + 12 * 3, region.getUpkeep());

        region.resetFlags();
        assertEquals("cleared orders cost nothing", 5, region.getUpkeep());
    }

    @Test
    public void tickUpdateOpensTheOrdersDialogAfter512Ticks() {
        region.scanTerrain();
        // At 512 ticks from startTick 0 nothing happens yet, so the limit must be passed, not just
        // reached.
        Unit.currentTime = 512;
        region.tickUpdate();
        assertNull(Unit.activeDialog);

        // At 513 the window restarts from the current time, but with no order set, no dialog
        // opens.
        Unit.currentTime = 513;
        region.tickUpdate();
        assertNull("no order, no dialog", Unit.activeDialog);
        assertEquals(513, region.startTick);

        // An order in slot 8 and a time 513 ticks after the new startTick open the dialog and set
        // the message, cursor and selected region.
        region.slots[8] = 3;
        Unit.currentTime = 1026;
        region.tickUpdate();
        assertNotNull(Unit.activeDialog);
        assertEquals(Unit.getText(225), Unit.activeDialog[0]);
        assertEquals(Unit.getText(48), Game.message);
        assertEquals(8, region.cursor);
        assertSame(region, Unit.selectedRegion);
    }

    @Test
    public void statusCodeFollowsGrowthAndClearedOrders() {
        // The code depends on growth bands: 0 gives none, the 512 and 10239 probes fall in
        // different nonzero bands, and 10240 is already outside them.
        region.growth = 0;
        assertEquals(0, region.getStatusCode());
        region.growth = 512;
        assertEquals(238, region.getStatusCode());
        region.growth = 10239;
        assertEquals(237, region.getStatusCode());
        region.growth = 10240;
        assertEquals(0, region.getStatusCode());
        region.resetFlags();
        assertEquals("219 only outside the game modes", 0, region.getStatusCode());
        Unit.gameMode = 5;
        assertEquals(219, region.getStatusCode());
    }

    @Test
    public void unitIdsAreTheSmallestFreeUpTo127() {
        // This fills every free id, so the 128th request returns null.
        for (int k = 0; k < 127; k++) {
            Unit.createUnit(0);
        }
        assertNull(Unit.createUnit(0));
        // Destroying the fifth unit frees id 5, and the next unit takes that smallest free id.
        Unit.destroyUnit(Unit.list[4]);
        assertEquals(5, Unit.createUnit(1).id);
    }
}
