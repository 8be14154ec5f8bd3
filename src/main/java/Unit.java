import java.util.Vector;

/**
 * A unit or site on the map, and in static state the world: the 11 x 16 tile map, its six
 * regions, the map's unit list, the data tables and the region dialog.
 */
public class Unit {
    public static final int MAP_WIDTH = 11;
    public static final int MAP_HEIGHT = 16;

    /** Terrain type << 3 | zone kind (low 3 bits), per tile. */
    public static byte[][] tileFlags;
    public static int[][] tileObjects;
    public static Region[] regions = new Region[0];
    /** Every unit and site on the map. */
    public static Unit[] list = new Unit[0];

    /** 13 ints a structure kind; column 3 is the kind's object id (0 for none). */
    public static int[] structureTable;
    /** 7 ints an item; column 5 of items 18 to 26 is the unit-type mask of special objects 47 to 55. */
    public static int[] itemTable;
    /** 6 bytes a unit type: needs for supplies 2, 3, 4 and 5+6, zone preference, output. */
    public static byte[] unitTypeStats;
    public static int[] costTable;

    public static int currentTime;
    public static int gameMode;
    public static boolean statsChanged;
    public static Region selectedRegion;
    /** Title, then lines; null while no dialog shows. */
    public static String[] activeDialog;
    /** Title text id of the dialog, kept so Next can rebuild it. */
    public static int dialogLocation;

    public int id;
    public int type;
    /** Position in 1/256 tile. */
    public int x;
    public int y;
    public int tileX;
    public int tileY;
    public int targetX;
    public int targetY;
    public int output;
    public int scoreTotal;
    public int scoreWeight;
    public int[] warnings;
    /** Sprite id shown over the unit while indicatorTime runs. */
    public int indicator;
    public int indicatorTime;

    /** Fills the tables; the world stays empty until newWorld. */
    public static void initTables() {
        structureTable = new int[13 * 9];
        for (int k = 2; k < 9; k++) {
            structureTable[13 * k + 3] = 10 + k;
        }
        itemTable = new int[7 * 27];
        for (int s = 0; s < 9; s++) {
            itemTable[7 * (18 + s) + 5] = 1 << (s & 3);
        }
        unitTypeStats = new byte[] {
            4, 0, -2, 0, 1, 20, // 0 farm: grass, harmed by ore, lowland
            0, 4, 0, 0, 2, 25, // 1 sawmill: wood, upland
            0, 0, 4, 0, 2, 30, // 2 mine: ore, upland
            0, 0, 0, 3, 1, 25, // 3 water mill: water, lowland
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 // 8 site
        };
        costTable = new int[] {2, 4, 8, 3, 10, 5};
        tileFlags = new byte[MAP_WIDTH][MAP_HEIGHT];
        tileObjects = new int[MAP_WIDTH][MAP_HEIGHT];
    }

    /** Random terrain and zones, six regions with structures and special items, a source each. */
    public static void newWorld() {
        tileFlags = new byte[MAP_WIDTH][MAP_HEIGHT];
        tileObjects = new int[MAP_WIDTH][MAP_HEIGHT];
        list = new Unit[0];
        currentTime = 0;
        activeDialog = null;
        selectedRegion = null;
        statsChanged = true;
        for (int i = 0; i < MAP_WIDTH; i++) {
            for (int j = 0; j < MAP_HEIGHT; j++) {
                tileFlags[i][j] = (byte) ((1 + GameCanvas.randomInt(6)) << 3 | (1 + GameCanvas.randomInt(2)));
            }
        }
        regions = new Region[6];
        for (int k = 0; k < 6; k++) {
            Region r = new Region();
            r.minX = 1 + k % 2 * 5;
            r.maxX = r.minX + 3;
            r.minY = 1 + k / 2 * 5;
            r.maxY = r.minY + 3;
            regions[k] = r;
            for (int n = 0; n < 2; n++) {
                tileObjects[r.minX + GameCanvas.randomInt(4)][r.minY + GameCanvas.randomInt(4)] = 12 + GameCanvas.randomInt(7);
                tileObjects[r.minX + GameCanvas.randomInt(4)][r.minY + GameCanvas.randomInt(4)] = 47 + GameCanvas.randomInt(9);
            }
            // The gap column outside the region, where getRegionAt finds this region first
            tileObjects[k % 2 == 0 ? r.minX - 1 : r.maxX + 1][r.minY + GameCanvas.randomInt(4)] = 40 + GameCanvas.randomInt(3);
        }
        for (int k = 0; k < 6; k++) {
            regions[k].scanTerrain();
        }
    }

