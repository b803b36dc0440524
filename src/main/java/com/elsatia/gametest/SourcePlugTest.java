/*
 * GameTests that check what SourcePlugPrimitive.tryPlug returns and what block it leaves at one
 * target position. Most tests use buildEnclosedCell to fill a 3 × 3 stone cell around the relative
 * centre (5, 2, 5) with a chosen block in the middle. They then convert that position to world
 * coordinates, call tryPlug, and assert both the Result value and the block still at the relative
 * position. The two-argument tryPlug is used for the plain cases. The four-argument form, which
 * takes a seal state and a protection predicate, is used for the null-position and protection
 * cases.
 */
package com.elsatia.gametest;

import com.elsatia.primitive.SourcePlugPrimitive;
import com.elsatia.primitive.SourcePlugPrimitive.Result;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 封源原语 GameTest：验证 {@link SourcePlugPrimitive#tryPlug} 把液体源方块替换为圆石的行为。
 *
 * <p>覆盖：</p>
 * <ol>
 *   <li>{@link #plugSingleWaterSource(GameTestHelper)}：水源封堵。</li>
 *   <li>{@link #plugSingleLavaSource(GameTestHelper)}：岩浆源封堵。</li>
 *   <li>{@link #plugAlreadySolid(GameTestHelper)}：目标已是石头。</li>
 *   <li>{@link #plugAirAlreadySolid(GameTestHelper)}：空气归入非液体分支，
 *       返回 {@link SourcePlugPrimitive.Result#ALREADY_SOLID}。</li>
 *   <li>{@link #plugFlowingNotSource(GameTestHelper)}：流动液体不封堵。</li>
 *   <li>{@link #plugWaterloggedHostPreserved(GameTestHelper)}：含水海草保持不变。</li>
 *   <li>{@link #plugMultipleSourcesIteratively(GameTestHelper)}：逐个封堵多个源。</li>
 *   <li>{@link #plugBlockEntityGuard(GameTestHelper)}：带方块实体的位置不被替换。</li>
 *   <li>{@link #plugNullLevelReturnsGateFailed(GameTestHelper)}：null level 返回
 *       {@link SourcePlugPrimitive.Result#GATE_FAILED}。</li>
 *   <li>{@link #plugNullSourcePosThrowsNPE(GameTestHelper)}：null 位置抛出
 *       消息含 {@code sourcePos} 的 NPE。</li>
 *   <li>{@link #plugRefusedByProtection(GameTestHelper)}：保护判定为 true 时返回
 *       {@link SourcePlugPrimitive.Result#PROTECTED}。</li>
 *   <li>{@link #plugAllowedByProtectionFalse(GameTestHelper)}：保护判定为 false 时正常封堵。</li>
 * </ol>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class SourcePlugTest {

    /** Cell-centre column (x = z = 5). */
    private static final int CENTER_X = 5;
    /**
     * CENTER_X and CENTER_Z are compared together in buildEnclosedCell to pick the single cell
     * that gets centerBlock instead of stone.
     */
    private static final int CENTER_Z = 5;
    /** Cell-centre row. */
    private static final int TEST_Y = 2;

    /**
     * All members are static, and the private constructor stops instances being made.
     */
    private SourcePlugTest() {
    }

    /**
     * 水源位于封闭单元格中心：应返回 PLUGGED，且该位置变为圆石。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugSingleWaterSource(GameTestHelper helper) {
        // Positions given to the helper are relative to the test structure, and this same relPos
        // is reused for the final block assertion.
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        // Water's default block state is a source, so the centre holds a water source with stone
        // on all four sides, below it, and around the ring above it.
        buildEnclosedCell(helper, Blocks.WATER);

        ServerLevel level = helper.getLevel();
        // tryPlug takes world coordinates, while setBlock and assertBlockPresent take
        // structure-relative ones, so the two forms must not be swapped.
        BlockPos absPos = helper.absolutePos(relPos);

        // The test expects PLUGGED followed by cobblestone at the target, so the two-argument call
        // must place cobblestone when it seals a source.
        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.PLUGGED,
                "water source must return PLUGGED; got " + r);

        // Asserting the block as well as the result catches a call that reports PLUGGED without
        // changing the world.
        helper.assertBlockPresent(Blocks.COBBLESTONE, relPos);
        helper.succeed();
    }

    /**
     * 岩浆源位于封闭单元格中心：应返回 PLUGGED，且该位置变为圆石。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugSingleLavaSource(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        // The setup is the same as the water case, and lava must reach the same PLUGGED outcome.
        buildEnclosedCell(helper, Blocks.LAVA);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.PLUGGED,
                "lava source must return PLUGGED; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, relPos);
        helper.succeed();
    }

    /**
     * 目标已是石头：应返回 {@link SourcePlugPrimitive.Result#ALREADY_SOLID}，石头保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugAlreadySolid(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        // A non-fluid centre: the expected result is ALREADY_SOLID and the stone is left
        // untouched.
        buildEnclosedCell(helper, Blocks.STONE);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.ALREADY_SOLID,
                "stone block must return ALREADY_SOLID; got " + r);
        helper.assertBlockPresent(Blocks.STONE, relPos);
        helper.succeed();
    }

    /**
     * 目标为空气：与石头同走非液体分支，返回 {@code ALREADY_SOLID}，空气保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugAirAlreadySolid(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        // Air is expected to share the stone branch, so "ALREADY_SOLID" here means only "no
        // liquid", not a solid block.
        buildEnclosedCell(helper, Blocks.AIR);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.ALREADY_SOLID,
                "air cell must return ALREADY_SOLID (folded into the "
                        + "non-fluid branch); got " + r);
        // The position must still be air, so the non-fluid branch places nothing.
        helper.assertBlockPresent(Blocks.AIR, relPos);
        helper.succeed();
    }

    /**
     * 流动水（LEVEL = 1，非源）：应返回
     * {@link SourcePlugPrimitive.Result#NOT_LIQUID_SOURCE}，水保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugFlowingNotSource(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        // buildEnclosedCell can only place a block's default state, which for water is a source,
        // so the cell is built with air and the flowing state is set directly afterwards.
        buildEnclosedCell(helper, Blocks.AIR);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        BlockState flowingWater = Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, 1);
        // level.setBlock works in world coordinates, so it takes absPos rather than relPos.
        level.setBlock(absPos, flowingWater, Block.UPDATE_CLIENTS);

        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.NOT_LIQUID_SOURCE,
                "flowing water (LEVEL=1) must return NOT_LIQUID_SOURCE; "
                        + "got " + r);
        // assertBlockPresent compares only the block type, so this checks that water is still
        // there, not that LEVEL is still 1.
        helper.assertBlockPresent(Blocks.WATER, relPos);
        helper.succeed();
    }

    /**
     * 单元格中心放置海草：应返回 {@code NOT_LIQUID_SOURCE} 而非 {@code PLUGGED}，
     * 海草保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugWaterloggedHostPreserved(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        buildEnclosedCell(helper, Blocks.AIR);
        // Seagrass replaces the air centre. It holds water but is not a liquid block, and the test
        // requires NOT_LIQUID_SOURCE with the seagrass kept, so a block that merely contains water
        // is not swapped for cobblestone.
        helper.setBlock(relPos, Blocks.SEAGRASS);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.NOT_LIQUID_SOURCE,
                "waterlogged seagrass must return NOT_LIQUID_SOURCE (not PLUGGED); got " + r);
        helper.assertBlockPresent(Blocks.SEAGRASS, relPos);
        helper.succeed();
    }

    /**
     * 三个水源位于 x = 3、5、7（z = 5），之间以石头隔开；逐个封堵，
     * 每次都应返回 {@code PLUGGED} 并留下圆石。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugMultipleSourcesIteratively(GameTestHelper helper) {
        // The level is fetched once and reused for all three tryPlug calls.
        ServerLevel level = helper.getLevel();

        // Stone floor at y = 1 under x ∈ [3, 7], z ∈ [4, 6].
        for (int x = 3; x <= 7; x++) {
            for (int z = 4; z <= 6; z++) {
                // Nine floor blocks per row of x: three z values for each of the five x values, 15
                // in total.
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }

        // Sources are two blocks apart so that each one has its own stone separator (set
        // below).
        BlockPos[] sources = {
                new BlockPos(3, TEST_Y, 5),
                new BlockPos(5, TEST_Y, 5),
                new BlockPos(7, TEST_Y, 5),
        };
        // Each source is set through the helper with water's default state, which is a source at
        // level 0.
        for (BlockPos src : sources) {
            helper.setBlock(src, Blocks.WATER);
        }

        // Stone between the sources at x = 4 and x = 6.
        helper.setBlock(new BlockPos(4, TEST_Y, 5), Blocks.STONE);
        // Only the x neighbours of the sources are set to stone. The blocks at z = 4 and z = 6 on
        // row y = 2 are not set here.
        helper.setBlock(new BlockPos(6, TEST_Y, 5), Blocks.STONE);

        // Sources are plugged in array order, x = 3, 5, 7, and each is asserted right after its
        // call, so a failure points at the first source that went wrong.
        for (int i = 0; i < sources.length; i++) {
            BlockPos src = sources[i];
            Result r = SourcePlugPrimitive.tryPlug(level, helper.absolutePos(src));
            // i + 1 gives 1-based numbering in the message, so the middle source is reported as
            // "source #2".
            helper.assertTrue(r == Result.PLUGGED,
                    "source #" + (i + 1) + " at " + src
                            + " must return PLUGGED; got " + r);
            helper.assertBlockPresent(Blocks.COBBLESTONE, src);
        }
        helper.succeed();
    }

    /**
     * 目标位置是箱子（带方块实体）：应返回
     * {@link SourcePlugPrimitive.Result#BLOCK_ENTITY_GUARD}，箱子保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugBlockEntityGuard(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        buildEnclosedCell(helper, Blocks.AIR);
        // The chest overwrites the air centre so that the target holds a block entity.
        helper.setBlock(relPos, Blocks.CHEST);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        Result r = SourcePlugPrimitive.tryPlug(level, absPos);
        helper.assertTrue(r == Result.BLOCK_ENTITY_GUARD,
                "block entity at position must return BLOCK_ENTITY_GUARD; got " + r);
        // The chest must survive, so the guard result must come without any block being replaced.
        helper.assertBlockPresent(Blocks.CHEST, relPos);
        helper.succeed();
    }

    /**
     * level 为 null：应返回 {@link SourcePlugPrimitive.Result#GATE_FAILED}，水源保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugNullLevelReturnsGateFailed(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);

        // The water source is built normally, so the only difference from the plain water test is
        // the null level passed below.
        buildEnclosedCell(helper, Blocks.WATER);

        BlockPos absPos = helper.absolutePos(relPos);

        // No level is passed, so the water check below goes through the helper's own level.
        Result r = SourcePlugPrimitive.tryPlug(null, absPos);
        helper.assertTrue(r == Result.GATE_FAILED,
                "null level must return GATE_FAILED; got " + r);

        // The source must still be water, so GATE_FAILED returns before any block is changed.
        helper.assertBlockPresent(Blocks.WATER, relPos);
        helper.succeed();
    }

    /**
     * sourcePos 为 null：应抛出 NPE，且消息包含 {@code sourcePos}。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugNullSourcePosThrowsNPE(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        try {
            // The call's return value is ignored because only the exception matters, and the
            // position passed is null.
            SourcePlugPrimitive.tryPlug(level, null, Blocks.COBBLESTONE.defaultBlockState(), null);
            // helper.fail throws a game-test assertion error that the NullPointerException catch
            // does not catch, so a call that returns normally fails the test.
            helper.fail("null sourcePos must throw NullPointerException; "
                    + "no throw observed");
        } catch (NullPointerException npe) {
            // The message can be null for an NPE thrown without text, and the null check below
            // keeps that case a plain assertion failure.
            String msg = npe.getMessage();
            helper.assertTrue(msg != null && msg.contains("sourcePos"),
                    "NPE message must reference 'sourcePos'; got: " + msg);
        }
        // This line is reached only when an NPE whose message names sourcePos was caught.
        helper.succeed();
    }

    /**
     * 保护判定 {@code (lvl, pos) -> true}：应返回
     * {@link SourcePlugPrimitive.Result#PROTECTED}，水源保持不变。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugRefusedByProtection(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);
        buildEnclosedCell(helper, Blocks.WATER);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        // The predicate ignores its arguments and reports every position as protected.
        BiPredicate<Level, BlockPos> alwaysProtected = (lvl, pos) -> true;

        // The seal state is passed explicitly through defaultSealState, the same value used in
        // plugAllowedByProtectionFalse, so the predicate is the only thing that differs between
        // the two tests.
        Result r = SourcePlugPrimitive.tryPlug(level, absPos,
                SourcePlugPrimitive.defaultSealState(), alwaysProtected);
        helper.assertTrue(r == Result.PROTECTED,
                "non-null protection returning true must return PROTECTED; got " + r);
        // The water must remain, so PROTECTED leaves the world unchanged.
        helper.assertBlockPresent(Blocks.WATER, relPos);
        helper.succeed();
    }

    /**
     * 保护判定 {@code (lvl, pos) -> false}：应返回
     * {@link SourcePlugPrimitive.Result#PLUGGED} 并放下圆石。
     * 与 {@link #plugRefusedByProtection(GameTestHelper)} 成对。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void plugAllowedByProtectionFalse(GameTestHelper helper) {
        BlockPos relPos = new BlockPos(CENTER_X, TEST_Y, CENTER_Z);
        buildEnclosedCell(helper, Blocks.WATER);

        ServerLevel level = helper.getLevel();
        BlockPos absPos = helper.absolutePos(relPos);

        // The predicate ignores its arguments and never reports protection.
        BiPredicate<Level, BlockPos> neverProtected = (lvl, pos) -> false;

        // This mirrors plugRefusedByProtection with a predicate that always returns false. The
        // same seal state must lead to the normal PLUGGED result.
        Result r = SourcePlugPrimitive.tryPlug(level, absPos,
                SourcePlugPrimitive.defaultSealState(), neverProtected);
        helper.assertTrue(r == Result.PLUGGED,
                "protection returning false must allow PLUGGED happy-path; got " + r);
        // Cobblestone must appear, as with the two-argument call, once protection allows it.
        helper.assertBlockPresent(Blocks.COBBLESTONE, relPos);
        helper.succeed();
    }

    /**
     * 在 x ∈ [4, 6], z ∈ [4, 6] 建一个 3 × 3 单元格：y = 1 为石头地板；
     * y = 2 中心放 {@code centerBlock}，四周为石头；y = 3 除中心外为石头。
     */
    private static void buildEnclosedCell(GameTestHelper helper, Block centerBlock) {
        // The first pass lays the nine-block stone floor at y = 1 under the whole cell.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // The second pass fills row y = 2. Only (5, 5) gets centerBlock, and the other eight cells
        // become stone walls.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                BlockPos rel = new BlockPos(x, TEST_Y, z);
                if (x == CENTER_X && z == CENTER_Z) {
                    helper.setBlock(rel, centerBlock);
                } else {
                    helper.setBlock(rel, Blocks.STONE);
                }
            }
        }
        // The third pass caps row y = 3 with eight stone blocks and leaves the block directly
        // above the centre unset.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                if (x == CENTER_X && z == CENTER_Z) {
                    // Skipping the centre leaves the space above the target as the template has
                    // it.
                    continue;
                }
                helper.setBlock(new BlockPos(x, 3, z), Blocks.STONE);
            }
        }
    }
}
