/*
 * Checks MyUtils helpers: ordering of version strings, turning git describe output into a dotted
 * version, a core-count override file read from the jar folder, and lookup of helper executables
 * under that folder. Some tests point the jar path at a temporary folder through setJarPath, which
 * changes static state that later calls read.
 */
package brataza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class MyUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreJarPath() {
        MyUtils.setJarPath(MyUtils.getJarPath());
    }

    @Test
    public void compareVersionStrings() {
        // Missing trailing parts count as zero and parts compare as numbers, so "2" beats "1.10"
        // and "1.4.0" equals "1.4".
        assertEquals(0, MyUtils.compareVersionStrings("1.4.0", "1.4"));
        assertEquals(-1, MyUtils.compareVersionStrings("1.3.9", "1.4.0"));
        assertEquals(1, MyUtils.compareVersionStrings("2", "1.10"));
        assertEquals(1, MyUtils.compareVersionStrings("1.4.1", "1.4"));
        assertEquals(-1, MyUtils.compareVersionStrings("1.4", "1.4.0.2"));
    }

    @Test
    public void gitDescribeBecomesAVersion() {
        // The commit count after the first dash becomes the third part, and the rest is dropped.
        assertEquals("5.2.3", MyUtils.makeGitDescribeFriendly("5.2-3-gabc1234"));
        assertEquals("5.2", MyUtils.makeGitDescribeFriendly("5.2"));
    }

    @Test
    public void coreOverrideFile() throws Exception {
        // The override file sits in the real jar folder, so the finally block deletes it even when
        // an assertion fails.
        File override = new File(MyUtils.getJarPath(), "available_cores.txt");
        int available = Runtime.getRuntime().availableProcessors();
        try {
            assertEquals(available, MyUtils.getAvaliableCoresWithOverride());
            TestSpectra.write(override.getParentFile(), override.getName(), "7");
            assertEquals(7, MyUtils.getAvaliableCoresWithOverride());
            TestSpectra.write(override.getParentFile(), override.getName(), "0");
            // A value of 0 is ignored, and the processor count is used again.
            assertEquals(available, MyUtils.getAvaliableCoresWithOverride());
        } finally {
            override.delete();
        }
    }

    @Test
    public void jarPathOfAnInstallFolderWithAPlus() throws Exception {
        File install = tmp.newFolder("tools+1");
        try (URLClassLoader loader = TestSpectra.installedCopy(install)) {
            // The class is loaded from an installed copy in a folder whose name holds a '+' and is
            // invoked by reflection; the path must come back unchanged, with a trailing separator.
            assertEquals(install.getPath() + File.separator, loader.loadClass("brataza.MyUtils").getMethod("getJarPath").invoke(null));
        }
    }

    @Test
    public void executablesAreFoundWithAndWithoutExe() throws Exception {
        File bin = tmp.newFolder("bin");
        MyUtils.setJarPath(tmp.getRoot().getPath());
        // getCombyneBin names bin/combyne without the .exe suffix, and hasExecutableFile also
        // accepts the .exe form once that file exists.
        assertFalse(MyUtils.hasExecutableFile(MyUtils.getCombyneBin()));
        new File(bin, "combyne.exe").createNewFile();
        assertEquals(new File(bin, "combyne").getPath(), MyUtils.getCombyneBin());
        assertTrue(MyUtils.hasExecutableFile(MyUtils.getCombyneBin()));

        new File(bin, "brataza_demo").createNewFile();
        assertEquals(new File(bin, "brataza_demo").getPath(), MyUtils.getBratazaBin());
        // With only the demo binary present it is chosen and the build counts as a demo; the full
        // binary takes precedence once it exists.
        assertTrue(MyUtils.isDemoVersion());
        new File(bin, "brataza").createNewFile();
        assertEquals(new File(bin, "brataza").getPath(), MyUtils.getBratazaBin());

        // The converter is looked up in a Base folder beside bin, not inside it.
        new File(tmp.newFolder("Base"), "PMi-MSConvert").createNewFile();
        assertTrue(MyUtils.hasExecutableFile(MyUtils.getPmiMsconvertBin()));
    }
}
