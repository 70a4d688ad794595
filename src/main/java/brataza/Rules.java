/*
 * Reads a rules text file of name=value lines into a list of trimmed [name, value] pairs, then
 * validates each known name and converts it into a typed field of a RulesRecord. readRulesFile
 * fills the shared m_rules list, and getRules and getRulesAsStrings both reload it on every call
 * before using it. Names are matched ignoring case, unknown names are passed over, and a later
 * line for the same name overwrites an earlier one. Any value that fails validation makes getRules
 * print the rule and the cause to standard error and return null instead of a partial record.
 */
package brataza;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Rules 
{
	/**
	 * Numeric codes that getRules stores in RulesRecord.machine_type as plain ints through
	 * getValue, not as enum constants.
	 */
	public enum MachineType {                                   
		Ion_trap(0),                              				
		TOF_TOF(1),                              				
		QTOF(2),
		Orbitrap(3); 
                
		private final int value;                                
		private MachineType(int value) 
		{                    
			this.value = value;                                 
		}                                                       

		public int getValue() { return value; }                 
	};
	
	/**
	 * Accepted one-letter residue codes; cleavage_residues values are checked against this string
	 * one character at a time and case-sensitively, so "KR" passes and "kr" fails.
	 */
	public static String residues = "GASPVTCLINDQKEMHFRYW";
		
	/**
	 * Typed result of getRules; being an inner class it is created through a Rules instance, and
	 * any field whose rule never appears in the file keeps its Java default of null, 0 or false.
	 */
	public class RulesRecord
	{
		public String cleavage_residues;
		public int tryptic_termini;
		public boolean ETD_fragmentation;
		public int machine_type;
		public double parent_mz_tolerance;
		public double fragment_mz_tolerance;
		public boolean skip_bad_spectrum;
		public double off_by_x;
		public double quick_reject_percent;
		public int random_peptide_sample_size;
		public int common_modifications_max;
		public int rare_modifications_max;
		
		public ArrayList<String> modifications;
		
		public boolean output_results;
		public boolean output_top_scores;
		public boolean output_report;
		
		public boolean wild_card_enable;
		public int wild_card_min, wild_card_max;
	}
		
	/**
	 * Raw [name, value] pairs of the last file read, in file order, one entry per line including
	 * blank lines; readRulesFile clears and refills this same list, so a list handed out earlier
	 * by getRulesAsStrings changes on the next read.
	 */
	private ArrayList<ArrayList<String>> m_rules = null;
	
	public Rules()
	{		
		m_rules = new ArrayList<ArrayList<String>>();
	}
	
	/**
	 * Returns null when the file can't be read or any recognized rule fails its check, otherwise a
	 * record holding every rule found.
	 */
	public RulesRecord getRules( String filename )
	{
		if( !readRulesFile(filename) )
			return null;
					
		RulesRecord record = new RulesRecord();
		
		// msg and error are set before each parse so that the single catch below can say which
		// rule failed and why, whether a parser threw or a range check did.
		String msg = "";		
		String error = "";
		
		try
		{
			// parse through the rules file info and turn it into variables
			
			for( int ii = 0; ii < m_rules.size(); ii++ )
			{
				ArrayList<String> rule_i = m_rules.get(ii);
							
				// Guards against entries without a value; the entries readRulesFile stores hold
				// two strings each.
				if( rule_i.isEmpty() )
					continue;
				
				if( rule_i.size() < 2 )
				{
					System.err.println( "skipping rule[" + ii + "] (rule=\"" + rule_i.get(0) + "\") -- size < 2" );
					continue;
				}
									
				String rule = rule_i.get(0);
				String value = rule_i.get(1);
				
				if( rule.compareToIgnoreCase("cleavage_residues") == 0 )
				{
					msg = "cleavage_residues";
					
					error = "string input=\"" + value + "\" is not a residue";
					
					// An empty value passes this loop and is stored as the empty string.
					for( int jj = 0; jj < value.length(); jj++ )
					{
						if( residues.indexOf(value.charAt(jj)) < 0 )
							throw new NumberFormatException();
					}
					
					record.cleavage_residues = value;
				}
				
				else if( rule.compareToIgnoreCase("tryptic_termini") == 0 )
				{
					msg = "tryptic_termini";
	
					// Set before parsing so a non-numeric value is reported as not a number, and
					// replaced if the range check fails; for example "tryptic_termini = 2" arrives
					// here as "2" and is stored as 2.
					error = "string input=\"" + value + "\" is not a number";
					
					int val = Integer.valueOf( value );
					if( val < 1 || val > 2 )
					{
						error = "input value =\"" + value + "\" out of [1,2] range";
						throw new NumberFormatException();
					}
					
					record.tryptic_termini = val;
				}
				
				else if( rule.compareToIgnoreCase("ETD_fragmentation") == 0 )
				{
					msg = "ETD_fragmentation";
					
					error = "string input=\"" + value + "\" is not a number";
								
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1 )
					{
						error = "input value =\"" + value + "\" out of binary [0,1] range";
						throw new NumberFormatException();
					}
					
					// Only 0 or 1 reach this line, and 1 maps to true.
					record.ETD_fragmentation = val > 0;
				}
				else if( rule.compareToIgnoreCase("machine_type") == 0 )
				{
					// The value is matched by prefix and case-sensitively, so "Orbitrap Velos"
					// gives 3 while "orbitrap" is rejected; an empty value, as from a line
					// "machine_type=", falls back to Ion_trap (0). msg is set only in the
					// rejecting branch, the one that throws.
					if( value.compareTo("") == 0 )
					{
						record.machine_type = MachineType.Ion_trap.getValue();						
					}
					else if( value.startsWith("Ion-trap") || value.startsWith("Ion_trap") || value.startsWith("CID") )
					{
						record.machine_type = MachineType.Ion_trap.getValue();											
					}
					else if( value.startsWith("TOF_TOF") || value.startsWith("TOF-TOF") || value.startsWith("MALDI") )
					{
						record.machine_type = MachineType.TOF_TOF.getValue();						
					}
					else if( value.startsWith("QTOF") || value.startsWith("Quad") )
					{
						record.machine_type = MachineType.QTOF.getValue();						
					}
					else if( value.startsWith("Orbitrap") )
					{
						record.machine_type = MachineType.Orbitrap.getValue();						
					}
					else
					{
						msg = "machine_type";
						error = "string input=\"" + value + "\" is not a recognized machine_type";
						throw new NumberFormatException();
						
					}
					
				}
				else if( rule.compareToIgnoreCase("parent_mz_tolerance") == 0 )
				{
					msg = "parent_mz_tolerance";
									
					error = "string input=\"" + value + "\" is not a number";
					
					double val = Double.valueOf( value );
					// Both bounds are exclusive: 0 and 1.0 are rejected, 0.5 is kept.
					if( val <= 0 || val >= 1.0 )
					{
						error = "input value =\"" + value + "\" out of [0,2] range";
						throw new NumberFormatException();
					}
					
					record.parent_mz_tolerance = val;
				}
								
				else if( rule.compareToIgnoreCase("fragment_mz_tolerance") == 0 )
				{
					msg = "fragment_mz_tolerance";
										
					error = "string input=\"" + value + "\" is not a number";
									
					double val = Double.valueOf( value );
					if( val <= 0 || val >= 1.0 )
					{
						error = "input value =\"" + value + "\" out of [0,2] range";
						throw new NumberFormatException();
					}
					
					record.fragment_mz_tolerance = val;
				}								
				else if( rule.compareToIgnoreCase("skip_bad_spectrum") == 0 )
				{
					msg = "skip_bad_spectrum";
													
					error = "string input=\"" + value + "\" is not a number";
					
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1 )
					{
						error = "input value =\"" + value + "\" out of binary [0,1] range";
						throw new NumberFormatException();
					}
					
					record.skip_bad_spectrum = val > 0;
				}
				else if( rule.compareToIgnoreCase("off_by_one") == 0 )
				{
					msg = "off_by_one";
										
					error = "string input=\"" + value + "\" is not a number";
			
					double val = Double.valueOf( value );
					if( val <= 0 || val >= 10.0 )
					{
						error = "input value =\"" + value + "\" out of [0,102] range";
						throw new NumberFormatException();
					}
					
					record.off_by_x = val;
				}	
				else if( rule.compareToIgnoreCase("quick_reject_percent") == 0 )
				{
					msg = "quick_reject_percent";
									
					error = "string input=\"" + value + "\" is not a number";	
					
					double val = Double.valueOf( value );
					// Exclusive bounds, so 100 itself is refused while 99.9 is kept.
					if( val <= 0 || val >= 100.0 )
					{
						error = "input value =\"" + value + "\" out of [0,100] range";
						throw new NumberFormatException();
					}
					
					record.quick_reject_percent = val;
				}
				
				else if( rule.compareToIgnoreCase("random_peptide_sample_size") == 0 )
				{
					msg = "random_peptide_sample_size";
					
					error = "string input=\"" + value + "\" is not a number";
																
					int val = Integer.valueOf( value );
					// Inclusive bounds: 0 and 1000 are both accepted.
					if( val < 0 || val > 1000 )
					{
						error = "input value =\"" + value + "\" out of [0,1000] range";
						throw new NumberFormatException();
					}
					
					record.random_peptide_sample_size = val;
				}
				
				else if( rule.compareToIgnoreCase("common_modifications_max") == 0 )
				{
					msg = "common_modifications_max";
										
					error = "string input=\"" + value + "\" is not a number";
																										
					int val = Integer.valueOf( value );
					if( val < 0 || val > 2 )
					{
						error = "input value =\"" + value + "\" out of [0,2] range";
						throw new NumberFormatException();
					}
					
					record.common_modifications_max = val;
				}
				
				else if( rule.compareToIgnoreCase("rare_modifications_max") == 0 )
				{
					msg = "rare_modifications_max";
                                        
					error = "string input=\"" + value + "\" is not a number";
					
					int val = Integer.valueOf( value );
					if( val < 0 || val > 2 )
					{
						error = "input value =\"" + value + "\" out of [0,2] range";
						throw new NumberFormatException();
					}
					
					record.rare_modifications_max = val;
				}
				
								
				else if( rule.compareToIgnoreCase("output_results") == 0 )
				{
					msg = "output_results";
					
					error = "string input=\"" + value + "\" is not a number";
					
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1 )
					{
						error = "input value =\"" + value + "\" out of binary [0,1] range";
						throw new NumberFormatException();
					}
					
					record.output_results = val > 0;
				}
				
				else if( rule.compareToIgnoreCase("output_top_scores") == 0 )
				{
					msg = "output_top_scores";
					
					error = "string input=\"" + value + "\" is not a number";
																																														
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1 )
					{
						error = "input value =\"" + value + "\" out of binary [0,1] range";
						throw new NumberFormatException();
					}
					
					record.output_top_scores = val > 0;
				}
				
				else if( rule.compareToIgnoreCase("output_report") == 0 )
				{
					msg = "output_report";
				
					error = "string input=\"" + value + "\" is not a number";
								
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1 )
					{
						error = "input value =\"" + value + "\" out of binary [0,1] range";
						throw new NumberFormatException();
					}
					
					record.output_report = val > 0;
				}
				
				else if( rule.compareToIgnoreCase("wild_card_enable") == 0 )
				{
					msg = "wild_card_enable";
														
					error = "string input=\"" + value + "\" is not a number";
								
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1 )
					{
						error = "input value =\"" + value + "\" out of binary [0,1] range";
						throw new NumberFormatException();
					}
					
					record.wild_card_enable = val > 0;
				}
				else if( rule.compareToIgnoreCase("wild_card_min") == 0 )
				{
					msg = "wild_card_min";
										
					error = "string input=\"" + value + "\" is not a number";
				
					int val = Integer.valueOf( value );
					// Must be zero or negative, down to -500 inclusive, while wild_card_max below
					// takes 0 to 1000.
					if( val < -500 || val > 0 )
					{
						error = "input value =\"" + value + "\" out of [-500,0] range";
						throw new NumberFormatException();
					}
					
					record.wild_card_min = val;
				}
				
				else if( rule.compareToIgnoreCase("wild_card_max") == 0 )
				{
					msg = "wild_card_max";
									
					error = "string input=\"" + value + "\" is not a number";
							
					int val = Integer.valueOf( value );
					if( val < 0 || val > 1000 )
					{
						error = "input value =\"" + value + "\" out of [0,1000] range";
						throw new NumberFormatException();
					}
					
					record.wild_card_max = val;
				}
				
			} // end for
			
		} // end try
		
		catch( NumberFormatException e )
		{
			System.err.println( "exception parsing rules file: rule=" + msg + ", cause=" + error );			
			return null;
		}
				
		return record;		
	}
	
	
	/**
	 * Rereads the file and returns the internal m_rules list itself, or null if reading failed.
	 */
	public ArrayList<ArrayList<String>> getRulesAsStrings( String filename )
	{
		if( !readRulesFile(filename) )
			return null;
		
		return m_rules;
	}
	
	
	// open a rules.txt file and insert all the variables and values into m_rules
	public boolean readRulesFile( String filename )
	{		
		// Cleared first so pairs from a previously read file never mix with this one; a read that
		// fails part-way leaves the lines read so far.
		m_rules.clear();
		
		// A missing file is reported on standard output and yields false without opening anything.
		if( (new File(filename)).exists() == false )
		{
			System.out.println( "can't find proteins file = \"" + filename + "\"" );
			return false;
		}
		
		String line=null;
		
		// try-with-resources closes the reader on every exit, including the IOException path.
		try( BufferedReader in = new BufferedReader( new FileReader(filename) ) )
		{
			
			// read the rules file
			
			while( (line=in.readLine()) != null )
			{
				// Splitting on every '=' keeps only the text before the first '=' and between the
				// first and second, so "a=b=c" stores ["a", "b"]; split drops trailing empty
				// pieces, which is why both "key" and "key=" arrive as a single element.
				String[] elements = line.split( "=" );
			
				ArrayList<String> data = new ArrayList<String>();
				// The entry is added before it is filled, so every line, blank ones included, gets
				// one position in m_rules in line order.
				m_rules.add( data );
				
				// get the data about the rule, name and value
				// just put the rule into the ArrayList so that 
				// if it could be recalled to textbox later
				
				if( elements.length == 1 )
				{
					// A lone name gets an empty value, and a blank line becomes ["", ""], which
					// getRules treats as an unknown name.
					data.add( elements[0].trim() );
					data.add( "" );
					continue;
				}
				
				data.add( elements[0].trim() );
				data.add( elements[1].trim() );
				
			} // end while
			
			return true;
		}
		catch( IOException e )
		{
			System.err.println( "IOException in reading rules file=\"" + filename + "\"" );
			return false;
		}
	}	
	
	public String checkResidue( String residue )
	{
		String val = residue;
		
		
		
		return val;
	}
	
	
} // end class
