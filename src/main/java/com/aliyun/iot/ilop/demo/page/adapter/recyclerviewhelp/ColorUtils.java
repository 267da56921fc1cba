/*
 * Builds a random colour string "#RRGGBB" from three random values in 0–255, each written as
 * uppercase hex.
 */
package com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp;

import java.util.Random;

/**
 * documentation: 生成随机颜色字符串（#RRGGBB）
 */
public class ColorUtils {
    public static String generateRandomColor() {
        Random random = new Random();
        String r, g, b;
        r = Integer.toHexString(random.nextInt(256)).toUpperCase();
        g = Integer.toHexString(random.nextInt(256)).toUpperCase();
        b = Integer.toHexString(random.nextInt(256)).toUpperCase();
        // Pads single-digit values, so 10 becomes "A" and then "0A", keeping six digits.
        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;
        return "#" + r + g + b;
    }
}
