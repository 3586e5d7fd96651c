/*
 * Renders a frosted-glass look from an ARGB capture. It first samples a 3 by 5 grid to judge the
 * capture's brightness, contrast spread and colour cast, then blurs the capture with a separable
 * Gaussian. Near a rounded-rectangle edge it bends each pixel's sample inward, reading red, green
 * and blue at different offsets. Finally it blends one tint over every pixel, raising the tint's
 * strength by bisection until the ink colour reaches 4.5:1 contrast against the worst grey found
 * in the output. The only shared state is the lookup table filled once at class load.
 */
package com.galnelix.glass;

import java.util.Arrays;

/**
 * A compact, dependency-free glass material: a signed-distance rounded-rectangle
 * bezel displaces a blurred capture per RGB channel, and the result is tinted so
 * that the ink colour keeps a readable contrast.
 */
public final class GlassworkMaterial {
    public static final int DARK_TINT = 0xff1e1e22;
    public static final int DARK_INK = 0xffd1d1da;

    /**
     * Maps each 8-bit sRGB component to linear light with the sRGB transfer curve, so luminance
     * needs no Math.pow per call.
     */
    private static final double[] LINEAR = new double[256];

    static {
        for (int index = 0; index < LINEAR.length; index++) {
            double value = index / 255.0;
            LINEAR[index] =
                    value <= 0.03928
                            ? value / 12.92
                            : Math.pow((value + 0.055) / 1.055, 2.4);
        }
    }

    private GlassworkMaterial() {}

    /**
     * Relative luminance in 0..1 from linearised channels, ignoring the alpha byte; white gives
     * 1.0 and black 0.0.
     */
    public static double luminance(int color) {
        return LINEAR[(color >> 16) & 0xff] * 0.2126
                + LINEAR[(color >> 8) & 0xff] * 0.7152
                + LINEAR[color & 0xff] * 0.0722;
    }

