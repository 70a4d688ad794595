package brataza;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JWindow;

import mycommon.Utils;

public class Splash extends JWindow
{	
	Image splashImage = null;
	String userName = "";
	String version = "";
	String copyrightText = "";
	String progressText = "";
	
	
	/**
	 * Pulls the text between the version_begin and version_end markers of rcs2.txt; if reading the
	 * resource fails it returns "N/A".
	 */
	private String getVersionNumber()
	    throws IOException
	{
	    String content = "N/A";
	    
	    try
	    {
	        InputStream istream = getClass().getResourceAsStream("rcs2.txt");
	        content = Utils.istreamToString(istream);
	        istream.close();
	    }
	    
	    catch (IOException e)
	    {
	        e.printStackTrace(System.err);
	        System.err.println("Could not find rcs2.txt");
	        return content;
	    }
	    
	    String vv = Utils.findStringBetween(
	            content, "version_begin", "version_end");
	    
	    return MyUtils.makeGitDescribeFriendly(vv.trim());
	}
	
	
	/**
	 * Takes the second space-separated token between date_begin and date_end, splits it on '/' and
	 * returns the third piece; a read failure or a token with too few parts yields the fixed
	 * default instead.
	 */
	private String getCompileYear()
	{
	    String defaultYear = "2017";
	    String content = "N/A";
	    
	    try
	    {
	        InputStream istream = getClass().getResourceAsStream("rcs2.txt");
	        content = Utils.istreamToString(istream);
	        istream.close();
	    }
	    
	    catch (IOException e)
	    {
	        e.printStackTrace(System.err);
	        System.err.println("Could not find rcs2.txt");
	        return defaultYear;
	    }
	    
	    String[] dayAndDateList = Utils.findStringBetween(
	            content, "date_begin", "date_end").trim().split(" ");
	    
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
	
	
	boolean is_demo = false;
	double daysLeft = 0;
	boolean showActivationInfo = false;
	
	public Splash( String username, boolean xis_demo, double xdaysLeft, boolean xshowActivationInfo )
	{
	    is_demo = xis_demo;
	    daysLeft = xdaysLeft;
	    showActivationInfo = xshowActivationInfo;
	    
	    copyrightText = "© 2011-" + getCompileYear() + " Example Labs";
	    progressText = "Validating license ...";
	    
		try
		{
		    // version is still empty here, so the version string is always looked up.
		    if (version.length() <= 0)
		        version = "Version: " + getVersionNumber();

            userName = username;
						
			URL url = getClass().getResource("images/pmi_splash.png");
			ImageIcon imageicon = new ImageIcon(url);
			splashImage = imageicon.getImage();		
			// Sizing the window to the image keeps the fixed text offsets used in paint inside the
			// picture; the null argument centres the window on screen.
			setSize(imageicon.getIconWidth(), imageicon.getIconHeight());
			setLocationRelativeTo(null);			
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}		
	}
	
	public void paint(Graphics g)
	{
		g.drawImage(splashImage, 0, 0, this);	
		g.setColor(Color.white);
	
		Font font = new Font("Arial", Font.PLAIN, 12);
		if (font != null)
		{
			g.setFont(font);
		}
		int top_offset = 20, initial_offset=340, delta_offset=18;
		g.drawString(progressText, 10, top_offset);
		
		if (version.length() > 0)
		    g.drawString(version, 10, initial_offset+1*delta_offset);		
		
		if (showActivationInfo && (userName.length() > 0))		
		    g.drawString(userName, 10, initial_offset+0*delta_offset);
				
		g.drawString("www.examplelabs.example", 210, initial_offset+1*delta_offset);
		g.drawString(copyrightText, 410, initial_offset+1*delta_offset);
		
		Font font2 = new Font("Arial", Font.PLAIN, 20);
		if (font2 != null)
		{
			g.setFont(font2);
		}
		
		if (showActivationInfo)
		{
		    if( is_demo ) 
		    {
		        // The int cast cuts off fractional days, so 99.7 shows as 99.
		        int d = (int)daysLeft;
			    g.drawString("Days Remaining on License: " + d, 170, 40);	
		    }
		}		
	}
	
	public void closeSplash()
	{
		// Disposal is queued on the event dispatch thread, whichever thread calls this.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				dispose();
			}
		});
	}
	
	public static void main(String args[])
	{
	    new Splash("Name name", true, 99.0, true);
	}
	
} // end class
