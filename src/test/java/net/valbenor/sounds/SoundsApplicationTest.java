/*
 * Checks that Robolectric creates the manifest's SoundsApplication, that its startup registers the
 * icon font resolving fa_music, and that isAndroid11OrLater is true on the SDK this runs against.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundsApplicationTest {

    @Test
    public void applicationFromManifestRegistersIconFonts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SoundsApplication);
        assertNotNull(Iconify.findTypefaceOf(FontAwesomeIcons.fa_music));
        assertTrue(SoundsApplication.isAndroid11OrLater());
    }
}
