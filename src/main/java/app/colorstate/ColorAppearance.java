package app.colorstate;

/**
 * A color in CAM16 (Li et al. 2017): lightness J, chroma C and hue h, with its CAM16-UCS
 * coordinates J*, a*, b*.
 */
final class ColorAppearance {
    /** Hue angle in degrees, 0..360. */
    final float hue;
    final float chroma;
    /** Lightness J. */
    final float lightness;
    final float ucsJ;
    final float ucsA;
    final float ucsB;

    /**
     * The UCS fields always use the conditions passed here, so toColor with other conditions
     * leaves them as DEFAULT's.
     */
    private ColorAppearance(float lightness, float chroma, float hue, ViewingConditions conditions) {
        this.lightness = lightness;
        this.chroma = chroma;
        this.hue = hue;
        double colorfulness = chroma * conditions.flRoot;
        // Colorfulness M = C × FL^0.25, compressed logarithmically into M'; M 0 gives M' 0.
        double ucsM = Math.log(1.0 + 0.0228 * colorfulness) / 0.0228;
        double hueRadians = Math.toRadians(hue);
        // J 50 gives J* 85 / 1.35 ≈ 62.96.
        this.ucsJ = 1.7F * lightness / (1.0F + 0.007F * lightness);
        this.ucsA = (float) (ucsM * Math.cos(hueRadians));
        this.ucsB = (float) (ucsM * Math.sin(hueRadians));
    }

    /** The appearance of an sRGB color under the default viewing conditions; alpha is ignored. */
    static ColorAppearance fromColor(int color) {
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        float[] linear = {
            ColorMath.linearized(color >> 16 & 0xff),
            ColorMath.linearized(color >> 8 & 0xff),
            ColorMath.linearized(color & 0xff),
        };
        float[] rgb = ViewingConditions.multiply(ViewingConditions.M16, ViewingConditions.multiply(ColorMath.SRGB_TO_XYZ, linear));
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            // rgbD scales each channel for adaptation before the compression; toColor undoes both
            // in reverse order.
            rgbA[i] = conditions.adapt(conditions.rgbD[i] * rgb[i]);
        }
        double a = rgbA[0] - 12.0 * rgbA[1] / 11.0 + rgbA[2] / 11.0;
        double b = (rgbA[0] + rgbA[1] - 2.0 * rgbA[2]) / 9.0;
        // atan2 gives -180..180; adding 360 and taking the remainder maps it into 0..360.
        double hue = (Math.toDegrees(Math.atan2(b, a)) + 360.0) % 360.0;
        double eccentricity = 0.25 * (Math.cos(Math.toRadians(hue) + 2.0) + 3.8);
        // Black gives every rgbA 0.1 and A exactly 0 on paper; the clamp keeps a rounding just
        // below 0 from making pow return NaN.
        double lightness = 100.0 * Math.pow(Math.max(0.0F, conditions.achromatic(rgbA)) / conditions.aw,
                conditions.c * conditions.z);
        double t = 50000.0 / 13.0 * conditions.nc * conditions.nbb * eccentricity * Math.hypot(a, b)
                / (rgbA[0] + rgbA[1] + 21.0 * rgbA[2] / 20.0);
        double chroma = Math.pow(t, 0.9) * Math.sqrt(lightness / 100.0) * Math.pow(1.64 - Math.pow(0.29, conditions.n), 0.73);
        return new ColorAppearance((float) lightness, (float) chroma, (float) hue, conditions);
    }

    /** The color of lightness j, the given chroma and hue (degrees) under the default viewing conditions. */
    static ColorAppearance fromJch(float j, float chroma, float hue) {
        return new ColorAppearance(j, chroma, hue, ViewingConditions.DEFAULT);
    }

    /** The sRGB color, opaque and clipped to sRGB, that shows this appearance under the conditions. */
    int toColor(ViewingConditions conditions) {
        // J or C of 0 gives t 0 and skips dividing by sqrt(J / 100), which is 0 at J 0.
        double t = lightness == 0.0F || chroma == 0.0F ? 0.0
                : Math.pow(chroma / (Math.sqrt(lightness / 100.0) * Math.pow(1.64 - Math.pow(0.29, conditions.n), 0.73)), 1.0 / 0.9);
        double hueRadians = Math.toRadians(hue);
        double cos = Math.cos(hueRadians);
        double sin = Math.sin(hueRadians);
        double p1 = 50000.0 / 13.0 * conditions.nc * conditions.nbb * 0.25 * (Math.cos(hueRadians + 2.0) + 3.8);
        // Inverts the lightness formula to A / nbb + 0.305.
        double p2 = conditions.aw * Math.pow(lightness / 100.0, 1.0 / (conditions.c * conditions.z)) / conditions.nbb + 0.305;
        // The opponent dimensions' magnitude, solved from t's definition with the cone responses
        // written in p2, a and b.
        double gamma = 23.0 * p2 * t / (23.0 * p1 + 11.0 * t * cos + 108.0 * t * sin);
        double a = gamma * cos;
        double b = gamma * sin;
        float[] rgbA = {
            (float) ((460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0),
            (float) ((460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0),
            (float) ((460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0),
        };
        float[] rgb = new float[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = conditions.unadapt(rgbA[i]) / conditions.rgbD[i];
        }
        float[] linear = ViewingConditions.multiply(ColorMath.XYZ_TO_SRGB, ViewingConditions.multiply(ViewingConditions.M16_INVERSE, rgb));
        // Channels outside 0..100 linear are clipped one by one, which can shift hue and chroma.
        return 0xff000000 | ColorMath.delinearized(linear[0]) << 16 | ColorMath.delinearized(linear[1]) << 8
                | ColorMath.delinearized(linear[2]);
    }
}
