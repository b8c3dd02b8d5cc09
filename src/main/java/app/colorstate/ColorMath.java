package app.colorstate;

/** sRGB and CIE L* conversions (IEC 61966-2-1, CIE 1976). */
final class ColorMath {
    /** Linear sRGB to CIE XYZ under D65, rows X, Y, Z. */
    static final float[][] SRGB_TO_XYZ = {
        {0.4124F, 0.3576F, 0.1805F},
        {0.2126F, 0.7152F, 0.0722F},
        {0.0193F, 0.1192F, 0.9505F},
    };

    /** The inverse of SRGB_TO_XYZ. */
    static final float[][] XYZ_TO_SRGB = {
        {3.2406F, -1.5372F, -0.4986F},
        {-0.9689F, 1.8758F, 0.0415F},
        {0.0557F, -0.2040F, 1.0570F},
    };

    private ColorMath() {}

    /** An 8-bit sRGB channel as linear light, 0..100. */
    static float linearized(int channel) {
        float normalized = channel / 255.0F;
        if (normalized <= 0.04045F) {
            // Channel 10 gives 10 / 255 / 12.92 × 100 ≈ 0.30.
            return normalized / 12.92F * 100.0F;
        }
        return (float) Math.pow((normalized + 0.055F) / 1.055F, 2.4) * 100.0F;
    }

    /** Linear light, 0..100, as an 8-bit sRGB channel, clipped to 0..255. */
    static int delinearized(float linear) {
        float normalized = linear / 100.0F;
        float encoded;
        if (normalized <= 0.0031308F) {
            encoded = normalized * 12.92F;
        } else {
            encoded = 1.055F * (float) Math.pow(normalized, 1.0 / 2.4) - 0.055F;
        }
        // Negative or above-100 input, as toColor can pass, clips to 0 or 255.
        return Math.max(0, Math.min(255, Math.round(encoded * 255.0F)));
    }

    /** The relative luminance Y, 0..100, of a CIE L*. */
    static float yFromLStar(float lStar) {
        float fy = (lStar + 16.0F) / 116.0F;
        // L* 8 splits the cube and linear parts; L* 50 gives fy 0.569 and Y 18.42.
        float y = lStar > 8.0F ? fy * fy * fy : lStar / 903.2963F;
        return y * 100.0F;
    }

    /** The opaque grey whose L* is lStar. */
    static int colorFromLStar(float lStar) {
        // The rows of SRGB_TO_XYZ's Y sum to 1, so a grey's linear channels equal its Y.
        int channel = delinearized(yFromLStar(lStar));
        // L* 30 gives Y 6.24 and channel 71, so 0xff474747.
        return 0xff000000 | channel << 16 | channel << 8 | channel;
    }
}
