/*
 * Shows a validation message next to a field and keeps the focus there while the field is invalid.
 * Subclasses supply validationCriteria; verify, which Swing calls when focus tries to leave the
 * field, shows a pale yellow window just to the right of the field on failure and hides it on
 * success. A parent that implements WantsValidationStatus is told of each pass and failure.
 */
package mycommon;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Input verifier that shows its message beside the field it checks and
 * keeps the focus there until the field is valid.
 */
public abstract class AbstractValidator extends InputVerifier {
    private JFrame parent;
    JWindow popup;
    JLabel messageLabel;

    /**
     * Registers itself as the field's verifier, so each field needs its own instance.
     */
    public AbstractValidator(JFrame parent, JComponent c, String message) {
        this.parent = parent;
        messageLabel = new JLabel(message);
        messageLabel.setOpaque(true);
        messageLabel.setBackground(new Color(255, 255, 204));
        messageLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        popup = new JWindow(parent);
        popup.getContentPane().add(messageLabel);
        c.setInputVerifier(this);
    }

    protected abstract boolean validationCriteria(JComponent c);

    protected void setMessage(String message) {
        messageLabel.setText(message);
    }

    @Override
    public boolean verify(JComponent c) {
        if (!validationCriteria(c)) {
            popup.pack();
            // The window is placed only when the field is on screen, since getLocationOnScreen
            // throws for a component that isn't showing.
            if (c.isShowing()) {
                Point location = c.getLocationOnScreen();
                popup.setLocation(location.x + c.getWidth() + 5, location.y);
            }
            popup.setVisible(true);
            if (parent instanceof WantsValidationStatus) {
                ((WantsValidationStatus) parent).validateFailed();
            }
            return false;
        }
        popup.setVisible(false);
        if (parent instanceof WantsValidationStatus) {
            ((WantsValidationStatus) parent).validatePassed();
        }
        return true;
    }
}
