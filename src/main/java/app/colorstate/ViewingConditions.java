package app.colorstate;

/** The surround-dependent constants of CAM16 (Li et al. 2017), computed once per set of conditions. */
final class ViewingConditions {
    /** XYZ to CAM16's cone space. */
    static final float[][] M16 = {
        {0.401288F, 0.650173F, -0.051461F},
        {-0.250268F, 1.204414F, 0.045854F},
        {-0.002079F, 0.048952F, 0.953127F},
    };

    /** The inverse of M16. */
    static final float[][] M16_INVERSE = {
        {1.8620679F, -1.0112546F, 0.1491868F},
        {0.3875265F, 0.6214474F, -0.0089740F},
        {-0.0158415F, -0.0341229F, 1.0499644F},
    };

    /** sRGB's D65 white, an adapting luminance from a mid-grey (L* 50) background, average surround. */
    static final ViewingConditions DEFAULT = new ViewingConditions(
            (float) (200.0 / Math.PI * ColorMath.yFromLStar(50.0F) / 100.0), ColorMath.yFromLStar(50.0F), 1.0F, 0.69F, 1.0F);

    final float n;
    final float c;
    final float nc;
    final float nbb;
    final float z;
    final float fl;
    final float flRoot;
    final float aw;
    final float[] rgbD = new float[3];

    /**
     * @param adaptingLuminance L_A in cd/m²
     * @param backgroundY the background's Y, relative to the white's 100
     * @param f, c, nc the surround's factors
     */
    private ViewingConditions(float adaptingLuminance, float backgroundY, float f, float c, float nc) {
        // D65 white as SRGB_TO_XYZ row sums times 100: X 95.05, Y 100, Z 108.9.
        float[] white = {0.0F, 0.0F, 0.0F};
        for (int row = 0; row < 3; row++) {
            for (float weight : ColorMath.SRGB_TO_XYZ[row]) {
                white[row] += weight * 100.0F;
            }
        }
        float[] rgbW = multiply(M16, white);
        float degree = (float) (f * (1.0 - 1.0 / 3.6 * Math.exp((-adaptingLuminance - 42.0) / 92.0)));
        degree = Math.max(0.0F, Math.min(1.0F, degree));
        float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        float k4 = k * k * k * k;
        // For DEFAULT, L_A ≈ 11.73 and k4 is negligible, so fl ≈ 0.1 × cbrt(58.6) ≈ 0.389.
        this.fl = (float) (0.2 * k4 * 5.0 * adaptingLuminance
                + 0.1 * (1.0 - k4) * (1.0 - k4) * Math.cbrt(5.0 * adaptingLuminance));
        this.flRoot = (float) Math.pow(fl, 0.25);
        // DEFAULT gives n ≈ 0.184; a backgroundY of 0 makes nbb infinite.
        this.n = backgroundY / white[1];
        this.z = (float) (1.48 + Math.sqrt(n));
        this.nbb = (float) (0.725 / Math.pow(n, 0.2));
        this.c = c;
        this.nc = nc;
        // adapt reads fl and achromatic reads nbb, so both must be set before this loop.
        float[] rgbAw = new float[3];
        for (int i = 0; i < 3; i++) {
            // At full adaptation rgbD × rgbW equals Y, 100, in every channel.
            rgbD[i] = degree * white[1] / rgbW[i] + 1.0F - degree;
            rgbAw[i] = adapt(rgbD[i] * rgbW[i]);
        }
        this.aw = achromatic(rgbAw);
    }

    static float[] multiply(float[][] matrix, float[] vector) {
        float[] result = new float[3];
        for (int row = 0; row < 3; row++) {
            result[row] = matrix[row][0] * vector[0] + matrix[row][1] * vector[1] + matrix[row][2] * vector[2];
        }
        return result;
    }

    /** The post-adaptation cone response of one adapted channel. */
    float adapt(float channel) {
        double scaled = Math.pow(fl * Math.abs(channel) / 100.0, 0.42);
        // The sign is kept; results lie between -399.9 and 400.1, and 0 maps to 0.1.
        return (float) (Math.signum(channel) * 400.0 * scaled / (scaled + 27.13) + 0.1);
    }

    /** The inverse of adapt. */
    float unadapt(float response) {
        double offset = Math.abs(response - 0.1);
        // Offsets of 400 or more from 0.1 give infinity or NaN.
        return (float) (Math.signum(response - 0.1) * 100.0 / fl * Math.pow(27.13 * offset / (400.0 - offset), 1.0 / 0.42));
    }

    /** The achromatic response A of post-adaptation cone responses. */
    float achromatic(float[] rgbA) {
        // 0.305 removes adapt's 0.1 offsets: 2 × 0.1 + 0.1 + 0.1 / 20.
        return (2.0F * rgbA[0] + rgbA[1] + rgbA[2] / 20.0F - 0.305F) * nbb;
    }
}
