/*
 * Checks JFreeChartsUtils: make_scatter_plot reads whitespace-separated x/y points and a
 * three-number coefficient string, and read_coeffs turns coefficients into a curve series.
 * Rendered images are compared pixel by pixel to show that data points and debug first-pass files
 * change the plot.
 */
package preview.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;

import org.jfree.data.xy.XYSeries;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class JFreeChartsUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compares at each pixel of a's size, so b must be at least as large as a.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void scatterPlotOfPointsAndCurve() throws Exception {
        // A blank line among the points is tolerated, and an empty file still yields a plot, which
        // must differ from the one with points.
        String points = TestSpectra.write(tmp.getRoot(), "errors.txt", "10 1.5\n20 -2\n\n30 0.5\n").getPath();
        String none = TestSpectra.write(tmp.getRoot(), "none.txt", "").getPath();

        BufferedImage plot = JFreeChartsUtils.make_scatter_plot(points, "0.001 0.01 0.2", "", "Precursor", "time", "ppm");
        assertEquals(400, plot.getWidth());
        assertEquals(400, plot.getHeight());
        assertFalse(same(plot, JFreeChartsUtils.make_scatter_plot(none, "0.001 0.01 0.2", "", "Precursor", "time", "ppm")));

        String debug = new File(tmp.getRoot(), "debug").getPath();
        // With a debug prefix, the .firstpass points and .firstpass.coeffs coefficients are drawn
        // as well, changing the image.
        TestSpectra.write(tmp.getRoot(), "debug.firstpass", "12 4\n25 -4\n");
        TestSpectra.write(tmp.getRoot(), "debug.firstpass.coeffs", "\n0 0.1 1\n");
        assertFalse(same(plot, JFreeChartsUtils.make_scatter_plot(points, "0.001 0.01 0.2", debug, "Precursor", "time", "ppm")));
    }

    @Test
    public void coefficientsWithoutThreeNumbersGiveAFlatCurve() {
        // Two numbers instead of three give a flat zero curve of about 500 points over 0 to 10.
        XYSeries curve = JFreeChartsUtils.read_coeffs("1 2", "curve", 0, 10);
        assertEquals(500, curve.getItemCount(), 1);
        assertEquals(0, curve.getMinY(), 0);
        assertEquals(0, curve.getMaxY(), 0);

        // "1 0 2" starts at y = -2 at x = 0, and a missing coefficients file reads as "0 0 0".
        XYSeries parabola = JFreeChartsUtils.read_coeffs("1 0 2", "curve", 0, 10);
        assertEquals(-2, parabola.getY(0).doubleValue(), 1e-9);
        assertEquals("0 0 0", JFreeChartsUtils.read_coeffs_file(new File(tmp.getRoot(), "missing").getPath()));
    }
}