    /**
     * Symmetric in its arguments and ranges from 1 to 21; white on black gives (1.0 + 0.05) / (0.0
     * + 0.05) = 21.
     */
    public static double contrast(int foreground, int background) {
        double a = luminance(foreground);
        double b = luminance(background);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    /**
     * Returns a new opaque array the same size as source, which is only read.
     */
    public static int[] render(
            int[] source,
            int width,
            int height,
            float cornerRadius,
            float blurRadius,
            boolean dark) {
        // The long product keeps the 65,536-pixel cap from overflowing, and it runs before the int
        // product in the length check.
        if (width <= 0 || height <= 0 || (long) width * height > 65_536L || source.length != width * height) {
            throw new IllegalArgumentException("Glasswork capture dimensions exceed budget");
        }
        double[] luminances = new double[15];
        int index = 0;
        double redSum = 0;
        double greenSum = 0;
        double blueSum = 0;
        // Rows fall at 24%, 50% and 76% of the height and columns at 18% to 82% in steps of 16%;
        // Math.min keeps tiny images in bounds.
        for (int row = 0; row < 3; row++) {
            int sampleY = Math.min(height - 1, (int) (height * (row * 0.26 + 0.24)));
            for (int column = 0; column < 5; column++) {
                int sampleX = Math.min(width - 1, (int) (width * (column * 0.16 + 0.18)));
                int color = source[sampleY * width + sampleX];
                double red = (color >> 16) & 0xff;
                double green = (color >> 8) & 0xff;
                double blue = color & 0xff;
                redSum += red;
                greenSum += green;
                blueSum += blue;
                // Rec. 601 luma of each sample, scaled to 0..1.
                luminances[index++] = (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0;
            }
        }
        Arrays.sort(luminances);
        double median = 0;
        // Indices 2 to 12 after sorting are the middle 11 of 15, so this is a mean that drops the
        // two darkest and two brightest samples.
        for (int value = 2; value < 13; value++) {
            median += luminances[value] / 11.0;
        }
        double range = luminances[14] - luminances[0];
        // Spread between the channel sums over 15 samples of up to 255 each.
        double saturation = (Math.max(redSum, Math.max(greenSum, blueSum))
                        - Math.min(redSum, Math.min(greenSum, blueSum)))
                / 3825.0;
        // Smoothstep ramps: in light mode structure is 1 at a mean of 0.45 or below and 0 at 0.80
        // or above; in dark mode it is 0 at 0.12 or below and 1 at 0.52 or above.
        double structure = dark
                ? smooth((median - 0.12) / 0.40)
                : smooth((0.80 - median) / 0.35);
        double glassStrength = clamp(structure * 0.55 + range * 0.70
                + 0.30 * saturation, 0, 1);
        // Saturation 0 in light mode gives 1.80; saturation 1 hits the 0.45 floor, giving 0.81, so
        // strongly coloured captures get less channel spread.
        double rgbSeparation = (dark ? 1.60 : 1.80)
                * clamp(1.0 - saturation * 0.75, 0.45, 1.0);
        double brightness = dark ? 0.80 : 1.06;
        // The blur's sigma never drops below 0.35, which keeps blur's kernel division away from
        // zero.
        int[] blurred = blur(source, width, height, Math.max(0.35, 2.0F * blurRadius));
        int[] result = new int[source.length];
        double centerX = width / 2.0;
        double centerY = height / 2.0;
        // Capping the corner radius at half the shorter side keeps the rounded-rectangle distance
        // valid.
        double radius = Math.min(cornerRadius, Math.min(width / 2.0, height / 2.0));
        double rectCornerRadius = radius;
        // Width of the refracting band inside the edge, at least one pixel; a 200x100 capture with
        // blurRadius 0.5 gives min(20, 28.57) = 20.
        double indentDepth = Math.max(1, Math.min(40.0F * blurRadius,
                Math.min(width, height) / 3.5));
        int coloredMaximum = 0;
        int coloredMinimum = 255;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double localX = x + 0.5 - centerX;
                double localY = y + 0.5 - centerY;
                // Rounded-rectangle signed distance, negated so distance is positive inside and
                // measures pixels in from the edge.
                double qx = Math.abs(localX) - centerX + rectCornerRadius;
                double qy = Math.abs(localY) - centerY + rectCornerRadius;
                double outsideX = Math.max(qx, 0);
                double outsideY = Math.max(qy, 0);
                double outside = Math.sqrt(outsideX * outsideX + outsideY * outsideY);
                double distance = rectCornerRadius - outside
                        - Math.min(Math.max(qx, qy), 0);
                // In a corner zone the normal points away from the corner arc's centre; along
                // straight edges it takes the axis whose q is larger.
                double normalX = outside > 0 ? outsideX / outside
                        : (qx > qy ? 1 : 0);
                double normalY = outside > 0 ? outsideY / outside
                        : (qx > qy ? 0 : 1);
                // rim is 1 at the edge and 0 at indentDepth inward; rim 0.5 gives 0.5^2.6 ≈ 0.165,
                // so lift ≈ 0.18 × indentDepth.
                double rim = clamp(1 - distance / indentDepth, 0, 1);
                double lift = 1.10 * indentDepth * Math.pow(rim, 2.6);
                // Offsets point toward the centre, so pixels near the edge read from further
                // inside and the band looks magnified.
                double offsetX = -Math.signum(localX) * normalX * lift;
                double offsetY = -Math.signum(localY) * normalY * lift;
                // Red moves 15% further and blue 15% less than green, which splits the channels
                // into a coloured fringe.
                double red = sample(blurred, width, height, x + offsetX * 1.15, y + offsetY * 1.15, 16);
                double green = sample(blurred, width, height, x + offsetX, y + offsetY, 8);
                double blue = sample(blurred, width, height, x + offsetX * 0.85, y + offsetY * 0.85, 0);
                // Each channel is pushed away from this luminance by rgbSeparation, then scaled by
                // brightness.
                double luminance = red * 0.213 + green * 0.715 + blue * 0.072;
                int color = rgb(
                        (luminance + (red - luminance) * rgbSeparation) * brightness,
                        (luminance + (green - luminance) * rgbSeparation) * brightness,
                        (luminance + (blue - luminance) * rgbSeparation) * brightness);
                result[y * width + x] = color;
                // Tracks the lowest and highest channel value across the whole output.
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int component = (color >> shift) & 0xff;
                    coloredMaximum = Math.max(coloredMaximum, component);
                    coloredMinimum = Math.min(coloredMinimum, component);
                }
            }
        }
        int tint = dark ? DARK_TINT : 0xffffffff;
        int ink = dark ? DARK_INK : 0xff1d1d1f;
        // Light mode pairs dark ink with the darkest grey, and dark mode pairs light ink with the
        // brightest, as the hardest case for the contrast check.
        int neutral = rgb(dark ? coloredMaximum : coloredMinimum, dark ? coloredMaximum : coloredMinimum, dark ? coloredMaximum : coloredMinimum);
        double alpha = dark ? 0.16 + glassStrength * 0.22 : 0.06 + glassStrength * 0.16;
        // Raise the tint by bisection until the ink reaches a 4.5:1 contrast on the worst-case pixel.
        if (contrast(ink, mix(neutral, tint, alpha)) < 4.5) {
            // Sixteen halvings shrink the interval below 0.9/65536, and keeping upper holds the
            // contrast goal when reachable; if no middle passes, alpha stays 0.90.
            double lower = alpha;
            double upper = 0.90;
            for (int search = 0; search < 16; search++) {
                double middle = (lower + upper) / 2;
                if (contrast(ink, mix(neutral, tint, middle)) >= 4.5) upper = middle;
                else lower = middle;
            }
            alpha = upper;
        }
        // Blends one tint and alpha over every pixel.
        for (int which = 0; which < result.length; which++) {
            result[which] = mix(result[which], tint, alpha);
        }
        return result;
    }

    /**
     * Bilinear read of the channel at bit offset shift; clamping the coordinates makes points past
     * the border repeat the edge pixels.
     */
    private static double sample(int[] pixels, int width, int height, double x, double y, int shift) {
        double sourceX = clamp(x, 0, width - 1);
        double sourceY = clamp(y, 0, height - 1);
        int left = (int) sourceX;
        int top = (int) sourceY;
        // Keeps the neighbour in bounds on the last column or row, where horizontal or vertical is
        // then 0.
        int right = Math.min(width - 1, left + 1);
        int bottom = Math.min(height - 1, top + 1);
        double horizontal = sourceX - left;
        double vertical = sourceY - top;
        double topValue = ((pixels[top * width + left] >> shift) & 0xff) * (1 - horizontal)
                + ((pixels[top * width + right] >> shift) & 0xff) * horizontal;
        double bottomValue = ((pixels[bottom * width + left] >> shift) & 0xff) * (1 - horizontal)
                + ((pixels[bottom * width + right] >> shift) & 0xff) * horizontal;
        return topValue * (1 - vertical) + bottomValue * vertical;
    }

    private static int[] blur(int[] source, int width, int height, double radius) {
        // The kernel spans ceil(3σ) taps per side, limited to 1..8; σ 0.35 gives 2 taps, so 5
        // weights.
        int extent = Math.min(8, Math.max(1, (int) Math.ceil(radius * 3)));
        double[] kernel = new double[extent * 2 + 1];
        double sum = 0;
        for (int offset = -extent; offset <= extent; offset++) {
            kernel[offset + extent] = Math.exp(-(offset * offset)
                    / (2 * radius * radius));
            sum += kernel[offset + extent];
        }
        // Normalising to a sum of 1 preserves overall brightness.
        for (int index = 0; index < kernel.length; index++) kernel[index] /= sum;
        int[] horizontal = new int[source.length];
        int[] result = new int[source.length];
        // Pass 0 blurs rows into horizontal and pass 1 blurs its columns into result; each pass
        // rounds to 8-bit channels and clamps reads at the borders.
        for (int pass = 0; pass < 2; pass++) {
            int[] input = pass == 0 ? source : horizontal;
            int[] output = pass == 0 ? horizontal : result;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double red = 0;
                    double green = 0;
                    double blue = 0;
                    for (int offset = -extent; offset <= extent; offset++) {
                        int sourceX = pass == 0
                                ? Math.max(0, Math.min(width - 1, x + offset))
                                : x;
                        int sourceY = pass == 0
                                ? y
                                : Math.max(0, Math.min(height - 1, y + offset));
                        int color = input[sourceY * width + sourceX];
                        double weight = kernel[offset + extent];
                        red += ((color >> 16) & 0xff) * weight;
                        green += ((color >> 8) & 0xff) * weight;
                        blue += (color & 0xff) * weight;
                    }
                    output[y * width + x] = rgb(red, green, blue);
                }
            }
        }
        return result;
    }

    /**
     * Per-channel linear blend in sRGB space: alpha 0 returns base, alpha 1 returns tint, and the
     * result is always opaque.
     */
    private static int mix(int base, int tint, double alpha) {
        double inverse = 1 - alpha;
        return rgb(
                ((base >> 16) & 0xff) * inverse + ((tint >> 16) & 0xff) * alpha,
                ((base >> 8) & 0xff) * inverse + ((tint >> 8) & 0xff) * alpha,
                (base & 0xff) * inverse + (tint & 0xff) * alpha);
    }

    private static int rgb(double red, double green, double blue) {
        return 0xff000000 | (channel(red) << 16) | (channel(green) << 8)
                | channel(blue);
    }

    /**
     * Clamps to 0..255 and rounds, so overshoot from separation or brightness saturates instead of
     * wrapping.
     */
    private static int channel(double value) {
        return (int) Math.round(clamp(value, 0, 255));
    }

    /**
     * Smoothstep 3t² − 2t³ on the clamped input; 0.5 maps to 0.5, and 0.25 maps to 0.15625.
     */
    private static double smooth(double value) {
        double clamped = clamp(value, 0, 1);
        return clamped * clamped * (3 - 2 * clamped);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
