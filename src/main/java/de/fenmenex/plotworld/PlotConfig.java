package de.fenmenex.plotworld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plot-world configuration; applyDefaults() repairs missing or invalid values. */
public class PlotConfig {

    public String worldKey = "plotworld";            // the plot-world name
    public String workshopWorldKey = "plotworld_workshop";   // the Building Workshop world name
    public int plotSize = 42;                        // plot interior size
    public int roadWidth = 7;                        // road width between plots
    public int floorHeight = 64;                     // Y of the plot floor

    /** Block-type ids for the plot layers, the walls (unclaimed / claimed) and the roads. */
    public String bedrockBlock = "Rock_Bedrock";
    public String fillingBlock = "Soil_Dirt";
    public String floorBlock = "Soil_Grass";
    public String wallBlock = "Rock_Stone";
    public String wallBlockClaimed = "Rock_Sandstone";
    public String roadBlock = "Rock_Sandstone";     // the paved strip between plots

    /** Block used for the under-plot boundary. */
    public String underBoundaryBlock = "Rock_Stone";
    public Boolean plotLabels = true;                // floating plot labels

    public Boolean firstJoinFreePlot = false;        // give every new player one free plot
    public Boolean firstJoinTeleport = true;         // send a new player to their plot on first join
    public Boolean autoUnclaimEnabled = false;       // free inactive plots after autoUnclaimDays
    public int autoUnclaimDays = 365;
    public String grassTint = "5b9e28";             // grass tint colour (hex RRGGBB)

    public String environment = "Env_Default_Flat";  // environment applied to plots
    public int maxPlotsPerPlayer = 9;               // claim cap per player
    /** fixed = every player may claim maxPlotsPerPlayer plots; rank = limit derived from ranks/permissions. */
    public String plotLimitMode = "fixed";
    public Integer snapshotIntervalHours = 6;        // hours between snapshots
    public Integer snapshotKeep = 12;                // snapshots kept
    public Boolean snapshotBeforeReset = true;       // take a snapshot before every reset

    /** Economy pricing for claiming and merging. */
    public Economy economy = new Economy();
    public static class Economy { public boolean use = false; public int priceClaim = 1000; public int priceMerge = 1000; }

    /** Per-action token and recipe gating for claim, merge and style. Null claim/merge values are filled from the
     *  legacy requireToken/recipeEnabled fields below. */
    public Boolean claimRequiresToken = null;
    public Boolean mergeRequiresToken = null;
    public Boolean claimRecipeEnabled = null;
    public Boolean mergeRecipeEnabled = null;
    public Boolean styleRequiresToken = true;
    public Boolean styleRecipeEnabled = true;

    /** Block ids offered as wall styles and under-plot styles. */
    public java.util.List<String> wallStyles  = defaultWallStyles();
    public java.util.List<String> underStyles  = defaultUnderStyles();

    // Legacy fields — used only to fill the claim/merge settings above when those are null.
    public Boolean requireToken = null;
    public Boolean recipeEnabled = null;

    // ---- Creature control ----
    public int maxCreaturesPerPlot = 20;             // creature cap per plot
    public Boolean keepPlotAnimals = true;           // keep plot animals on their plot
    public Boolean confineCreatures = true;          // confine NPCs to their plot
    /** A stray creature without a valid home is rescued to a plot or removed. */
    public Boolean deleteCreaturesOnRoads = true;
    public int confineIntervalMs = 33;               // confine interval in ms (minimum 20)
    /** active = strays are moved back or removed; off = nothing is moved or removed. */
    public String confineMode = "active";
    /** NPC roles that are never confined. */
    public java.util.List<String> exemptRoles = new java.util.ArrayList<>(java.util.Arrays.asList("FenmenexPets_Pet", "FenmenexPetsShopNPC"));
    /** Contain liquids at the plot boundary. */
    public Boolean containLiquids = true;

    // ---- Building Workshop ----
    /** Floor block of the workshop world. */
    public String workshopFloorBlock = "Rock_Bedrock";

    public int templateMaxHeight = 16;              // template height above the floor (capped at 64)

    // ---- Structure registry ----
    /** Protect plots that contain registered structures. */
    public Boolean protectStructure = true;
    /** Chunks scanned per structure-discovery pass (minimum 16). */
    public int structScanChunksPerPass = 1024;

