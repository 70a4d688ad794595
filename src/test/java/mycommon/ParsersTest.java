/*
 * Checks three parsers of option text. KeyValueParser reads comma- or newline-separated key=value
 * pairs, and OptionsParser reads the custom text after the modification delimiter. CustomModParser
 * reads named numeric options, with defaults.
 */
package mycommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParsersTest {
    @Test
    public void keyValueParserTakesTheFirstOccurrence() {
        // Pairs split at commas and newlines; "flag" has no value and "x=y=z" has two '=' signs,
        // so neither becomes a key.
        KeyValueParser parser = new KeyValueParser("a=1, b = 2\nc=3,a=9,flag, x=y=z");
        // The first of the two a entries wins, and lookup keys are trimmed.
        assertEquals("1", parser.value("a", "d"));
        assertEquals("2", parser.value(" b ", "d"));
        assertEquals("d", parser.value("flag", "d"));
        assertFalse(parser.containsKey("x"));
        parser.removeKey("c");
        // removeKey cuts only the pair's text and keeps the separators, so removing "c=3" leaves
        // "\n,a=9" behind, and the later a entry is untouched.
        assertEquals("a=1, b = 2\n,a=9,flag, x=y=z", parser.rawOptions());
        assertFalse(parser.containsKey("c"));
        assertTrue(parser.containsKey("a"));
        parser.removeKey("b");
        // Removing b also drops the spaces around it, leaving "a=1," before the newline.
        assertEquals("a=1,\n,a=9,flag, x=y=z", parser.rawOptions());
        assertFalse(parser.containsKey("b"));
    }

    @Test
    public void optionsParserReadsAndCutsTheCustomText() {
        String modText = "Oxidation / +15.994915 @ M | common2\n" + OptionsParser.MODIFICATION_DELIMITER_STRING + "\n calibration=1, min_scan_count = 4 \n";
        // Only the text after the delimiter line is returned, trimmed, and without the delimiter
        // the result is empty.
        String options = OptionsParser.optionsFromModText(modText);
        assertEquals("calibration=1, min_scan_count = 4", options);
        assertEquals("", OptionsParser.optionsFromModText("no custom text"));
        assertEquals("4", OptionsParser.optionValue(options, "min_scan_count", "3"));
        assertEquals("3", OptionsParser.optionValue(options, "max_scan_count", "3"));
        // cutOption removes the named pair but not the comma after it, and an absent key leaves
        // the text unchanged.
        assertEquals(", min_scan_count = 4", OptionsParser.cutOption(options, "calibration"));
        assertEquals(options, OptionsParser.cutOption(options, "missing"));
    }

    @Test
    public void customModParserDefaultsAndErrors() {
        // With no text, each option takes its default: calibration 0, signal-to-noise 2, minimum
        // scan count 3 and oligonucleotide search 0.
        CustomModParser absent = new CustomModParser("");
        assertEquals(0, absent.calibrationOption());
        assertEquals(2, absent.signalToNoiseRatioOption());
        assertEquals(3, absent.minScanCountOption());
        assertEquals(0, absent.oligonucleotidesSearchOption());
        // A bad value does not fail construction; the NumberFormatException comes only when that
        // option is asked for, and its message names the key.
        CustomModParser given = new CustomModParser("oligo_search=1\nresample_ion_mobility_rate=5,min_scan_count=many");
        assertEquals(1, given.oligonucleotidesSearchOption());
        assertEquals(5, given.resampleIonMobilityRateOption());
        try {
            given.minScanCountOption();
            fail("a bad number");
        } catch (NumberFormatException e) {
            assertEquals("Failed to parse the value for min_scan_count", e.getMessage());
        }
    }
}
