package mycommon.validator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Reads a text file line by line into an array of strings.
 */
public class FileToStringList {

    /**
     * Returns the lines in order without their terminators, read with the platform default
     * charset. An empty file gives an empty array. An open or read failure is printed and
     * rethrown; a failure while closing is only printed.
     */
    public  static String[] readInFile(String fileName) throws IOException {
        BufferedReader br = null;
        List<String> fileLinesList = new ArrayList<String>();
        String curLine;
        try {
            br = new BufferedReader(new FileReader(fileName));
            while ((curLine = br.readLine()) != null) {
                fileLinesList.add(curLine);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            throw e; // no lines is not the same as a missing file
        } finally  {
            try {
                if (br !=null) {
                	br.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        String[] fileLinesArray = fileLinesList.toArray(new String[fileLinesList.size()]); 
        return fileLinesArray;
    }
    
    
    
}
