/*
 * Builds a ColorStateList from a `selector` XML resource, resolving each direct `item` child into
 * one color and one state spec. Each item's color may come from a plain color, a theme attribute,
 * or a nested color state list's default color. An alpha multiplier and a target L* lightness can
 * then reshape that color. The L* step searches for a color with that lightness that keeps the hue
 * and as much chroma as it can. Items are collected in growable arrays and trimmed to size at the
 * end.
 */
package app.colorstate;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import app.styleable.Styleable;

import com.drarivel.social.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ColorStateListInflater {
    /**
     * Per-thread reusable TypedValue for resource lookups, so each item with a resource reference
     * does not allocate a new one.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    public static ColorStateList createFromXml(Resources resources, XmlResourceParser parser, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        // The AttributeSet view follows the parser, so it always describes whichever element the
        // parser is currently on.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        // Items must be direct children of the selector, one level below it; the loop ends at the
        // first END_TAG shallower than that, which is the selector's own closing tag.
        int innerDepth = parser.getDepth() + 1;
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[20];
        int count = 0;
        while (true) {
            int next = parser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = parser.getDepth();
            if (depth < innerDepth && next == XmlPullParser.END_TAG) {
                break;
            }
            // Deeper START_TAGs and tags not named item are skipped without error.
            if (next == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                int[] itemAttrs = Styleable.COLOR_STATE_LIST_ITEM;
                TypedArray array;
                // Without a theme, attributes are read without theme resolution.
                if (theme == null) {
                    array = resources.obtainAttributes(attrs, itemAttrs);
                } else {
                    array = theme.obtainStyledAttributes(attrs, itemAttrs, 0, 0);
                }
                // A value of -1 means index 0 holds no resource reference, so the color is read
                // directly.
                int resourceId = array.getResourceId(0, -1);
                int color;
                if (resourceId != -1) {
                    TypedValue value = typedValueCache.get();
                    if (value == null) {
                        value = new TypedValue();
                        typedValueCache.set(value);
                    }
                    resources.getValue(resourceId, value, true);
                    int valueType = value.type;
                    // A resolved value outside the color-int type range is treated as an XML color
                    // state list. It is parsed recursively and its default color is used; any
                    // failure there falls back to getColor on index 0.
                    if (valueType < TypedValue.TYPE_FIRST_COLOR_INT || valueType > TypedValue.TYPE_LAST_COLOR_INT) {
                        // The referenced resource is itself a color state list.
                        try {
                            color = createFromXml(resources, resources.getXml(resourceId), theme).getDefaultColor();
                        } catch (Exception e) {
                            // Magenta is only the default returned when index 0 has no usable
                            // color.
                            color = array.getColor(0, Color.MAGENTA);
                        }
                    } else {
                        color = array.getColor(0, Color.MAGENTA);
                    }
                } else {
                    color = array.getColor(0, Color.MAGENTA);
                }
                float alphaMod;
                // Index 1 takes precedence over index 3; with neither present the color's alpha is
                // left as is.
                if (array.hasValue(1)) {
                    alphaMod = array.getFloat(1, 1.0F);
                } else if (array.hasValue(3)) {
                    alphaMod = array.getFloat(3, 1.0F);
                } else {
                    alphaMod = 1.0F;
                }
                float lStar;
                // From Android S on, index 2 is preferred when present; otherwise index 4 is read,
                // and -1 marks "no L* target".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && array.hasValue(2)) {
                    lStar = array.getFloat(2, -1.0F);
                } else {
                    lStar = array.getFloat(4, -1.0F);
                }
                array.recycle();

                // Every remaining attribute is a state: positive when true, negated when false.
                int attributeCount = attrs.getAttributeCount();
                int[] stateSpec = new int[attributeCount];
                int specLength = 0;
                for (int index = 0; index < attributeCount; index++) {
                    int stateResId = attrs.getAttributeNameResource(index);
                    // The attributes that set color, alpha and L* are excluded, so they never
                    // become states.
                    if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                            && stateResId != R.attr.alpha && stateResId != R.attr.lStar) {
                        if (!attrs.getAttributeBooleanValue(index, false)) {
                            stateResId = -stateResId;
                        }
                        stateSpec[specLength++] = stateResId;
                    }
                }
                // The spec array was sized for every attribute, so it is trimmed to the states
                // actually stored.
                stateSpec = StateSet.trimStateSet(stateSpec, specLength);
                // Only values from 0 to 100 count as an L* target; the default -1 disables the
                // search.
                boolean hasLStar = lStar >= 0.0F && lStar <= 100.0F;
                if (alphaMod != 1.0F || hasLStar) {
                    // Alpha is scaled and rounded before any L* change, e.g. alpha 255 with
                    // multiplier 0.5 gives (int)(127.5 + 0.5) = 128, then it is clamped to 0..255.
                    int alpha = (int) (Color.alpha(color) * alphaMod + 0.5F);
                    int clampedAlpha = Math.max(0, Math.min(255, alpha));
                    lStarAdjust: {
                        if (hasLStar) {
                            // Search for a color with the requested L* that keeps hue and as much chroma as possible.
                            ColorAppearance appearance = ColorAppearance.fromColor(color);
                            float hue = appearance.hue;
                            float chroma = appearance.chroma;
                            ViewingConditions conditions = ViewingConditions.DEFAULT;
                            // Near-gray colors (chroma below 1) and targets that round to 0 or 100
                            // skip the search and use colorFromLStar directly.
                            if (!(chroma < 1.0) && !(Math.round(lStar) <= 0.0) && !(Math.round(lStar) >= 100.0)) {
                                float clampedHue;
                                if (hue < 0.0F) {
                                    clampedHue = 0.0F;
                                } else {
                                    clampedHue = Math.min(360.0F, hue);
                                }
                                float lowChroma = 0.0F;
                                float midChroma = chroma;
                                boolean firstPass = true;
                                ColorAppearance best = null;
                                // Outer loop bisects chroma between lowChroma and chroma until the
                                // interval is under 0.4. The first pass tries the full original
                                // chroma.
                                while (Math.abs(lowChroma - chroma) >= 0.4F) {
                                    float bestLStarDiff = 1000.0F;
                                    float high = 100.0F;
                                    float low = 0.0F;
                                    float bestDistance = 1000.0F;
                                    ColorAppearance match = null;
                                    // Inner loop bisects appearance lightness J over 0..100 until
                                    // the bounds are within 0.01. Each step moves toward the
                                    // target L* by comparing the candidate's L*.
                                    while (Math.abs(low - high) > 0.01F) {
                                        float mid = (high - low) / 2.0F + low;
                                        int candidate = ColorAppearance.fromJch(mid, midChroma, clampedHue)
                                                .toColor(ViewingConditions.DEFAULT);
                                        float red = ColorMath.linearized(Color.red(candidate));
                                        float green = ColorMath.linearized(Color.green(candidate));
                                        float blue = ColorMath.linearized(Color.blue(candidate));
                                        float[] yRow = ColorMath.SRGB_TO_XYZ[1];
                                        // Relative luminance Y is taken from the middle row of the
                                        // sRGB-to-XYZ matrix applied to linearized channels, then
                                        // scaled to 0..1.
                                        float y = (red * yRow[0] + green * yRow[1] + blue * yRow[2]) / 100.0F;
                                        float candidateLStar;
                                        // CIE L* from Y, with a linear segment for very dark
                                        // values and a cube-root curve above it.
                                        if (y <= 0.008856452F) {
                                            candidateLStar = y * 903.2963F;
                                        } else {
                                            candidateLStar = (float) Math.cbrt(y) * 116.0F - 16.0F;
                                        }
                                        float lStarDiff = Math.abs(lStar - candidateLStar);
                                        // A candidate within 0.2 of the target L* is re-measured.
                                        // Its hue drift is scored as a UCS distance against the
                                        // same lightness and chroma at the requested hue; any
                                        // candidate scoring at most 1 replaces the current match.
                                        if (lStarDiff < 0.2F) {
                                            ColorAppearance found = ColorAppearance.fromColor(candidate);
                                            ColorAppearance reference = ColorAppearance.fromJch(found.lightness, found.chroma, clampedHue);
                                            float deltaJ = found.ucsJ - reference.ucsJ;
                                            float deltaA = found.ucsA - reference.ucsA;
                                            float deltaB = found.ucsB - reference.ucsB;
                                            float distance = (float) (Math.pow(Math.sqrt(deltaJ * deltaJ + deltaA * deltaA + deltaB * deltaB),
                                                    0.63) * 1.41);
                                            if (distance <= 1.0F) {
                                                bestDistance = distance;
                                                bestLStarDiff = lStarDiff;
                                                match = found;
                                            }
                                        }
                                        // Exact hits on both L* and hue end the lightness search
                                        // early.
                                        if (bestLStarDiff == 0.0F && bestDistance == 0.0F) {
                                            break;
                                        }
                                        if (candidateLStar < lStar) {
                                            low = mid;
                                        } else {
                                            high = mid;
                                        }
                                    }
                                    // A match at full chroma is used at once, leaving the whole
                                    // labeled block; otherwise chroma bisection starts at the
                                    // midpoint.
                                    if (firstPass) {
                                        if (match != null) {
                                            color = match.toColor(conditions);
                                            break lStarAdjust;
                                        }
                                        midChroma = (chroma - lowChroma) / 2.0F + lowChroma;
                                        firstPass = false;
                                    } else {
                                        // No match lowers the chroma ceiling to the midpoint. A
                                        // match is kept as best and raises the floor, so best ends
                                        // as the highest-chroma match found.
                                        if (match == null) {
                                            chroma = midChroma;
                                        } else {
                                            best = match;
                                            lowChroma = midChroma;
                                        }
                                        midChroma = (chroma - lowChroma) / 2.0F + lowChroma;
                                    }
                                }
                                // If no chroma level matched, the color falls back to
                                // colorFromLStar.
                                if (best == null) {
                                    color = ColorMath.colorFromLStar(lStar);
                                } else {
                                    color = best.toColor(conditions);
                                }
                            } else {
                                color = ColorMath.colorFromLStar(lStar);
                            }
                        }
                    }
                    // Keeps the RGB bits of the (possibly L*-adjusted) color and replaces its
                    // alpha byte with the clamped alpha.
                    color = 0xffffff & color | clampedAlpha << 24;
                }
                int newCount = count + 1;
                if (newCount > colors.length) {
                    // Capacity starts at 20 and doubles when full, e.g. adding a 21st item (count
                    // 20) grows the array to 40.
                    int[] grownColors = new int[count <= 4 ? 8 : count * 2];
                    System.arraycopy(colors, 0, grownColors, 0, count);
                    colors = grownColors;
                }
                colors[count] = color;
                if (newCount > stateSpecs.length) {
                    int[][] grownSpecs = new int[count <= 4 ? 8 : count * 2][];
                    System.arraycopy(stateSpecs, 0, grownSpecs, 0, count);
                    stateSpecs = grownSpecs;
                }
                stateSpecs[count] = stateSpec;
                count = newCount;
            }
        }
        // Arrays are trimmed to exactly count entries, so a selector with no items yields a
        // ColorStateList with no entries.
        int[] finalColors = new int[count];
        int[][] finalStateSpecs = new int[count][];
        System.arraycopy(colors, 0, finalColors, 0, count);
        System.arraycopy(stateSpecs, 0, finalStateSpecs, 0, count);
        return new ColorStateList(finalStateSpecs, finalColors);
    }
}