    public void applyDefaults() {
        if (worldKey == null || worldKey.isBlank()) worldKey = "plotworld";
        // The worker world name is compared after worldKey is repaired on the line above. A blank
        // worker name, or one equal to the plot world, falls back to "plotworld_workshop".
        if (workshopWorldKey == null || workshopWorldKey.isBlank() || workshopWorldKey.equals(worldKey))
            workshopWorldKey = "plotworld_workshop";
        if (plotSize <= 0) plotSize = 42;
        // A road width of 0 is kept, so plots may touch. Only a negative width is reset.
        if (roadWidth < 0) roadWidth = 7;
        if (floorHeight <= 0) floorHeight = 64;
        if (bedrockBlock == null || bedrockBlock.isBlank()) bedrockBlock = "Rock_Bedrock";
        if (fillingBlock == null || fillingBlock.isBlank()) fillingBlock = "Soil_Dirt";
        if (floorBlock == null || floorBlock.isBlank()) floorBlock = "Soil_Grass";
        if (wallBlock == null || wallBlock.isBlank()) wallBlock = "Rock_Stone";
        if (wallBlockClaimed == null || wallBlockClaimed.isBlank()) wallBlockClaimed = "Rock_Sandstone";
        if (roadBlock == null || roadBlock.isBlank()) roadBlock = "Rock_Sandstone";
        if (grassTint == null || grassTint.isBlank()) grassTint = "5b9e28";
        // Only null is replaced, so a blank environment stays blank.
        if (environment == null) environment = "Env_Default_Flat";
        // Only zero is replaced. Every other value passes unchanged.
        if (maxPlotsPerPlayer == 0) maxPlotsPerPlayer = 9;
        plotLimitMode = normalizePlotLimitMode(plotLimitMode);
        // Zero hours is kept. Only null or a negative value resets to 6.
        if (snapshotIntervalHours == null || snapshotIntervalHours < 0) snapshotIntervalHours = 6;
        // At least one snapshot is always kept.
        if (snapshotKeep == null || snapshotKeep < 1) snapshotKeep = 12;
        if (snapshotBeforeReset == null) snapshotBeforeReset = true;
        if (economy == null) economy = new Economy();
        // An explicit claim or merge value wins. The legacy field is consulted only when it is
        // null, and true is used when both are null. The style toggles have no legacy source.
        if (claimRequiresToken == null) claimRequiresToken = requireToken != null ? requireToken : true;
        if (mergeRequiresToken == null) mergeRequiresToken = requireToken != null ? requireToken : true;
        if (claimRecipeEnabled == null) claimRecipeEnabled = recipeEnabled != null ? recipeEnabled : true;
        if (mergeRecipeEnabled == null) mergeRecipeEnabled = recipeEnabled != null ? recipeEnabled : true;
        if (underBoundaryBlock == null || underBoundaryBlock.isBlank()) underBoundaryBlock = "Rock_Stone";
        if (plotLabels == null) plotLabels = true;
        if (firstJoinFreePlot == null) firstJoinFreePlot = false;
        if (firstJoinTeleport == null) firstJoinTeleport = true;
        if (autoUnclaimEnabled == null) autoUnclaimEnabled = false;
        if (autoUnclaimDays <= 0) autoUnclaimDays = 365;
        if (styleRequiresToken == null) styleRequiresToken = true;
        if (styleRecipeEnabled == null) styleRecipeEnabled = true;
        // An empty style list is replaced as well, so neither style list can end up empty.
        if (wallStyles == null || wallStyles.isEmpty()) wallStyles = defaultWallStyles();
        if (underStyles == null || underStyles.isEmpty()) underStyles = defaultUnderStyles();
        if (maxCreaturesPerPlot == 0) maxCreaturesPerPlot = 20;
        if (keepPlotAnimals == null) keepPlotAnimals = true;
        if (confineCreatures == null) confineCreatures = true;
        if (deleteCreaturesOnRoads == null) deleteCreaturesOnRoads = true;
        // A value below 20 resets to 33, not to 20. For example, 10 gives 33.
        if (confineIntervalMs < 20) confineIntervalMs = 33;
        if (confineMode == null) confineMode = "active";
        else { confineMode = confineMode.trim().toLowerCase();
               if (!confineMode.equals("active") && !confineMode.equals("off")) confineMode = "active"; }
        // Only null is replaced. An empty role list is kept as is.
        if (exemptRoles == null) exemptRoles = new java.util.ArrayList<>(java.util.Arrays.asList("FenmenexPets_Pet", "FenmenexPetsShopNPC"));
        if (containLiquids == null) containLiquids = true;
        if (protectStructure == null) protectStructure = true;
        if (workshopFloorBlock == null || workshopFloorBlock.isBlank()) workshopFloorBlock = "Rock_Bedrock";
        // The height is clamped to 1..64. For example, 0 or -5 gives 16 and 100 gives 64.
        if (templateMaxHeight <= 0) templateMaxHeight = 16;
        if (templateMaxHeight > 64) templateMaxHeight = 64;
        // A value below 16 resets to 1024, not to 16.
        if (structScanChunksPerPass < 16) structScanChunksPerPass = 1024;
    }

