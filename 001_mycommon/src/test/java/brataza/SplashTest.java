package brataza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashTest {
    @Test
    public void splashShowsTheBuildVersionAndYearOnItsImage() {
        Splash splash = new Splash("Jane Doe", true, 12.7, true);
        assertEquals("Version: 5.2.0", splash.version);
        assertEquals("© 2011-2026 Example Labs", splash.copyrightText);
        assertEquals("Validating license ...", splash.progressText);
        assertEquals(640, splash.getWidth());
        assertEquals(380, splash.getHeight());
        splash.dispose();
    }
}