    public static boolean onMap(int x, int y) {
        return x >= 0 && y >= 0 && x < MAP_WIDTH && y < MAP_HEIGHT;
    }

    public static int getTileObject(int x, int y) {
        return onMap(x, y) ? tileObjects[x][y] : 0;
    }

    public static int getTerrainType(int x, int y) {
        return onMap(x, y) ? (tileFlags[x][y] & 0xff) >> 3 : 0;
    }

    public static int getZoneKind(int x, int y) {
        return onMap(x, y) ? tileFlags[x][y] & 7 : 0;
    }

    /** Objects 40, 41 and 42 are sources of kind 1, 2 and 3. */
    public static int getSourceKind(int obj) {
        return obj >= 40 && obj <= 42 ? obj - 39 : 0;
    }

    /** The first region whose rectangle grown by one tile holds the tile. */
    public static Region getRegionAt(int x, int y) {
        for (int k = 0; k < regions.length; k++) {
            Region r = regions[k];
            if (x >= r.minX - 1 && x <= r.maxX + 1 && y >= r.minY - 1 && y <= r.maxY + 1) {
                return r;
            }
        }
        return null;
    }

    public static boolean canPlaceSite(int x, int y) {
        return onMap(x, y) && x > 0 && tileObjects[x][y] == 0;
    }

    public static int getCost(int i) {
        return costTable[i];
    }

    public static String getText(int id) {
        return Game.texts[id];
    }

    /** A new unit with the smallest free id from 1 to 127, added to the map; null when none is free. */
    public static Unit createUnit(int type) {
        search:
        for (int newId = 1; newId < 128; newId++) {
            for (int k = 0; k < list.length; k++) {
                if (list[k].id == newId) {
                    continue search;
                }
            }
            Unit u = new Unit();
            u.id = newId;
            u.type = type;
            u.output = unitTypeStats[type * 6 + 5];
            Unit[] grown = new Unit[list.length + 1];
            System.arraycopy(list, 0, grown, 0, list.length);
            grown[list.length] = u;
            list = grown;
            return u;
        }
        return null;
    }

    public static void destroyUnit(Unit u) {
        for (int k = 0; k < list.length; k++) {
            if (list[k] == u) {
                Unit[] shrunk = new Unit[list.length - 1];
                System.arraycopy(list, 0, shrunk, 0, k);
                System.arraycopy(list, k + 1, shrunk, k, shrunk.length - k);
                list = shrunk;
                return;
            }
        }
    }

    /** Position in 1/256 tile. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        tileX = x >> 8;
        tileY = y >> 8;
    }

    /** Sum of the unit type's positive needs. */
    public int getLoad() {
        int sum = 0;
        for (int k = 0; k < 4; k++) {
            if (unitTypeStats[type * 6 + k] > 0) {
                sum += unitTypeStats[type * 6 + k];
            }
        }
        return sum;
    }

    /** Shows the sprite over the unit for about two seconds. */
    public void showIndicator(int spriteId) {
        indicator = spriteId;
        indicatorTime = 40;
    }

    public static void triggerEvent(int id) {
        Game.sendEvent(id, 0);
    }

    /** The selected region's dialog under the title text location. */
    public static String[] buildDialog(int location) {
        Region r = selectedRegion;
        dialogLocation = location;
        Vector lines = new Vector();
        lines.addElement(getText(location));
        lines.addElement(r.getKindName() + " " + r.id);
        lines.addElement(getText(60) + ": " + r.getLevel());
        lines.addElement(getText(61) + ": " + r.getGrowthLevel());
        lines.addElement(getText(62) + ": " + r.getUpkeep());
        lines.addElement(getText(63) + ": " + r.totalLoad());
        lines.addElement(getText(64) + ": " + r.units.length);
        if (r.getStatusCode() != 0) {
            lines.addElement(getText(r.getStatusCode()));
        }
        for (int k = 0; k < r.units.length; k++) {
            int[] w = r.units[k].warnings;
            for (int n = 0; w != null && n < w.length; n++) {
                if (w[n] != 0 && !lines.contains(getText(w[n]))) {
                    lines.addElement(getText(w[n]));
                }
            }
        }
        if (r.cursor >= 0) {
            lines.addElement(getText(55) + ": " + r.slots[r.cursor + 3] + ", " + getText(65) + " " + r.slots[r.cursor]);
        }
        String[] d = new String[lines.size()];
        lines.copyInto(d);
        return d;
    }

    public static void openDialog(String[] d) {
        activeDialog = d;
        GameCanvas.fadeTimer = 2;
        GameCanvas.refreshSoftKeys();
    }
}
