/*
 * Holds the outcome of an update check (whether an update is needed, a message and a URL) and
 * shows it to the user in a Swing dialog. createPopupBox uses the update flag, whether the user
 * asked for the check, and a stored "do not show again" preference to choose what to show. It
 * either opens a modal pane with Open URL and Close buttons plus a checkbox, or shows a plain
 * "latest version" notice. The preference is kept through Prefs as the string "1" or "0". The two
 * static methods read and write it, and the dialog writes the checkbox state back both on Close
 * and once the modal dialog returns.
 */
package mycommon;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Info holder for Update Check Result.
 */
public class UpdateCheckResult {
    /**
     * Key under which the suppress flag is stored, always as "1" or "0".
     */
    private static final String DO_NOT_SHOW_UPDATE_CHECK_AGAIN = "do_not_show_update_check_again";
    /**
     * Position in the option pane's child list where the checkbox is inserted; the Close handler
     * reads the checkbox back from this same index, so both uses depend on it.
     */
    private static final int CHECKBOX_LOCATION_INDEX = 1;

    private boolean updateRequired;
    private String message;
    private String url;

    public UpdateCheckResult(boolean updateRequired, String message, String url) {
        this.updateRequired = updateRequired;
        this.message = message;
        this.url = url;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Message and URL on separate lines, used as the dialog body; a null field shows up as the
     * text "null".
     */
    public String getOutputMessage() {
        return this.getMessage() + "\n" + this.getUrl();
    }

    public void createPopupBox(JFrame owner, boolean userClicked) {
        // An explicit user request overrides the stored preference. For example, with an update
        // required, userClicked false and the preference set to "1", nothing is shown at all.
        if (this.isUpdateRequired() && (userClicked || !GetDoNotShowUpdateCheckMessage())) {
            Object[] options = { "Open URL", "Close" };

            JTextArea text = new JTextArea(this.getOutputMessage());
            text.setFont(new Font("Tahoma", Font.PLAIN, 12));
            text.setBackground(UIManager.getColor("Panel.background"));

            final JOptionPane optionPane = new JOptionPane(text, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION,
                    null, options, options[0]);

            final JCheckBox checkbox = new JCheckBox("Do not show this again.");
            // A grid layout stacks the pane's children so that the inserted checkbox gets its own
            // cell between the message and the buttons.
            optionPane.setLayout(new GridLayout(3, 2));
            optionPane.add(checkbox, CHECKBOX_LOCATION_INDEX);
            // Pre-checked from the stored preference, so a user-requested check shows the current
            // setting.
            checkbox.setSelected(GetDoNotShowUpdateCheckMessage());

            final JDialog dialog = new JDialog(owner);
            dialog.setTitle("Product Update Needed");
            // Being modal, setVisible(true) below blocks until the dialog is hidden, so the lines
            // after it run only after the user is done.
            dialog.setModal(true);
            dialog.setContentPane(optionPane);

            optionPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName();

                    // Acts only on value changes of this pane while the dialog is showing; other
                    // property events are ignored.
                    if (dialog.isVisible() && (e.getSource() == optionPane) && (prop.equals(JOptionPane.VALUE_PROPERTY))) {

                        if (e.getNewValue().equals(options[1].toString())) {
                            // Reads the checkbox back through the pane's child at
                            // CHECKBOX_LOCATION_INDEX rather than through the local variable.
                            JCheckBox checkboxResult = (JCheckBox) optionPane.getComponent(CHECKBOX_LOCATION_INDEX);
                            SetDoNotShowUpdateCheckMessage(checkboxResult.isSelected());

                            dialog.setVisible(false);

                            dialog.dispose();
                        } else if (e.getNewValue().equals(options[0].toString())) {

                            // Opening a browser needs both desktop support and the BROWSE action;
                            // without them Open URL does nothing. Only the Close branch hides the
                            // dialog, so it stays open after Open URL.
                            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

                            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                                try {
                                    // A malformed URL string raises URISyntaxException and a
                                    // failed browser launch raises IOException; both are only
                                    // logged.
                                    URI uri = new URI(UpdateCheckResult.this.getUrl());
                                    desktop.browse(uri);
                                } catch (URISyntaxException e1) {
                                    System.err.println("Unable to open Product Update URL.");
                                    System.err.println(e1.getMessage());
                                } catch (IOException e1) {
                                    System.err.println("Unable to open Product Update URL.");
                                    System.err.println(e1.getMessage());
                                }
                            }
                        }
                    }
                }
            });

            dialog.pack();

            // Centres the dialog over the owner, or on the screen when the owner is null.
            dialog.setLocationRelativeTo(owner);

            dialog.setVisible(true);
            // Also when closed with the window's close button: keep the choice, free the dialog.
            SetDoNotShowUpdateCheckMessage(checkbox.isSelected());
            dialog.dispose();
        } else if (userClicked) {
            // When no update is needed, this notice appears only on an explicit request, so
            // automatic checks stay silent.
            JOptionPane.showMessageDialog(owner, "You are using the latest version!", "Product Update Information",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public static boolean GetDoNotShowUpdateCheckMessage() {
        Prefs pf = new Prefs("com/pmi/check_update_brataza_preview");
        String doNotShowUpdateAgainValue = pf.get(UpdateCheckResult.DO_NOT_SHOW_UPDATE_CHECK_AGAIN, "0");
        // Only the exact string "1" counts as true; the default "0" applies when the key has never
        // been written.
        return doNotShowUpdateAgainValue.matches("1");
    }

    public static void SetDoNotShowUpdateCheckMessage(boolean stop_asking) {
        Prefs pf = new Prefs("com/pmi/check_update_brataza_preview");
        // Writes the flag in the same "1"/"0" form that the getter reads back.
        if (stop_asking == true)
            pf.put(UpdateCheckResult.DO_NOT_SHOW_UPDATE_CHECK_AGAIN, "1");
        else
            pf.put(UpdateCheckResult.DO_NOT_SHOW_UPDATE_CHECK_AGAIN, "0");
    }
}
