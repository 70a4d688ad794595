package preview.resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JWindow;

import mycommon.Utils;

public class Splash 
extends JWindow 
{
    Image splashImage = null;
    String userName = "";
    String version = "";
    String copyrightText = "";
    boolean is_demo = false;
    double daysLeft = 0;
    
    /**
     * Returns the text between the version markers in rcs2.txt, trimmed and passed through
     * makeGitDescribeFriendly; an IOException gives "N/A".
     */
    private String getVersionNumber()
    throws IOException
    {
        String str = "N/A";
        try {
            InputStream istream = getClass().getResourceAsStream("rcs2.txt");
            str = Utils.istreamToString(istream);
            istream.close();
        } catch (IOException e) {
            e.printStackTrace(System.err);
            System.err.println("Could not find rcs2.txt");
            return str;
        }
        
        String vv = Utils.findStringBetween(str, "version_begin", "version_end");
        
        return MyUtils.makeGitDescribeFriendly(vv.trim());
    }
    
    /**
     * Expects the date marker text as a day token, a space, then a slash-separated date, and
     * returns its third field, e.g. "x/y/z" gives "z". Any read or parse failure returns the fixed
     * default year.
     */
    private String getCompileYear()
    {
        String defaultYear = "2017";
        
        String str = "N/A";
        try {
            InputStream istream = getClass().getResourceAsStream("rcs2.txt");
            str = Utils.istreamToString(istream);
            istream.close();
        } catch (IOException e) {
            e.printStackTrace(System.err);
            System.err.println("Could not find rcs2.txt");
            return defaultYear;
        }
        
        String[] dayAndDateList = Utils.findStringBetween(str, "date_begin", "date_end").trim().split(" ");
        if (dayAndDateList.length < 2)
        {
            System.err.println("Could not parse date.");
            return defaultYear;
        }
        
        String[] dateList = dayAndDateList[1].split("/");
        if (dateList.length < 3)
        {
            System.err.println("Could not parse date.");
            return defaultYear;
        }
        
        return dateList[2];
    }
    
    /**
     * Constructor, load splash image, get version #, and wait given amount
     * of time before killing the splash screen.
     */
    public Splash(String username, boolean xis_demo, double xdaysLeft, long sleepTime)
    {
        is_demo = xis_demo;
        
        daysLeft = xdaysLeft;
        
        copyrightText = "© 2011-" + getCompileYear() + " Example Corp";
        
        try
        {
            if (version.length() <= 0)
                version = "Version: " + getVersionNumber();

            userName = username;
            
            URL url = getClass().getResource("images/pmi_splash_crop.png");
            
            ImageIcon imageicon = new ImageIcon(url);
            splashImage = imageicon.getImage();
            
        
            setSize(imageicon.getIconWidth(), imageicon.getIconHeight());

            setLocationRelativeTo(null);
            
            
            // The constructor does not return until sleepTime milliseconds have passed, after
            // which the window is disposed.
            this.show();
            Thread.sleep(sleepTime);
            this.dispose();
        }
        catch (Exception e)
        {
            e.printStackTrace( System.err );
        }
    }
    
    /**
     * Draw splash image, version number, and copywrite text.
     */
    @Override
    public void paint(Graphics g)
    {
        g.drawImage(splashImage, 0, 0, this);
        
        g.setColor(Color.white);        
        
        Font font = new Font("Arial", Font.PLAIN, 12);
        if (font != null)
            g.setFont(font);
        
        int initial_offset = 340;
        int delta_offset = 18;
        
        if (version.length() > 0)
            g.drawString( version, 10, initial_offset + 1 * delta_offset);
        
        if (userName.length() > 0)
            g.drawString( userName, 10, initial_offset + 0 * delta_offset);
        
        g.drawString("www.examplecorp.example", 210, initial_offset + 1 * delta_offset);
        
        g.drawString( copyrightText, 410, initial_offset + 1 * delta_offset);
         
        Font font2 = new Font("Arial", Font.PLAIN, 20);
        if (font2 != null)
            g.setFont(font2);
        if( is_demo )
        {
            // The cast truncates toward zero, so 12.9 days left is shown as 12.
            int d = (int) daysLeft;
            g.drawString("Evaluation Version: " + d + " days left", 170, 40);
        }
    }
    
   /**
    * Example test of Splash.
    */
    public static void main( String args[] )
    {
        // Shows an evaluation-mode splash for 5000 ms.
        new Splash("Name name", true, 99, 5000);
    }
}
