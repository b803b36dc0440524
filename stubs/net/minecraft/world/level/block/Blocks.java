// Stand-in of the game's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and
// its tests use, with the game's destroy speeds, shapes, fluids and drops.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().noLootTable()));
    /**
     * Drops here with any tool or none; in the game, stone-like blocks such as this drop only when
     * mined with a pickaxe.
     */
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F)));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F).dropsLike(COBBLESTONE)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(3.5F)));
    /**
     * Drops itself here; the game's loot table gives raw iron unless mined with Silk Touch.
     */
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().strength(4.5F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F).noLootTable()));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F)));
    /**
     * Always drops itself here; in the game, gravel sometimes drops flint instead.
     */
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().strength(0.6F)) {});
    public static final Block SAND = register("sand", new FallingBlock(Properties.of().strength(0.5F)) {});
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100.0F).noCollission().noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().strength(100.0F).noCollission().noLootTable()));
    public static final Block SEAGRASS = register("seagrass", new WaterHoldingPlant());
    public static final Block KELP_PLANT = register("kelp_plant", new WaterHoldingPlant());
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollission().noLootTable()));
    public static final Block DIRT_PATH = register("dirt_path", new ShapedBlock(Properties.of().strength(0.65F),
            Shapes.box(0, 0, 0, 1, 15.0 / 16, 1)));
    public static final Block CHEST = register("chest", new ChestBlock());
    /**
     * Has no collision here at all; the game's scaffolding is solid on top for an entity standing
     * above it.
     */
    public static final Block SCAFFOLDING = register("scaffolding", new Block(Properties.of().noCollission()));

    private Blocks() {
    }

    /** Names a block, as the game's block registry does. */
    public static <T extends Block> T register(String id, T block) {
        block.id = id.contains(":") ? id : "minecraft:" + id;
        return block;
    }

    /** A block whose one box is smaller than its cell. */
    private static class ShapedBlock extends Block {
        private final VoxelShape shape;

        ShapedBlock(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }

    /** Seagrass and kelp: no collision, breaks at once, holds a water source. */
    private static final class WaterHoldingPlant extends Block {
        WaterHoldingPlant() {
            super(Properties.of().noCollission().noLootTable());
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return Fluids.WATER.getSource(false);
        }
    }

    /** The chest: a smaller box than its cell, and a block entity. */
    private static final class ChestBlock extends ShapedBlock implements EntityBlock {
        ChestBlock() {
            super(Properties.of().strength(2.5F), Shapes.box(1.0 / 16, 0, 1.0 / 16, 15.0 / 16, 14.0 / 16, 15.0 / 16));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntity(pos, state) {
            };
        }
    }
}
