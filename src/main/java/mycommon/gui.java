/*
 * Static helpers that move values between Swing components and their string form, so settings can
 * be stored as text and put back into a form. Checkboxes map to "1"/"0". Combo boxes map either by
 * selected index or by matching item text. Spinners are handled by parsing the text as an int,
 * float or double. Most setters tolerate null: text components become empty, checkboxes become
 * unchecked and spinners stay untouched.
 */
package mycommon;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class gui {
	static public boolean tobool(String value) {
		// Only the exact string "1" is true; "true" or "01" give false.
		if (value.matches("1"))
			return true;
		return false;
	}
	static public void setString(JCheckBox item, String value) {
		boolean v = false;
		if (value != null)
			v = tobool(value);
		item.setSelected(v);
	}
	static public void setString(JTextArea item, String value) {
		item.setText((value==null?"":value));
	}
	static public void setString(JTextPane item, String value) {
		item.setText((value==null?"":value));
	}
	static public void setString(JTextField item, String value) {
		item.setText((value==null?"":value));
	}
	/**
	 * Restores a selection from a stored index. Null or unparsable text falls back to index 0. An
	 * out-of-range index, such as "7" for a three-item list or "-1", leaves the selection
	 * unchanged.
	 */
	static public void setIndexString(JComboBox item, String value) {
		int index = 0;
		if (value != null) {
			try {
				index = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				index = 0;
			}
		}
		if (0 <= index && index < item.getItemCount()) {
			item.setSelectedIndex(index);
		}
	}

	static public void setStringFloat(JSpinner js, String value) {
		if (value == null) {
			System.err.println("setStringFloat:value == null");
			return;
		}
		Object o = js.getValue();
		// The text is parsed to the same type as the spinner's current value. A value the model
		// rejects raises IllegalArgumentException and is only logged.
		if (o.getClass().equals(Float.class)) {
			try {
				js.setValue(Float.parseFloat(value));
			} catch (NumberFormatException e) {				
				System.err.println("Cannot parseFloat="+value);
			} catch (IllegalArgumentException e){
				System.err.println("IllegalArgumentException e="+e);
			}
		} else if (o.getClass().equals(Double.class)) {
			try {
				js.setValue(Double.parseDouble(value));
			} catch (NumberFormatException e) {
				System.err.println("Cannot parseDouble="+value);				
			} catch (IllegalArgumentException e){
				System.err.println("IllegalArgumentException e="+e);
			}
		} else {
			System.err.println("Unknown jspinner type, no value changed for o.getClass()="+o.getClass());
		}
	}
	static public void setStringInt(JSpinner js, String value) {
		if (value == null) {
			System.err.println("setStringInt:value == null");
			return;
		}
		try {
			js.setValue(Integer.parseInt(value));
		} catch (NumberFormatException e) {				
			System.err.println("Cannot parseInt="+value);
		}
	}
	static public void setString(JComboBox b, String value) {
        ComboBoxModel model = b.getModel();
        int  size = model.getSize();
        int index = -1;
        for(int i = 0; i < size; i++) {
            Object element = model.getElementAt(i);
            // Compares the item's text exactly, and the first match wins.
            if(element.toString().equals(value)) {
                index = i;
                break;
            }
        }
        if(index >= 0) {
            // Clearing first means the next call always moves the selection from null to the
            // matched item.
            b.setSelectedItem(null);
            b.setSelectedIndex(index);
        } else {
            // Text that is not in the list goes only into the editor field; the list itself is not
            // extended.
            b.getEditor().setItem(value);
        }
	}
	
	static public String getString(JComboBox b) {
		// Returns the editor's text, not the selected item, and requires the editor component to
		// be a JTextField for the cast to succeed.
		JTextField tf = (JTextField) b.getEditor().getEditorComponent();
		return tf.getText();
	}
	static public String getString(JCheckBox b) {
		return (b.isSelected() ? "1" : "0");
	}
	static public String getString(JTextField b) {
		return b.getText();
	}
	static public String getString(JTextPane b) {
		return b.getText();
	}
	static public String getIndexString(JComboBox b) {
		return Integer.toString(b.getSelectedIndex());
	}
	static public String getString(JSpinner b) {
		// The value's toString form, for example "2.5" for a Double spinner, which setStringFloat
		// can parse back.
		return b.getValue()+"";
	}
	static public JTextField getComboTextEditor(JComboBox cbox) {
		return  (JTextField) cbox.getEditor().getEditorComponent();
	}
}
