/*
 * Tests ColorStateListInflater.createFromXml by inflating the package's color resources under
 * Robolectric and asking the resulting ColorStateList for colors. The cases cover matching a color
 * to its state, modulating alpha, setting lightness through lStar, a selector referenced through
 * the theme, and rejecting a root that is not a selector. The lStar helper recomputes CIE L* from
 * ColorMath's own tables, so lightness is checked in the same color space the inflater uses.
 */
package app.colorstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] ENABLED = {android.R.attr.state_enabled};

    private static ColorStateList inflate(String name, Resources.Theme theme) throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // getIdentifier returns 0 for an unknown name, and getXml(0) then throws
        // Resources.NotFoundException rather than returning an empty list.
        int id = resources.getIdentifier(name, "color", "com.drarivel.social");
        return ColorStateListInflater.createFromXml(resources, resources.getXml(id), theme);
    }

    /** CIE L* of an sRGB color. */
    private static double lStar(int color) {
        float y = 0.0F;
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            // Adds up luminance Y on a 0..1 scale: the Y row of SRGB_TO_XYZ is applied to the
            // linear channels, which linearized gives on a 0..100 scale.
            y += ColorMath.SRGB_TO_XYZ[1][i] * ColorMath.linearized(channels[i]) / 100.0F;
        }
        // Piecewise CIE L*: linear near black, otherwise a cube root; for example y = 0.18 gives
        // 116 * 0.5646 - 16, about 49.5.
        return y <= 0.008856452F ? y * 903.2963 : 116.0 * Math.cbrt(y) - 16.0;
    }

    @Test
    public void eachStateGetsItsColor() throws Exception {
        ColorStateList list = inflate("states", null);
        assertEquals(0xffff0000, list.getColorForState(PRESSED, 0));
        assertEquals(0xff0000ff, list.getColorForState(new int[0], 0));
        assertEquals(0xff0000ff, list.getDefaultColor());
    }

    @Test
    public void alphaModulationRoundsAndLeavesTheAttributeOutOfTheStates() throws Exception {
        ColorStateList list = inflate("alpha", null);
        // 255 * 0.5 + 0.5 rounds to 128; 255 * 0.25 + 0.5 to 64.
        assertEquals(0x800000ff, list.getColorForState(new int[0], 0));
        assertEquals(0x4000ff00, list.getColorForState(ENABLED, 0));
    }

    @Test
    public void lStarSetsLightness() throws Exception {
        ColorStateList list = inflate("lstar", null);
        int red = list.getColorForState(ENABLED, 0);
        // A tolerance of one L* unit allows for the float math through CAM16 and for rounding the
        // channels to 8 bits.
        assertEquals(60.0, lStar(red), 1.0);
        // Only the hue must survive the lightness change, within 2 degrees of pure red's CAM16
        // hue.
        assertEquals(ColorAppearance.fromColor(0xffff0000).hue, ColorAppearance.fromColor(red).hue, 2.0F);
        // With as much chroma as sRGB allows at that L*: the red channel stays at its maximum.
        assertEquals(255, Color.red(red));
        // A near grey (CAM16 chroma under 1) has no hue to keep: it becomes the grey of L* 30.
        int grey = list.getColorForState(new int[0], 0);
        assertEquals(ColorMath.colorFromLStar(30.0F), grey);
        // L* 30 gives Y = (46/116)^3 * 100, about 6.24; sRGB-encoding that gives about 0.277, and
        // 0.277 * 255 rounds to 71, which is 0x47.
        assertEquals(0xff474747, grey);
    }

    @Test
    public void referencedSelectorGivesItsDefaultColor() throws Exception {
        // Unlike the other cases, this one passes the application's theme, which the referenced
        // selector is resolved against.
        ColorStateList list = inflate("nested", RuntimeEnvironment.getApplication().getTheme());
        assertEquals(0xff0000ff, list.getColorForState(new int[] {android.R.attr.state_checked}, 0));
        assertEquals(0xff00ff00, list.getDefaultColor());
    }

    @Test
    public void rootOtherThanSelectorThrows() {
        // The root element is checked before any item is read, so no list comes back.
        assertThrows(XmlPullParserException.class, () -> inflate("not_selector", null));
    }
}
