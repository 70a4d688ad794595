package preview.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SplashTest {
    @Test
    public void splashShowsTheBuildVersionAndYearThenCloses() {
        Splash splash = new Splash("Jane Doe", true, 3.5, 10);
        assertEquals("Version: 3.4.0", splash.version);
        assertEquals("© 2011-2026 Example Corp", splash.copyrightText);
        assertEquals("Jane Doe", splash.userName);
        assertEquals(640, splash.getWidth());
        // False once the window is disposed or never realized, so the constructor leaves no open
        // window behind.
        assertFalse(splash.isDisplayable());
    }
}
