/*
 * Checks three shared helpers under Robolectric: numbering a page inside a form, building SVG path
 * text from stroke points, and reading a model field by name through its getter.
 */
package com.welraria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welraria.papercloud.model.TaskFileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZBCommonUtilTest {

    @Test
    public void getPageNumCountsFromTheStartPageWithinTheForm() {
        String start = "0.0.1.5";
        assertEquals(1, ZBFormUtil.GetPageNum(start, 3, "0.0.1.5"));
        assertEquals(2, ZBFormUtil.GetPageNum(start, 3, "0.0.1.6"));
        assertEquals(3, ZBFormUtil.GetPageNum(start, 3, "0.0.1.7"));
        // past the end, before the start, another book, nothing
        assertEquals(-1, ZBFormUtil.GetPageNum(start, 3, "0.0.1.8"));
        assertEquals(-1, ZBFormUtil.GetPageNum(start, 3, "0.0.1.4"));
        // The last part, 6, would fall in range, but a different third part still gives -1.
        assertEquals(-1, ZBFormUtil.GetPageNum(start, 3, "0.0.2.6"));
        assertEquals(-1, ZBFormUtil.GetPageNum(start, 3, ""));
        assertEquals(-1, ZBFormUtil.GetPageNum(start, 3, null));
    }

    @Test
    public void svgPathJoinsThePointsInOrder() {
        // The first point is prefixed with M and each later one with L, all separated by single
        // spaces.
        assertEquals("M 1 2 L 3 4 L 5 6", ZBStrokeUtil.getSvgPointsPath(Arrays.asList(point(1, 2), point(3, 4), point(5, 6))));
    }

    @Test
    public void getFieldValueByNameReadsTheGetterOrGivesNull() {
        TaskFileModel task = new TaskFileModel();
        task.setStructureName("1号管片");
        assertEquals("1号管片", ZBClassUtil.getFieldValueByName("structureName", task));
        // A name with nothing set on the task is expected to come back as null rather than throw.
        assertNull(ZBClassUtil.getFieldValueByName("qualified", task));
    }

    /**
     * Builds a stroke point with only its two coordinates set.
     */
    private static ZBStrokePoint point(int x, int y) {
        ZBStrokePoint p = new ZBStrokePoint();
        p.setX(x);
        p.setY(y);
        return p;
    }
}
