/*
 * Loads m/z and retention-time inclusion windows into rows of four doubles (m/z begin, m/z end,
 * time begin, time end), from '|'-joined CSV text or from a CSV file, and writes them back as
 * '|'-joined text. fromString and fromCsv both pass the parsed records to fromRecords, which picks
 * a format from the header row. One format has explicit StartMz/EndMz/StartTime/EndTime columns;
 * the other has UnchargedMass/StartTime/EndTime/ChargeList rows that expand to one m/z window per
 * charge, using the mass error and unit held in the shared States. Each parsed result goes through
 * setItems, and isValid checks each begin/end pair afterwards.
 */
package brataza;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class InclusionFilterData {
    /**
     * Supplies precursor_mass_error and precursor_unit, which are read only when a charge-list
     * file is loaded.
     */
    final States states;

    private static final int COLUMN_COUNT = 4;
    /**
     * Shared zero-row array used as the initial value, by clear, and for empty input.
     */
    public static final double[][] EMPTY_ITEMS = new double[0][COLUMN_COUNT];
    public static final double INVALID_VALUE = -1.0;
    public static final int INVALID_COLUMN_INDEX = -1;

    /**
     * Escaped because String.split takes a regular expression, and a bare '|' would match the
     * empty string between every character.
     */
    private static final String READ_LINE_SEPARATOR = "\\|";
    private static final String WRITE_LINE_SEPARATOR = "|";
    private static final String ITEM_SEPARATOR = ",";

    /**
     * Positions inside each item row; toString writes the values in this order under
     * USUAL_COLUMNS.
     */
    private static final int MZ_BEGIN_INDEX = 0;
    private static final int MZ_END_INDEX = 1;
    private static final int RETENTION_TIME_BEGIN_INDEX = 2;
    private static final int RETENTION_TIME_END_INDEX = 3;

    private static final String START_MZ_NAME = "StartMz";
    private static final String END_MZ_NAME = "EndMz";
    private static final String START_TIME_NAME = "StartTime";
    private static final String END_TIME_NAME = "EndTime";

    private static final String BYOLOGIC_UNCHARGED_MASS_NAME = "UnchargedMass";
    private static final String BYOLOGIC_START_TIME_NAME = "StartTime";
    private static final String BYOLOGIC_END_TIME_NAME = "EndTime";
    private static final String BYOLOGIC_CHARGE_LIST_NAME = "ChargeList";

    private static final String[] USUAL_COLUMNS = {START_MZ_NAME, END_MZ_NAME, START_TIME_NAME, END_TIME_NAME};

    /**
     * Proton mass in daltons, added once per charge when turning a neutral mass into m/z.
     */
    private static final double PROTON = 1.00727646677;
    private static final double TOLERANCE_PPM_MODIFIER = 1.0e-6;
    private static final String TOLERANCE_PPM_UNIT_ID = "0";

    private double[][] items = EMPTY_ITEMS;

    public InclusionFilterData(States states) {
        this.states = states;
    }

    public void fromString(String str) throws IOException {
        // Turns each '|'-separated segment into a CSV line, so
        // "StartMz,EndMz,StartTime,EndTime|500,510,1,2" parses as a header plus one data record,
        // the same shape toString produces.
        CSVParser parser = CSVParser.parse(String.join("\n", str.split(READ_LINE_SEPARATOR)), CSVFormat.RFC4180);
        fromRecords(parser.getRecords());
    }

    public void fromCsv(String pathToCsv) throws IOException {
        try (CSVParser parser = CSVParser.parse(new File(pathToCsv), Charset.forName("UTF-8"), CSVFormat.RFC4180)) {
            fromRecords(parser.getRecords());
        }
    }

    /**
     * The first record is always taken as the header, and a header-only input gives zero items.
     * Any unparsable number raises an IOException with no message, and the current items stay
     * unchanged because setItems runs only after every row has parsed.
     */
    private void fromRecords(List<CSVRecord> records) throws IOException {
        if (records.isEmpty()) {
            this.items = EMPTY_ITEMS;
            return;
        }

        final String[] byologicColumns = {BYOLOGIC_UNCHARGED_MASS_NAME, BYOLOGIC_START_TIME_NAME, BYOLOGIC_END_TIME_NAME, BYOLOGIC_CHARGE_LIST_NAME};

        if (checkColumnsExist(records, USUAL_COLUMNS)) {
            // One output row per data record, so the header is left out of the count.
            double[][] newItems = new double[records.size() - 1][COLUMN_COUNT];
            int startMzIndex = getColumnIndexByName(records, START_MZ_NAME);
            int endMzIndex = getColumnIndexByName(records, END_MZ_NAME);
            int startTimeIndex = getColumnIndexByName(records, START_TIME_NAME);
            int endTimeIndex = getColumnIndexByName(records, END_TIME_NAME);

            int i = 0;

            for (CSVRecord record : records) {
                // Record numbers start at 1, so this skips the header row.
                if (record.getRecordNumber() == 1) {
                    continue;
                }

                try {
                    newItems[i][MZ_BEGIN_INDEX] = Double.parseDouble(record.get(startMzIndex));
                    newItems[i][MZ_END_INDEX] = Double.parseDouble(record.get(endMzIndex));
                    newItems[i][RETENTION_TIME_BEGIN_INDEX] = Double.parseDouble(record.get(startTimeIndex));
                    newItems[i][RETENTION_TIME_END_INDEX] = Double.parseDouble(record.get(endTimeIndex));
                    ++i;
                } catch (NumberFormatException e) {
                    throw new IOException();
                }
            }

            setItems(newItems);
        } else if (checkColumnsExist(records, byologicColumns)) {
            // Each data row yields one item per charge, so the array is sized by the total charge
            // count rather than the row count.
            int filtersCount = calculateByologicFiltersCount(records);
            double[][] newItems = new double[filtersCount][COLUMN_COUNT];

            int unchargedMassIndex = getColumnIndexByName(records, BYOLOGIC_UNCHARGED_MASS_NAME);
            int startTimeIndex = getColumnIndexByName(records, BYOLOGIC_START_TIME_NAME);
            int endTimeIndex = getColumnIndexByName(records, BYOLOGIC_END_TIME_NAME);
            int chargeListIndex = getColumnIndexByName(records, BYOLOGIC_CHARGE_LIST_NAME);

            int i = 0;
            double rawTolerance = INVALID_VALUE;

            try {
                // Parsed once up front, so a non-numeric mass error rejects the whole input before
                // any row is read.
                rawTolerance = Double.parseDouble(states.precursor_mass_error);
            } catch (NumberFormatException e) {
                throw new IOException();
            }

            for (CSVRecord record : records) {
                if (record.getRecordNumber() == 1) {
                    continue;
                }

                try {
                    double unchargedMass = Double.parseDouble(record.get(unchargedMassIndex));
                    double startTime = Double.parseDouble(record.get(startTimeIndex));
                    double endTime = Double.parseDouble(record.get(endTimeIndex));
                    // The ChargeList cell is itself parsed as CSV, so a quoted cell such as "2,3"
                    // gives charges 2 and 3.
                    CSVRecord chargeListRecord = getChargeList(record, chargeListIndex);

                    for (int j = 0; j < chargeListRecord.size(); ++j) {
                        int charge = Integer.parseInt(chargeListRecord.get(j));
                        // Example: mass 1000 with charge 2 gives (1000 + 2 × 1.00727646677) / 2 ≈
                        // 501.0073, and the window is that m/z plus or minus the tolerance.
                        double mz = calculateMz(unchargedMass, charge);
                        double tolerance = calculateTolerance(rawTolerance, mz, charge);

                        newItems[i][MZ_BEGIN_INDEX] = mz - tolerance;
                        newItems[i][MZ_END_INDEX] = mz + tolerance;
                        newItems[i][RETENTION_TIME_BEGIN_INDEX] = startTime;
                        newItems[i][RETENTION_TIME_END_INDEX] = endTime;
                        ++i;
                    }
                } catch (NumberFormatException e) {
                    throw new IOException();
                }
            }

            setItems(newItems);
        } else {
            throw new IOException("The header has neither of the known column sets.");
        }
    }

    /**
     * True only when every name matches some header cell; column order and extra columns do not
     * matter.
     */
    private boolean checkColumnsExist(List<CSVRecord> records, String[] names) {
        for (String name : names) {
            if (getColumnIndexByName(records, name) == INVALID_COLUMN_INDEX) {
                return false;
            }
        }

        return true;
    }

    /**
     * Header cells are trimmed before comparing, so " StartMz" matches, and the first matching
     * column wins.
     */
    private int getColumnIndexByName(List<CSVRecord> records, String name) {
        final CSVRecord header = records.get(0);

        for (int i = 0; i < header.size(); ++i) {
            if (header.get(i).trim().equals(name)) {
                return i;
            }
        }

        return INVALID_COLUMN_INDEX;
    }

    /**
     * Sums charges over all records including the header, whose ChargeList cell parses as one
     * value. For a header plus rows "2,3" and "1" this gives 1 + 2 + 1 = 4, and subtracting 1
     * leaves 3 items.
     */
    private int calculateByologicFiltersCount(List<CSVRecord> records) throws IOException {
        int count = 0;
        int chargeListIndex = getColumnIndexByName(records, BYOLOGIC_CHARGE_LIST_NAME);

        for (CSVRecord record : records) {
            count += getChargeList(record, chargeListIndex).size();
        }

        // skip first row (with headers).
        return count - 1;
    }

    /**
     * Only the first CSV line of the cell is used.
     */
    private CSVRecord getChargeList(CSVRecord record, int chargeListIndex) throws IOException {
        final String chargeListRaw = record.get(chargeListIndex);
        final CSVParser chargeListParser = CSVParser.parse(chargeListRaw, CSVFormat.RFC4180);
        return chargeListParser.getRecords().get(0);
    }

    private double calculateMz(double mass, int charge) {
        return (mass + charge * PROTON) / charge;
    }

    /**
     * A precursor_unit equal to TOLERANCE_PPM_UNIT_ID selects parts per million; any other value
     * treats rawTolerance as daltons.
     */
    private double calculateTolerance(double rawTolerance, double mz, double charge) {
        if (states.precursor_unit.trim().equals(TOLERANCE_PPM_UNIT_ID)) {
            return calculateToleranceFromPpm(rawTolerance, mz);
        }

        return calculateToleranceFromDalton(rawTolerance, charge);
    }

    private double calculateToleranceFromPpm(double ppmTolerance, double mz) {
        // Example: 10 ppm at m/z 501.0073 gives 501.0073 × 1e-6 × 10 ≈ 0.0050.
        return mz * TOLERANCE_PPM_MODIFIER * ppmTolerance;
    }

    private double calculateToleranceFromDalton(double daltonTolerance, double charge) {
        // The dalton error applies to the neutral mass, so dividing by charge scales it to m/z:
        // 0.5 Da at charge 2 gives 0.25.
        return daltonTolerance / charge;
    }

    @Override
    public String toString() {
        // The output always starts with the usual header, so text loaded from either input format
        // reloads through the explicit-column branch.
        String[] lines = new String[items.length + 1];
        lines[0] = String.join(ITEM_SEPARATOR, Arrays.asList(USUAL_COLUMNS));

        for (int i = 0; i < items.length; ++i) {
            String[] lineItems = new String[items[i].length];

            for (int j = 0; j < items[i].length; ++j) {
                // String.valueOf gives text that Double.parseDouble reads back to the same value.
                lineItems[j] = String.valueOf(items[i][j]);
            }

            lines[i + 1] = String.join(ITEM_SEPARATOR, Arrays.asList(lineItems));
        }

        return String.join(WRITE_LINE_SEPARATOR, Arrays.asList(lines));
    }

    /**
     * Copies the input into a fresh array, keeping a row if at least one of its values differs
     * from INVALID_VALUE; a row of four -1.0 values is dropped.
     */
    public void setItems(double[][] newItems) {
        List<Integer> validItemIdx = new ArrayList<>();

        for (int i = 0; i < newItems.length; ++i) {
            int invalidItemCount = 0;

            for (int j = 0; j < newItems[i].length; ++j) {
                if (newItems[i][j] == INVALID_VALUE) {
                    ++invalidItemCount;
                }
            }

            if (invalidItemCount != newItems[i].length) {
                validItemIdx.add(i);
            }
        }

        this.items = new double[validItemIdx.size()][COLUMN_COUNT];

        for (int i = 0; i < validItemIdx.size(); ++i) {
            int ii = validItemIdx.get(i);

            // Index i walks the kept rows while ii points at their source row in newItems.
            for (int j = 0; j < items[i].length; ++j) {
                items[i][j] = newItems[ii][j];
            }
        }
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this object's items.
     */
    public double[][] getItems() {
        return this.items;
    }

    public void clear() {
        this.items = EMPTY_ITEMS;
    }

    /**
     * Each pair (m/z and time) must either be both INVALID_VALUE or be both set with begin <= end.
     * A one-sided pair or a reversed range fails: {510, 500, -1, -1} is invalid, while {-1, -1, 1,
     * 2} is valid. An empty item list is valid.
     */
    public boolean isValid() {
        for (int i = 0; i < items.length; ++i) {
            if (      items[i][MZ_BEGIN_INDEX] != INVALID_VALUE
                                         && items[i][MZ_END_INDEX] == INVALID_VALUE
                   || items[i][MZ_BEGIN_INDEX] == INVALID_VALUE
                                         && items[i][MZ_END_INDEX] != INVALID_VALUE
                   || items[i][MZ_BEGIN_INDEX] != INVALID_VALUE
                                         && items[i][MZ_END_INDEX] != INVALID_VALUE
                                         && items[i][MZ_BEGIN_INDEX] > items[i][MZ_END_INDEX]
                   || items[i][RETENTION_TIME_BEGIN_INDEX] != INVALID_VALUE
                                         && items[i][RETENTION_TIME_END_INDEX] == INVALID_VALUE
                   || items[i][RETENTION_TIME_BEGIN_INDEX] == INVALID_VALUE
                                         && items[i][RETENTION_TIME_END_INDEX] != INVALID_VALUE
                   || items[i][RETENTION_TIME_BEGIN_INDEX] != INVALID_VALUE
                                         && items[i][RETENTION_TIME_END_INDEX] != INVALID_VALUE
                                         && items[i][RETENTION_TIME_BEGIN_INDEX] > items[i][RETENTION_TIME_END_INDEX]) {
                return false;
            }
        }

        return true;
    }
}
