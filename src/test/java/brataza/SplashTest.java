package brataza;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class SplashTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splashShowsTheBuildVersionAndYearOnItsImage() {
        // Only the default class path is used here, so the build file is found.
        Splash splash = new Splash("Jane Doe", true, 12.7, true);
        assertEquals("Version: 5.2.0", splash.version);
        assertEquals("© 2011-2026 Example Labs", splash.copyrightText);
        assertEquals("Validating license ...", splash.progressText);
        // The splash window has a fixed size.
        assertEquals(640, splash.getWidth());
        assertEquals(380, splash.getHeight());
        splash.dispose();
    }

    @Test
    public void splashWithoutItsBuildFileShowsTheDefaultYear() throws Exception {
        File install = tmp.newFolder("install");
        // The installed copy has its own loader, so its build file can be deleted without touching
        // the classes under test.
        try (URLClassLoader loader = TestSpectra.installedCopy(install)) {
            new File(install, "classes/brataza/rcs2.txt").delete();
            Class<?> splashClass = loader.loadClass("brataza.Splash");
            // The class from the other loader is not this test's Splash, so it is reached through
            // reflection and cast only to Window, which both loaders share.
            Window splash = (Window) splashClass.getConstructor(String.class, boolean.class, double.class, boolean.class)
                    .newInstance("", false, 0.0, false);
            Field copyright = splashClass.getDeclaredField("copyrightText");
            copyright.setAccessible(true);
            assertEquals("© 2011-2017 Example Labs", copyright.get(splash));
            // dispose releases the native window the constructor created.
            splash.dispose();
        }
    }
}
