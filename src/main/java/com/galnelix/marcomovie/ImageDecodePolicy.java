/*
 * Chooses power-of-two decode sample sizes bounded by the target view and a pixel budget, default
 * target dimensions, decode cache keys and a cache size from the memory class.
 */
package com.galnelix.marcomovie;

/** Bounds bitmap decoding to the size of the final view. */
final class ImageDecodePolicy {
    static int sample(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight,
            boolean cropToFill, boolean detailImage) {
        if (sourceWidth <= 0 || sourceHeight <= 0) return 1;
        // Crop uses the larger scale so both edges cover the target, fit the smaller; clamping to
        // 1 prevents upscaling.
        double requested = cropToFill
                ? Math.max(targetWidth / (double) sourceWidth, targetHeight / (double) sourceHeight)
                : Math.min(targetWidth / (double) sourceWidth, targetHeight / (double) sourceHeight);
        requested = Math.max(0, Math.min(1, requested));
        int scaledWidth = Math.max(1, (int) Math.ceil(sourceWidth * requested));
        int scaledHeight = Math.max(1, (int) Math.ceil(sourceHeight * requested));
        int sample = 1;
        // BitmapFactory sample sizes are powers of two; never cross below the requested edge.
        while (sample <= 16_384 && sourceWidth / (sample * 2) >= scaledWidth
                && sourceHeight / (sample * 2) >= scaledHeight) {
            sample *= 2;
        }
        long budget = detailImage ? 2_097_152L : 819_200L;  // decoded pixel count
        // Keeps doubling until the decoded pixel count fits the budget, even if that falls below
        // the target size.
        while (sample <= 16_384 && Math.max(1, sourceWidth / sample)
                * (long) Math.max(1, sourceHeight / sample) > budget) {
            sample *= 2;
        }
        return sample;
    }

    static int targetWidth(int requested, boolean tv) {
        int maximum = tv ? 1_080 : 480;
        // Requests of 64 or less count as unknown and use the default.
        return Math.max(1, Math.min(maximum, requested > 64 ? requested : tv ? 720 : 320));
    }

    static int targetHeight(int requested, boolean tv) {
        int maximum = tv ? 1_620 : 720;
        return Math.max(1, Math.min(maximum, requested > 64 ? requested : tv ? 1_080 : 480));
    }

    static String cacheKey(String url, int width, int height, boolean cropToFill,
            boolean detailImage) {
        // Size and mode are part of the key so differently decoded copies of one URL do not
        // collide.
        return url + '|' + width + 'x' + height + '|' + (cropToFill ? "crop" : "fit")
                + (detailImage ? "|detail" : "");
    }

    static int cacheBytes(int memoryClassMB) {
        // An eighth of the memory class, clamped to 10..32 MB; 192 MB gives 24 MB.
        return Math.max(10, Math.min(32, memoryClassMB / 8)) * 1024 * 1024;
    }

}
