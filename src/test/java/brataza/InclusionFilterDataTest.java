/*
 * Exercises InclusionFilterData, which holds inclusion windows as rows of four numbers (start m/z,
 * end m/z, start time, end time). Rows come from a CSV file, from setItems or from the object's
 * own pipe-separated string form. A States object supplies the precursor tolerance that shapes
 * windows built from mass and charge columns. The last test covers the table model that edits
 * these rows.
 */
package brataza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class InclusionFilterDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the CSV text to a temporary file and loads it, so each call builds a fresh data
     * object from the given States.
     */
    private InclusionFilterData fromCsv(States states, String csv) throws IOException {
        InclusionFilterData data = new InclusionFilterData(states);
        data.fromCsv(TestSpectra.write(tmp.getRoot(), "inclusion.csv", csv).getPath());
        return data;
    }

    @Test
    public void usualColumnsInAnyOrder() throws Exception {
        InclusionFilterData data = fromCsv(new States(), "EndTime,StartMz,Note,EndMz,StartTime\n20,400.5,a,410,10\n");
        // Columns are matched by header name, so the Note column is skipped and the row still
        // comes out in the order StartMz, EndMz, StartTime, EndTime.
        assertArrayEquals(new double[] {400.5, 410, 10, 20}, data.getItems()[0], 0);
    }

    @Test
    public void byologicColumnsGiveAFilterPerCharge() throws Exception {
        States states = new States();
        states.precursor_mass_error = "10";
        states.precursor_unit = States.UNIT_PPM;
        // The quoted charge list keeps its comma inside one CSV field, and each listed charge
        // yields its own row.
        String csv = "UnchargedMass,StartTime,EndTime,ChargeList\n1000,1,2,\"2,3\"\n";
        double[][] items = fromCsv(states, csv).getItems();
        assertEquals(2, items.length);
        // m/z = (mass + z × proton mass) / z, and 10 ppm widens it by mz × 1e-5 on each side,
        // which is about ±0.005 for charge 2 near 501.
        double mz2 = (1000 + 2 * 1.00727646677) / 2;
        assertArrayEquals(new double[] {mz2 - mz2 * 1e-5, mz2 + mz2 * 1e-5, 1, 2}, items[0], 1e-9);
        double mz3 = (1000 + 3 * 1.00727646677) / 3;
        assertEquals(mz3 + mz3 * 1e-5, items[1][1], 1e-9);

        states.precursor_unit = States.UNIT_DALTON;
        states.precursor_mass_error = "0.6";
        items = fromCsv(states, csv).getItems();
        // In daltons the tolerance is divided by the charge: 0.6 / 2 = 0.3 and 0.6 / 3 = 0.2.
        assertEquals(mz2 - 0.3, items[0][0], 1e-9);
        assertEquals(mz3 + 0.2, items[1][1], 1e-9);
    }

    @Test
    public void badNumberIsAnError() throws Exception {
        try {
            // A non-numeric cell makes fromCsv throw IOException rather than skip the row.
            fromCsv(new States(), "StartMz,EndMz,StartTime,EndTime\n400,abc,1,2\n");
            fail("a bad number");
        } catch (IOException expected) {
        }
    }

    @Test
    public void validityOfRanges() {
        InclusionFilterData data = new InclusionFilterData(new States());
        // -1 marks an unused pair; a row is valid when each pair is either both -1 or both set in
        // increasing order.
        data.setItems(new double[][] {{400, 410, -1, -1}, {-1, -1, 5, 6}});
        assertTrue(data.isValid());
        for (double[] bad : new double[][] {{410, 400, -1, -1}, {400, -1, -1, -1}, {-1, 400, -1, -1},
                {-1, -1, 6, 5}, {-1, -1, 5, -1}, {-1, -1, -1, 5}}) {
            data.setItems(new double[][] {bad});
            assertFalse(data.isValid());
        }
        // A row with all four values at -1 constrains nothing and is dropped by setItems.
        data.setItems(new double[][] {{-1, -1, -1, -1}});
        assertEquals(0, data.getItems().length);
    }

    @Test
    public void stringFormRoundTrip() throws Exception {
        InclusionFilterData data = new InclusionFilterData(new States());
        data.setItems(new double[][] {{400, 410.5, -1, -1}, {1, 2, 3, 4}});
        // The string form is a header followed by one pipe-separated part per row, with each value
        // printed as a double.
        assertEquals("StartMz,EndMz,StartTime,EndTime|400.0,410.5,-1.0,-1.0|1.0,2.0,3.0,4.0", data.toString());
        InclusionFilterData copy = new InclusionFilterData(new States());
        copy.fromString(data.toString());
        assertArrayEquals(data.getItems(), copy.getItems());
    }

    @Test
    public void tableKeepsOneEmptyRowAtTheEnd() {
        // The model keeps one blank row at the end: filling it appends another, and clearing the
        // only value in a row removes that row so the later rows move up.
        InclusionTableModel model = new InclusionTableModel();
        assertEquals(1, model.getRowCount());
        model.setValueAt("400", 0, 0);
        assertEquals(2, model.getRowCount());
        model.setValueAt("10", 1, 2);
        assertEquals(3, model.getRowCount());
        model.setValueAt("", 0, 0);
        assertEquals(2, model.getRowCount());
        assertEquals("10", model.getValueAt(0, 2));
    }
}
