/*
 * Checks a Swing text field against a regular expression and accepts blank input and the text
 * "(unknown)". On a mismatch it sets the given message through AbstractValidator and returns
 * false.
 */
package mycommon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

public 	class MyRegexValidator  extends  AbstractValidator
{    
    /**
     * Matches an optionally signed decimal with optional trailing parenthesised text, or blank
     * input; " -1.5 (ppm)" matches, while "1." does not.
     */
    public static final String REGEX_FLOAT = "^[\\s]*[-+]?[0-9]*\\.?[0-9]+[\\s]*(\\([\\s\\S]*\\))?$|^[\\s]*$";
    public static final String REGEX_INT = "^[\\s]*[-+]?[0-9]+[\\s]*(\\([\\s\\S]*\\))?$|^[\\s]*$";
    public static final String REGEX_DIGESTLETTERS = "^[A-Y]*$";
    
    int      field_type;
    String     regex, message;
    
    public MyRegexValidator (JFrame parent, JComponent c, String regex, String message)
    {
        super(parent, c, message);
        this.message   = message;
        this.regex     = regex;
        // field_type is fixed at 0 here, so c is read as a JTextField; the combo box branch
        // applies only when field_type is 1.
        field_type     = 0;
    }
    
    @Override
    protected boolean validationCriteria(JComponent c)
    {  
        Matcher m;
        boolean found;
        String  number;
        
        number = "";
        if(field_type==0)
            number = ((JTextField)c).getText();
        if(field_type==1)
            number = ((JComboBox)c).getSelectedItem().toString();
        
        number=number.trim();
        if(number.equals(""))
            return true;
        //we allow Ion selection not specified:
        if(number.equals("(unknown)"))
            return true;
        
        m = Pattern.compile(regex).matcher(number);
        found = false;
        // Because of the ^ and $ anchors, find() still requires the whole trimmed text to match.
        while (m.find())
            found = true;
        
        if(found)
            return true;
        
        setMessage(message);
        return false;
    }}
