package com.elsatia.gametest;

import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.ScaffoldColumns;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 脚手架列数算法 GameTest。
 *
 * <p>{@link ScaffoldColumns#countColumnsNear} 统计中心附近的脚手架立柱数：
 * 多格垂直堆叠的脚手架只算一列。</p>
 *
 * <p>覆盖：</p>
 * <ul>
 *   <li>多格立柱按列去重。</li>
 *   <li>范围之外的立柱被排除。</li>
 * </ul>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class ScaffoldColumnsTest {

    private ScaffoldColumnsTest() {
    }

    /**
     * 构建三根不同列的脚手架，其中一根 2 格高；以 (5,2,5) 为中心、
     * 范围 3 扫描。多格立柱应只算一根。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void countsDistinctColumnsWithinRadius(GameTestHelper helper) {
        helper.setBlock(new BlockPos(4, 2, 4), FreedomBlocks.CLIMB_SCAFFOLD.get());
        helper.setBlock(new BlockPos(6, 2, 6), FreedomBlocks.CLIMB_SCAFFOLD.get());
        // With the next line, this makes a two-block stack in column (5,5). Counting blocks would
        // give 4; counting columns gives the expected 3.
        helper.setBlock(new BlockPos(5, 2, 5), FreedomBlocks.CLIMB_SCAFFOLD.get());
        helper.setBlock(new BlockPos(5, 3, 5), FreedomBlocks.CLIMB_SCAFFOLD.get());

        // The helper places blocks at structure-relative positions, but countColumnsNear reads the
        // level directly, so the centre is converted to absolute coordinates first.
        BlockPos center = helper.absolutePos(new BlockPos(5, 2, 5));
        int n = ScaffoldColumns.countColumnsNear(helper.getLevel(), center, 3, 3);

        helper.assertTrue(n == 3,
                "expected 3 distinct columns — (4,4),(6,6),(5,5); the 2-tall "
                        + "(5,5) stack counts once; got " + n);
        helper.succeed();
    }

    /**
     * 以 (5,2,5) 为中心构建一根范围内立柱和一根范围外立柱，范围 2。
     * 范围外立柱在 dx=4, dz=4 处，应被忽略。
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void excludesColumnsOutsideRadius(GameTestHelper helper) {
        helper.setBlock(new BlockPos(5, 2, 5), FreedomBlocks.CLIMB_SCAFFOLD.get());
        // This column is 4 blocks from the centre on both x and z, beyond the radius 2 passed
        // below, so only (5,2,5) may be counted.
        helper.setBlock(new BlockPos(9, 2, 9), FreedomBlocks.CLIMB_SCAFFOLD.get());

        BlockPos center = helper.absolutePos(new BlockPos(5, 2, 5));
        int n = ScaffoldColumns.countColumnsNear(helper.getLevel(), center, 2, 2);

        helper.assertTrue(n == 1,
                "only the in-radius column counts; got " + n);
        helper.succeed();
    }
}
