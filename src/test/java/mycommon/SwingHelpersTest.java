/*
 * Exercises Swing helper code: a regex input verifier that pops up its message and reports each
 * outcome to its owning frame, the gui setters and getters that read and write component values as
 * strings, and the update-check popup dialog. StatusFrame counts the callbacks so a test can see
 * which outcome each verify reported. The popup test runs the dialog call on a second thread and
 * polls the open windows from the test thread to read the dialog and dispose it. The do-not-show
 * setting is global, so that test saves it and restores it around its checks.
 */
package mycommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;

import org.junit.Test;

public class SwingHelpersTest {
    /**
     * Implements WantsValidationStatus only to count validatePassed and validateFailed calls; the
     * validator is given this frame as its owner, so the two counters show how often each outcome
     * fired.
     */
    static class StatusFrame extends JFrame implements WantsValidationStatus {
        int passed = 0;
        int failed = 0;

        public void validatePassed() {
            passed++;
        }

        public void validateFailed() {
            failed++;
        }
    }

    @Test
    public void regexValidatorShowsItsMessageAndTellsTheFrame() {
        StatusFrame frame = new StatusFrame();
        JTextField field = new JTextField();
        // Building the validator installs it as the field's input verifier, which the next
        // assertion checks.
        MyRegexValidator validator = new MyRegexValidator(frame, field, MyRegexValidator.REGEX_FLOAT, "A number, please");
        assertSame(validator, field.getInputVerifier());

        // Surrounding spaces and a parenthesised suffix after the number are still accepted, as
        // the assertTrue shows.
        field.setText(" 12.5 (ppm)");
        assertTrue(validator.verify(field));
        assertEquals(1, frame.passed);
        assertFalse(validator.popup.isVisible());

        // A failing verify shows the popup with the constructor's message and bumps failed rather
        // than passed.
        field.setText("twelve");
        assertFalse(validator.verify(field));
        assertEquals(1, frame.failed);
        assertTrue(validator.popup.isVisible());
        assertEquals("A number, please", validator.messageLabel.getText());

        // Blank text and "(unknown)" both pass and the popup is hidden again; one earlier pass
        // plus these two makes passed read 3.
        for (String accepted : new String[] {"  ", "(unknown)"}) {
            field.setText(accepted);
            assertTrue(validator.verify(field));
        }
        assertFalse(validator.popup.isVisible());
        assertEquals(3, frame.passed);
        frame.dispose();
    }

    @Test
    public void guiSettersAndGettersPair() {
        // For a check box, "1" selects it and null clears it, so getString reads back "1" or "0".
        JCheckBox check = new JCheckBox();
        gui.setString(check, "1");
        assertEquals("1", gui.getString(check));
        gui.setString(check, null);
        assertEquals("0", gui.getString(check));

        JTextField field = new JTextField("old");
        // Null clears a text field or text area to the empty string instead of keeping the old
        // text.
        gui.setString(field, null);
        assertEquals("", gui.getString(field));
        JTextPane pane = new JTextPane();
        gui.setString(pane, "text");
        assertEquals("text", gui.getString(pane));
        JTextArea area = new JTextArea("old");
        gui.setString(area, null);
        assertEquals("", area.getText());

        JComboBox<String> combo = new JComboBox<String>(new String[] {"a", "b", "c"});
        // setIndexString selects by numeric index: "2" picks the third item, "7" is out of range
        // for three items and leaves index 2, and "x" is not a number and falls back to index 0.
        gui.setIndexString(combo, "2");
        assertEquals("2", gui.getIndexString(combo));
        gui.setIndexString(combo, "7");
        assertEquals("2", gui.getIndexString(combo));
        gui.setIndexString(combo, "x");
        assertEquals("0", gui.getIndexString(combo));
    }

