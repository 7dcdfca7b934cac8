/*
 * Builds an SVG path from stroke points, moving to the first and drawing lines to the rest.
 */
package com.welraria.common;

import java.util.List;

/**
 * 笔迹工具
 */
public class ZBStrokeUtil {

    /**
     * 笔迹点转SVG路径："M x y L x y L x y"
     */
    public static String getSvgPointsPath(List<ZBStrokePoint> points) {
        StringBuilder path = new StringBuilder();
        // Points (1,2) and (3,4) give "M 1 2 L 3 4"; an empty list gives "".
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                path.append(" L ");
            } else {
                path.append("M ");
            }
            path.append(points.get(i).getX()).append(" ").append(points.get(i).getY());
        }
        return path.toString();
    }
}
