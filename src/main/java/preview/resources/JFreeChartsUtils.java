package preview.resources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class JFreeChartsUtils
{
    public static BufferedImage test()
    {
        // Plots cos(i degrees) for i = 0..99, so y falls from 1 at i = 0 to 0.5 at i = 60 and
        // about 0.017 at i = 99.
        int n_points = 100;
        
        StandardChartTheme theme = new StandardChartTheme("JFree");
        
        double[] y_of_x = new double[n_points];
        double[] x = new double[n_points];
        XYSeries series = new XYSeries("Cos(x) versus x");
        for (int i=0; i<n_points; ++i)
        {
                y_of_x[i] = Math.cos(i * Math.PI / 180);
                series.add(i, y_of_x[i]);
        }
        XYDataset dataset = new XYSeriesCollection(series);
           
        JFreeChart chart = ChartFactory.createScatterPlot("TT", "xlabel", "ylabel", dataset, PlotOrientation.VERTICAL, false, false, false);
        chart.getPlot().setBackgroundPaint(Color.white);

        XYPlot plot = chart.getXYPlot();
        // Replaces the scatter plot's default renderer so that each point is a 2 x 2 pixel dot.
        XYDotRenderer dotz = new XYDotRenderer();
        dotz.setDotWidth(2);
        dotz.setDotHeight(2);
        plot.setRenderer(dotz);
 
        BufferedImage image = chart.createBufferedImage(400, 400);
        
        return image;
    }
    
    /**
     * Convert a string of 3 doubles separated by a white space to a double[3].
     * 
     * @param coeffString   
     *        3 doubles separated by a space
     *                
     * @return      
     *        double[3] with the input values, or zeros if the input does not have enough values.
     */
    private static double[] getCoeffs(String coeffString)
    {
            // These zeros are returned unchanged when the string does not split into exactly 3
            // tokens, e.g. "" or "1 2".
            double[] coeffs = {0.0, 0.0, 0.0};
            
            // Trimming first stops leading whitespace from producing an empty first token; "1.5
            // -2 0.3" gives {1.5, -2.0, 0.3}.
            String[] slist = coeffString.trim().split("\\s+");            
            if (slist.length != 3)
                    return coeffs;
            
            // A token that is not a number throws NumberFormatException, which is not caught here.
            coeffs[0] = Double.parseDouble(slist[0]);
            coeffs[1] = Double.parseDouble(slist[1]);
            coeffs[2] = Double.parseDouble(slist[2]);
                    
            return coeffs;
    }
    
    /**
     * Load a list of ordered pairs from a file, and create an XYSeries from it.
     * 
     * @param fName   
     *        File name with the ordered pairs (1st token is x, and 2nd is y)
     *                        
     * @param title
     *        The title of the resulting XYSeries.
     *                
     * @return      
     *        An XYSeries with the resulting ordered pairs.
     */
    public static XYSeries read_points(String fName, String title)
    {
        // Declared outside the loop, but a point is added only when this line set both x and y.
        double x = 0, y = 0;
        
        XYSeries series = new XYSeries(title);
        
        try (BufferedReader in = new BufferedReader(new FileReader(fName)))
        {
                String line;
                while ((line = in.readLine()) != null) 
                {               
                        // Lines with fewer than two tokens are skipped, and tokens after the
                        // second are ignored.
                        int count = 0;
                        StringTokenizer st = new StringTokenizer(line);
                        if (st.hasMoreTokens()) {
                          String token = st.nextToken();
                          
                          // A non-numeric token throws NumberFormatException, which the catches
                          // below do not handle, so it leaves this method.
                          x = Double.parseDouble(token);
                                  
                          ++count;
                        }
                        
                        if (st.hasMoreTokens()) {
                          String token = st.nextToken();
                          
                          y = Double.parseDouble(token);
                                  
                          ++count;
                        }

                        if (count == 2)
                                series.add(x, y);
                }
        } catch (FileNotFoundException e)    {
                // A missing or unreadable file is only reported, and the series is returned with
                // whatever was read before the error.
                e.printStackTrace(System.err);
        } catch (IOException e)    {
                e.printStackTrace(System.err);
        }
        
        return series;
    }
    
    /**
     * Read the coefficients line from a file: the first line that is longer
     * than 3 characters.
     * 
     * @param fName   
     *        File name with the coefficients (a, b, and c).
     *                        
     * @return      
     *        The coefficients line, or "0 0 0" if there is none or the file cannot be read.
     */
    public static String read_coeffs_file(String fName)
    {       
        try (BufferedReader in = new BufferedReader(new FileReader(fName)))
        {
            String line;
            while ((line = in.readLine()) != null) 
            {
                // Lines of 3 characters or fewer are skipped. The line is returned untrimmed, and
                // getCoeffs trims it.
                if (line.length() > 3)
                    return line;
            }
        } catch (FileNotFoundException e)    {
                e.printStackTrace(System.err);
        } catch (IOException e)    {
                e.printStackTrace(System.err);
        }
                
        // a, b, c
        return "0 0 0";
    }
    
    /**
     * Create a XYSeries with a line with the given coefficients a, b and c,
     * and interpolated in a given interval [minx, maxx], with 500 equally 
     * spaced intervals.
     * 
     * @param coeffs   
     *        3 coefficients separated by a white space: a, b, and c
     *       
     * @param title
     *        The title of the resulting XYSeries.
     *        
     * @param minx
     *        The lowest X asbcissa value for the resulting XYSeries.
     * 
     * @param maxx
     *        The highest X asbcissa value for the resulting XYSeries.
     *                
     * @return      
     *        An XYSeries with the resulting ordered pairs.
     */
    public static XYSeries read_coeffs(String coeffs, String title, double minx, double maxx)
    {       
        XYSeries series = new XYSeries(title);
        
        double[] cc = getCoeffs(coeffs);

        double y;
        
        // There are 500 steps; for minx = 0 and maxx = 10 the step is 0.02.
        double inc = (maxx - minx) / 500.0f;

        // maxx itself is excluded. When minx == maxx the step is 0 and the loop never runs, so the
        // series is empty; it is also empty when maxx < minx.
        for (double x = minx; x < maxx; x += inc)
        {
                // y = a * x x + b * x + c
                y = cc[0] * x * x + (0.0f + cc[1]) * x + cc[2];
                
                // Every curve point is stored as -(a x^2 + b x + c).
                series.add(x, -y);
        }

        return series;
    }
            
    /**
     * Create an image of a scatter plot with the mass error as a fuction of the time (x axis).
     * 
     * @param fName   
     *        File name with the coordinates of each point in the scatter plot.
     *
     * @param coeffs   
     *        The coefficients of the recalibration curve.
     * 
     * @param fDebugName   
     *        File that contains the firt pass points and its recalibration curve coefficients. The file
     *        "fDebugName.firstpass" contains the first pass points, and the file "fDebugName.firstpass.coeffs" has the curve.
     * 
     * @param title
     *        Chart title.
     *                
     * @param xlabel
     *        Chart's x axis label.
     *                
     * @param ylabel
     *        Chart's y axis label.
     *        
     */
    public static BufferedImage make_scatter_plot_old(String fName,
                                     String coeffs,
                                     String fDebugName,
                                     String title,
                                     String xlabel,
                                     String ylabel)
    {
        // A non-empty fDebugName turns on the first-pass series and the legend.
        boolean debug = fDebugName.length() > 0;
        
        XYSeries seriesData = read_points(fName, title);
        
        // Max/Min time to get recalibrated coefficients line limited by this interval
        double minx = 0;
        double maxx = 0;
        // With no data points both limits stay 0, so the recalibration curves come out empty.
        if (!seriesData.isEmpty())
        {
                minx = seriesData.getMinX();
                maxx = seriesData.getMaxX();
        }
        XYSeries seriesCoeffs = read_coeffs(coeffs, "Recalibration curve", minx, maxx);
        
        // Join all lines in the dataset  
        XYSeriesCollection dataset = new XYSeriesCollection();
        // First the recalibration curve so it is not visible when another 
        // point is drawn on it
        dataset.addSeries(seriesCoeffs);
        // The series indices follow the order they are added: curve 0, data 1, first-pass points
        // 2, first-pass curve 3. The renderer settings below depend on these indices.
        dataset.addSeries(seriesData);
        if (debug)
        {
                XYSeries sData = read_points(fDebugName+".firstpass", "debug points");
                String coeffsStr = read_coeffs_file(fDebugName+".firstpass.coeffs");

                // First pass recalibration curve
                XYSeries sCoeffs = read_coeffs(coeffsStr, "debug curve", minx, maxx);

                dataset.addSeries(sData);
                dataset.addSeries(sCoeffs);
        }
        
        // legend only in debug mode, tooltips on, no urls
        JFreeChart chart = ChartFactory.createXYLineChart(title, xlabel, ylabel, dataset, PlotOrientation.VERTICAL, debug, true, false);
        
        XYPlot plot = chart.getXYPlot();
        
        // Line(s) over points and then on the debug recalibration curves
        plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
        
        plot.setBackgroundPaint(Color.white);
       
        double size = 1.0;
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        
        // Scatter points
        int dataindex = 1;
        // These indices must match the addSeries order above.
        int coeffindex = 0;
        renderer.setSeriesLinesVisible(dataindex, false);
        // The shape spans -size to +size, so it is a circle 2 px across.
        renderer.setSeriesShape(dataindex, new Ellipse2D.Double(-size, -size, size * 2, size * 2) );
        
        // Recalibration curve: line instead of scatter
        renderer.setSeriesLinesVisible(coeffindex, true);
        renderer.setSeriesShapesVisible(coeffindex, false);
        renderer.setSeriesStroke(coeffindex, new BasicStroke(4.0f));
        
        if (debug)
        {
                // First pass points and recalibration curve
                renderer.setSeriesLinesVisible(2, false);
                renderer.setSeriesShape(2, new Ellipse2D.Double(-size, -size, size * 2, size * 2) );

                renderer.setSeriesLinesVisible(3, true);
                renderer.setSeriesShapesVisible(3, false);
                renderer.setSeriesStroke(3, new BasicStroke(2.0f));
        }
        
        plot.setRenderer(renderer);

        BufferedImage image = chart.createBufferedImage(400, 400); // 400 px x 400 px

        return image;
    }
    
    /**
     * Fit and points go into separate datasets, each with its own renderer: 0 fit, 1 points, 2
     * first-pass points, 3 first-pass fit.
     */
    public static JFreeChart make_scatter_plot_core(XYDataset dataPoints,
                                                    XYDataset dataFit,
                                                    XYDataset dataPoints2,
                                                    XYDataset dataFit2,
                                                    String title,
                                                    String xlabel,
                                                    String ylabel)
    {
        //
        // Recalibration Fit
        //
        
        XYLineAndShapeRenderer renderer1 = new XYLineAndShapeRenderer(true, false);

        double size = 1.0;
        
        renderer1.setSeriesLinesVisible(0, true);
        renderer1.setSeriesShapesVisible(0, false);
        
        // Cap 1 and join 1 are BasicStroke.CAP_ROUND and JOIN_ROUND.
        renderer1.setSeriesStroke(0, new BasicStroke(1.5f, 1, 1));

        NumberAxis xAxis = new NumberAxis(xlabel);
        // The x axis fits the data range. The y axis keeps NumberAxis's default, which includes
        // zero.
        xAxis.setAutoRangeIncludesZero(false);
        NumberAxis yAxis = new NumberAxis(ylabel);
        
        XYPlot plot = new XYPlot(dataFit, xAxis, yAxis, renderer1);

        //
        // Scatter Points
        //
        
        XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer(true, false);
        
        renderer2.setSeriesLinesVisible(0, false);
        renderer2.setSeriesShapesVisible(0, true);
        // This shape is 2 px across. renderer2b below uses 2.5 times that, 5 px.
        renderer2.setSeriesShape(0, new Ellipse2D.Double(-size, -size, size * 2, size * 2) );
        
        plot.setDataset(1, dataPoints);
        plot.setRenderer(1, renderer2);
        
        // First pass points are drawn larger
        size = size * 2.5;
        XYLineAndShapeRenderer renderer2b = new XYLineAndShapeRenderer(true, false);
        renderer2b.setSeriesLinesVisible(0, false);
        renderer2b.setSeriesShapesVisible(0, true);
        renderer2b.setSeriesShape(0, new Ellipse2D.Double(-size, -size, size * 2, size * 2) );

        XYLineAndShapeRenderer renderer1b = new XYLineAndShapeRenderer(true, false);
        renderer1b.setSeriesLinesVisible(0, true);
        renderer1b.setSeriesShapesVisible(0, false);
        renderer1b.setSeriesStroke(0, new BasicStroke(2f, 1, 1));        

        // The first-pass layers are added only when both datasets are present; with just one of
        // them, neither is drawn.
        if (dataFit2 != null && dataPoints2 != null)
        {
            plot.setDataset(3, dataFit2);
            plot.setRenderer(3, renderer1b);
            
            plot.setDataset(2, dataPoints2);
            plot.setRenderer(2, renderer2b);
        }
        
        plot.setBackgroundPaint(Color.white);
        // Points drawn at 65% opacity let overlapping points and the curves beneath them show
        // through.
        plot.setForegroundAlpha(0.65f);
        
        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        chart.setBackgroundPaint(Color.white);

        return chart;
        
    }
    
    public static BufferedImage make_scatter_plot(String fName,
                                                  String coeffs,
                                                  String fDebugName,
                                                  String title,
                                                  String xlabel,
                                                  String ylabel)
    {
        // A null fDebugName throws here. An empty one means no first-pass layers.
        boolean debug = fDebugName.length() > 0;
        
        XYSeries seriesData = read_points(fName, title); // data points
        
        // Max/Min time to get recalibrated coefficients line limited by this interval
        double minx = 0;
        double maxx = 0;
        if (!seriesData.isEmpty())
        {
                minx = seriesData.getMinX();
                maxx = seriesData.getMaxX();
        }
        XYSeries seriesCoeffs = read_coeffs(coeffs, "Recalibration curve", minx, maxx); // input recaln coefficients
        
        // These stay null outside debug mode, and make_scatter_plot_core then skips its layers 2
        // and 3.
        XYSeries debugData = null;
        XYSeries debugCoeffs = null;
        
        if (debug)
        {
                debugData = read_points(fDebugName + ".firstpass", "debug points");
                String coeffsStr = read_coeffs_file(fDebugName + ".firstpass.coeffs"); // first pass recaln coefficients

                debugCoeffs = read_coeffs(coeffsStr, "debug curve", minx, maxx);
        }
        

        XYDataset dataset1 = new XYSeriesCollection(seriesData); // data points
        XYDataset dataset2 = new XYSeriesCollection(seriesCoeffs); // input recaln coefficients
        XYDataset dataset3 = null; // debug points
        if (debugData != null)
            dataset3 = new XYSeriesCollection(debugData);
        XYDataset dataset4 = null;
        if (debugCoeffs != null)
            dataset4 = new XYSeriesCollection(debugCoeffs);
        
        JFreeChart chart = make_scatter_plot_core(dataset1, dataset2, dataset3, dataset4, title, xlabel, ylabel);
        
        BufferedImage image = chart.createBufferedImage(400, 400); // 400 px x 400 px

        return image;

    }
}