    @Test
    public void spinnersOfEachNumberType() {
        // setStringFloat works on Float and Double models, and null or unparsable text leaves the
        // value as it was. On an Integer model it changes nothing, so whole numbers need
        // setStringInt, which in turn ignores "4.5".
        JSpinner floats = new JSpinner(new SpinnerNumberModel(Float.valueOf(1), Float.valueOf(0), Float.valueOf(10), Float.valueOf(1)));
        gui.setStringFloat(floats, "2.5");
        assertEquals("2.5", gui.getString(floats));
        gui.setStringFloat(floats, null);
        assertEquals("2.5", gui.getString(floats));
        JSpinner doubles = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 10.0, 0.5));
        gui.setStringFloat(doubles, "3.25");
        assertEquals(3.25, doubles.getValue());
        gui.setStringFloat(doubles, "many");
        assertEquals(3.25, doubles.getValue());
        JSpinner ints = new JSpinner(new SpinnerNumberModel(1, 0, 10, 1));
        gui.setStringFloat(ints, "4");
        assertEquals(1, ints.getValue());
        gui.setStringInt(ints, "4");
        assertEquals(4, ints.getValue());
        gui.setStringInt(ints, "4.5");
        assertEquals(4, ints.getValue());
    }

    @Test
    public void editableComboBoxTakesANewValue() {
        // An editable combo box selects a matching item by text ("DE" at index 1) and otherwise
        // takes the new text ("KRP") as its value; getComboTextEditor returns the editor's
        // component.
        JComboBox<String> combo = new JComboBox<String>(new String[] {"RK", "DE"});
        combo.setEditable(true);
        gui.setString(combo, "DE");
        assertEquals(1, combo.getSelectedIndex());
        assertEquals("DE", gui.getString(combo));
        gui.setString(combo, "KRP");
        assertEquals("KRP", gui.getString(combo));
        assertSame(gui.getComboTextEditor(combo), combo.getEditor().getEditorComponent());
    }

    /**
     * Depth-first search of a container tree that returns the text of the first JTextArea, or null
     * when there is none; a nested container holding one is searched twice, once to test and once
     * to return.
     */
    private static String findText(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTextArea) {
                return ((JTextArea) c).getText();
            }
            if (c instanceof Container && findText((Container) c) != null) {
                return findText((Container) c);
            }
        }
        return null;
    }

    // Shows the box on its own thread and returns the title and text of the dialog it opened, then closes it.
    private static String[] shownDialog(final UpdateCheckResult result, final boolean userClicked) throws Exception {
        // createPopupBox does not return while its dialog is open, so it runs here while the
        // calling thread looks for the dialog.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                result.createPopupBox(null, userClicked);
            }
        });
        thread.start();
        // Polls up to 100 times at 100 ms, about ten seconds, and only while the thread lives; if
        // the call ends without showing a dialog, the loop stops early and null is returned.
        for (int i = 0; i < 100 && thread.isAlive(); i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JDialog dialog = (JDialog) window;
                    String[] shown = {dialog.getTitle(), findText(dialog.getContentPane())};
                    // Disposing the dialog lets the blocked call return, so the join can finish.
                    dialog.dispose();
                    thread.join(5000);
                    return shown;
                }
            }
            Thread.sleep(100);
        }
        thread.join(5000);
        return null;
    }

    @Test
    public void updatePopupBox() throws Exception {
        // The do-not-show flag is static state shared with other tests, so its value is saved here
        // and put back in finally.
        boolean doNotShow = UpdateCheckResult.GetDoNotShowUpdateCheckMessage();
        try {
            UpdateCheckResult.SetDoNotShowUpdateCheckMessage(false);
            UpdateCheckResult update = new UpdateCheckResult(true, "Version 6.0 is available.", "http://localhost/get");
            String[] shown = shownDialog(update, false);
            assertEquals("Product Update Needed", shown[0]);
            assertEquals("Version 6.0 is available.\nhttp://localhost/get", shown[1]);

            // With do-not-show set, an automatic check (userClicked false) opens no dialog, while
            // a check the user asked for still shows one.
            UpdateCheckResult.SetDoNotShowUpdateCheckMessage(true);
            assertNull(shownDialog(update, false));
            assertEquals("Product Update Needed", shownDialog(update, true)[0]);

            // A result that needs no update shows nothing automatically, and when asked for it
            // shows an information dialog instead of the update-needed one.
            UpdateCheckResult latest = new UpdateCheckResult(false, "", "");
            assertNull(shownDialog(latest, false));
            assertEquals("Product Update Information", shownDialog(latest, true)[0]);
        } finally {
            UpdateCheckResult.SetDoNotShowUpdateCheckMessage(doNotShow);
        }
    }
}