    /** Default wall-style and under-style block ids, grouped by material. */
    static java.util.List<String> defaultWallStyles() {
        // Each call builds a new mutable list, so edits to one config's list never reach another
        // config or later defaults.
        return new java.util.ArrayList<>(java.util.Arrays.asList(
            "Rock_Stone_Brick_Wall", "Rock_Stone_Cobble_Wall",
            "Rock_Sandstone_Brick_Wall", "Rock_Sandstone_Cobble_Wall",
            "Rock_Sandstone_Red_Brick_Wall", "Rock_Sandstone_Red_Cobble_Wall",
            "Rock_Sandstone_White_Brick_Wall", "Rock_Sandstone_White_Cobble_Wall",
            "Rock_Marble_Brick_Wall", "Rock_Marble_Cobble_Wall",
            "Rock_Basalt_Brick_Wall", "Rock_Basalt_Cobble_Wall",
            "Rock_Slate_Brick_Wall", "Rock_Slate_Cobble_Wall",
            "Rock_Shale_Brick_Wall", "Rock_Shale_Cobble_Wall",
            "Rock_Quartzite_Brick_Wall", "Rock_Quartzite_Cobble_Wall",
            "Rock_Calcite_Brick_Wall", "Rock_Calcite_Cobble_Wall",
            "Rock_Chalk_Brick_Wall", "Rock_Chalk_Cobble_Wall",
            "Rock_Lime_Brick_Wall", "Rock_Lime_Cobble_Wall",
            "Rock_Ledge_Brick_Wall", "Rock_Ledge_Cobble_Wall",
            "Rock_Aqua_Brick_Wall", "Rock_Aqua_Cobble_Wall",
            "Rock_Volcanic_Brick_Wall", "Rock_Volcanic_Cobble_Wall",
            "Rock_Magma_Cooled_Brick_Wall", "Rock_Magma_Cooled_Cobble_Wall",
            "Rock_Peach_Brick_Wall", "Rock_Peach_Cobble_Wall",
            "Rock_Runic_Cobble_Wall", "Rock_Runic_Blue_Brick_Wall", "Rock_Runic_Dark_Brick_Wall", "Rock_Runic_Teal_Brick_Wall",
            "Rock_Gold_Brick_Wall",
            "Rock_Iridescent_Brick_Fence",
            // full blocks
            "Rock_Marble_Brick", "Rock_Basalt_Brick",
            "Rock_Crystal_Blue_Block", "Rock_Crystal_Pink_Block", "Rock_Crystal_White_Block", "Rock_Crystal_Green_Block",
            "Metal_Iron_Decorative", "Metal_Copper_Decorative", "Rock_Gold_Brick",
            "Soil_Clay_Smooth_White"));
    }
    static java.util.List<String> defaultUnderStyles() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(
            "Rock_Stone", "Rock_Stone_Brick", "Rock_Stone_Brick_Smooth", "Rock_Stone_Brick_Ornate", "Rock_Stone_Brick_Decorative", "Rock_Stone_Brick_Mossy",
            "Rock_Stone_Cobble", "Rock_Stone_Cobble_Mossy",
            "Rock_Sandstone", "Rock_Sandstone_Brick", "Rock_Sandstone_Red", "Rock_Sandstone_Red_Brick", "Rock_Sandstone_White", "Rock_Sandstone_White_Brick",
            "Rock_Marble", "Rock_Marble_Brick", "Rock_Marble_Brick_Smooth",
            "Rock_Basalt", "Rock_Basalt_Brick",
            "Rock_Slate", "Rock_Slate_Brick",
            "Rock_Shale",
            "Rock_Quartzite", "Rock_Quartzite_Brick",
            "Rock_Calcite", "Rock_Chalk", "Rock_Lime",
            "Rock_Aqua", "Rock_Volcanic", "Rock_Magma_Cooled",
            "Rock_Dawnstone", "Rock_Salt",
            "Rock_Runic_Brick", "Rock_Runic_Blue_Brick", "Rock_Runic_Dark_Brick", "Rock_Runic_Teal_Brick",
            "Rock_Crystal_Blue_Block", "Rock_Crystal_Cyan_Block", "Rock_Crystal_Green_Block", "Rock_Crystal_Pink_Block",
            "Rock_Crystal_Purple_Block", "Rock_Crystal_Red_Block", "Rock_Crystal_White_Block", "Rock_Crystal_Yellow_Block",
            // metals
            "Metal_Iron", "Metal_Copper", "Metal_Bronze", "Metal_Zinc", "Rock_Gold_Brick",
            "Rock_Iridescent_Processed_Brick_Smooth"));
    }

    /**
     * Several spellings are accepted as aliases. For example, " Permissions " gives "rank". Null,
     * blank and unknown values all give "fixed".
     */
    public static String normalizePlotLimitMode(String mode) {
        if (mode == null) return "fixed";
        switch (mode.trim().toLowerCase()) {
            case "rank", "ranks", "permission", "permissions", "perm" -> { return "rank"; }
            default -> { return "fixed"; }
        }
    }

    /** Plot stride along an axis (plot + road). */
    public int period() { return plotSize + roadWidth; }
    /** The grass tint as opaque ARGB. */
    public int grassTintARGB() {
        // Alpha is forced to FF and only the low 24 bits are kept. "#5b9e28" parses the same as
        // "5b9e28", and "1FF0000" gives 0xFFFF0000. A null or unparsable tint falls back to the
        // default colour.
        try { return 0xFF000000 | (Integer.parseInt(grassTint.replace("#", "").trim(), 16) & 0xFFFFFF); }
        catch (Exception e) { return 0xFF5B9E28; }
    }
}
