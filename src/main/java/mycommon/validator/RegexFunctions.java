/*
 * Validates a search-settings object before a run, adding warnings and error messages to string
 * arrays the caller supplies instead of throwing. validateState is the entry point. It clears
 * outStrList[0] (warnings), outStrList[1] (errors) and referenced_files[0], then runs each
 * settings field through a regex or numeric check. It passes every modification and glycan line
 * through checkModInput's cascade of line patterns, and finally checks timsTOF-related text
 * commands in checkModBrukerInput, which may queue patches on the states object. Most checks
 * compile their regex on each call and return whether a match was found; the static regex fields
 * are built from shared pieces and are printed when sysPrnt is 1.
 */
package mycommon.validator;

import brataza.MyUtils;
import brataza.States;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.CustomModParser;
import mycommon.Utils;

public class RegexFunctions {

	// For checking cleavage site input
	public static boolean checkCleavageSite(String cleavageSiteString) {
		// Accepts letters only, with optional spaces or tabs before and after; because [a-zA-Z]*
		// may be empty, an empty or blank string also passes. The pattern is anchored at both ends
		// without MULTILINE, so find() can succeed at most once and the loop only records that
		// success. Example: " KR " gives true, while "K,R" gives false because ',' is not in the
		// class.
		String regex_cleavage_site = "^[ \\t]*[a-zA-Z]*[ \\t]*$"; // the regex for this
		//	^[ \t]*[a-zA-Z]*[ \t]*$
		Pattern p = Pattern.compile(regex_cleavage_site);
		Matcher m = p.matcher(cleavageSiteString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}

	// For checking 'C-terminal;N-terminal' cleavage site input
	public static boolean checkCleavageSite2(String cleavageSiteString) {
		// Requires a ';' with at least one letter after it, while the letters before it are
		// optional, so ";P" passes and "KR;" fails. Example: "KR;P" gives true. validateState uses
		// this for every cutter type other than C-terminal and N-terminal.
		String regex_cleavage_site2 = "^[ \\t]*[a-zA-Z]*;[a-zA-Z]+[ \\t]*$";
		//	^[ \t]*[a-zA-Z]*;[a-zA-Z]+[ \t]*$
		Pattern p = Pattern.compile(regex_cleavage_site2);
		Matcher m = p.matcher(cleavageSiteString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}

	/**
	 * Checks only the shape "(...)(...)": the string must start with '(', end with ')' and contain
	 * ')(' in between, and the contents are not compiled as a regex here. Example: "(K)(?!P)"
	 * gives true, while " (K)(P)" gives false because of the leading space.
	 */
	public static boolean checkCleavageSiteRegex(String cleavageSiteString) {
		String regex_cleavage_site_regex = "^\\(.*\\)\\(.*\\)$";
		//	^\\(.*\\)\\(.*\\)$
		Pattern p = Pattern.compile(regex_cleavage_site_regex);
		Matcher m = p.matcher(cleavageSiteString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}

	// For checking missed cleavage input
	public static boolean checkMissedCleavages(String missedCleavagesString) {
		// The alternatives cover -1, 0, 0 to 29 through an optional tens digit of 1 or 2, and 30.
		// Example: " 12" gives true, while "31", "07" and an empty string each give false.
		String regex_missed_cleavages = "^[ \\t]*((-1)|0|[1-2]?[0-9]|30)[ \\t]*$" ;
		//	^[ \t]*((-1)|0|[1-2]?[0-9]|30)[ \t]*$
		
		Pattern p = Pattern.compile(regex_missed_cleavages);
		Matcher m = p.matcher(missedCleavagesString);
		boolean found = false;
		while(m.find()) {   // found will be set as long as the value is -1 to 30
			found = true;
		}
		return found;
	}

	// For checking restrict to residues input
	public static boolean checkRestrictToResidues(String restrictToResiduesString) {
		// Accepts any mix of capital letters, lowercase 'c', 'n' and 'g', spaces and tabs. Every
		// part is optional, so an empty or blank string passes. Example: "KR c" gives true, while
		// "kr" gives false.
		String regex_restrict_to_residues = "^([ \\t]*[A-Zcng]*[ \\t]*)*$" ;
		// ^([ \t]*[A-Zcng]*[ \t]*)*$
		
		Pattern p = Pattern.compile(regex_restrict_to_residues);
		Matcher m = p.matcher(restrictToResiduesString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}
	// For checking charge states input
	public static boolean checkChargeStates(String chargeStatesString) { 
		// Each number is an optional '+' or '-' followed by one to three digits, and commas with
		// optional blanks around them separate the numbers. The outer group is starred, so an
		// empty or blank string passes. Example: "+2, 3,-1" gives true, while "2,,3" gives false
		// because each comma must be followed by a number.
		String regex_charge_states = "^[ \\t]*((\\+|-)?[\\d]{1,3}([ \\t]*,[ \\t]*(\\+|-)?[\\d]{1,3})*)*[ \\t]*$" ;
		// ^[ \t]*((\+|-)?[\d]{1,3}([ \t]*,[ \t]*(\+|-)?[\d]{1,3})*)*[ \t]*$
		
		Pattern p = Pattern.compile(regex_charge_states);
		Matcher m = p.matcher(chargeStatesString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}

	// checking minimum (manual) score cut, combyne_min_score 
	public static boolean checkManualScoreCut(String manualScoreCutString) { 
		// The sign, the blanks between sign and digits, and the digits are each optional, so "",
		// "-" and " + " pass, as do "-1.5", "3." and ".5". Example: "1e3" gives false because 'e'
		// is outside the pattern.
		String regex_manual_score_cut = "^[ \\t]*[-+]?[ \\t]*(\\d+(\\.\\d*)?|\\.?\\d+)?[ \\t]*$" ;
		// ^[ \t]*[-+]?[ \t]*(\d+(\.\d*)?|\.?\d+)?[ \t]*$
		
		Pattern p = Pattern.compile(regex_manual_score_cut);
		Matcher m = p.matcher(manualScoreCutString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}

	/**
	 * Requires at least one character, each one a word character, a blank or one of the listed
	 * punctuation marks. '%', '^' and line breaks are outside the class, so "run%1.raw" gives
	 * false and "C:/data/run 1.raw" gives true. validateState tests for an empty or blank name
	 * before calling this.
	 */
	public static boolean checkFName(String filename) {
		String regex_filename = "^([\\w\\t\\ \\!\\@\\#\\$\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)$";
		//	^([\w\t\ \!\@\#\$\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]+)$ 
		Pattern p = Pattern.compile(regex_filename);
		Matcher m = p.matcher(filename);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}

/**
 * True only when min is strictly below max: (100, 100) gives false and (-50, 500) gives true.
 */
public static boolean checkMinMaxWildcardSearchMass(int minValue, int maxValue) {
	if (minValue >= maxValue) {
		return false;
	} else {
		return true;
	}
}

/**
 * Matches an empty line or a line of only spaces and tabs. checkModInput tries this first, so such
 * lines are skipped without further checks.
 */
public static boolean checkModBLANK(String modString) {
	String regex_mod_blank = "^[ \\t]*$" ;
	// ^[ \t]*$
	Pattern p = Pattern.compile(regex_mod_blank);
	Matcher m = p.matcher(modString);
	boolean found = false;
	while(m.find()) {
		found = true;
	}
	return found;
}

/**
 * A comment line is optional blanks, then '%', then any run of the allowed characters. A '%' that
 * follows other text does not make the line a comment here. Example: "  % fixed mods" gives true,
 * while "Phospho % x" gives false.
 */
public static boolean checkModC(String modString) {
	String regex_mod_comment = "^[ \\t]*%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$";
	//	^[ \t]*%[\w\t\ \!\#\$\@\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]*$
	Pattern p = Pattern.compile(regex_mod_comment);
	Matcher m = p.matcher(modString);
	boolean found = false;
	while(m.find()) {
		found = true;
	}
	return found;
}

/**
 * Matches key = value lines: a non-empty key taken lazily, so it stops at the first '=' that lets
 * the rest match, then '=', a non-empty value and an optional trailing '%'. Both character classes
 * include '@', '|' and '='. As a result, in checkModInput any line of allowed characters with at
 * least one character on each side of an '=' is classed as a hidden variable before the old-style
 * and modification checks run. Example: "po_NumberMonosReturn = 2" gives true.
 */
public static boolean checkModHV(String modString) {
	String regex_mod_hidden_vars = "^[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?[ \\t]*=[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+[ \\t]*%?[ \\t]*$";
	//	^[ \t]*[\w\t\ \!\#\$\@\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]+?[ \t]*=[ \t]*[\w\t\ \!\#\$\@\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]+[ \t]*%?[ \t]*$
	Pattern p = Pattern.compile(regex_mod_hidden_vars);
	Matcher m = p.matcher(modString);
	boolean found = false;
	while(m.find()) {
		found = true;
	}
	return found;
}

/**
 * A single find() is enough because the pattern is anchored. Lines that contain an '@' fail here
 * and go on to checkModMOD. Example: "S [+79.97], common1" gives true, and checkModInput turns
 * that into a warning, not an error.
 */
public static boolean checkModOS(String modString) {
	// Identify old style: a line containing '[' and no '@'
	String regex_mod_old_style_punt = "^[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*?[\\[][\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$";
	//	^[\w\t\ \!\#\$\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]*?[\[][\w\t\ \!\#\$\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]*$
	
	Pattern p = Pattern.compile(regex_mod_old_style_punt);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}


public static boolean checkModMN(String modString) {
	// intend: ([\w \t\!\#\$\^\&\*\(\)\{\}\[\]\`\~\-\?\<\>\,\.\:\;\'\\\/\+\=]*[ \t]*\/)? 
	String eml_modification_name = "([\\w \\t\\!\\#\\$\\^\\&\\*\\(\\)\\{\\}\\[\\]\\`\\~\\-\\?\\<\\>\\,\\.\\:\\;\\'\\\\\\/\\+\\=]*[ \\t]*\\/)?"; // can be no modification name and "/"
	
	Pattern p = Pattern.compile(eml_modification_name);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}

public static boolean checkModM(String modString) {
	Pattern p = Pattern.compile(regex_mod_mass);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}

public static boolean checkModT(String modString) {
	// Has no anchors, so this is true when any substring fits regex_mod_targets; a single residue
	// letter such as "S" is enough.
	Pattern p = Pattern.compile(regex_mod_targets);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}

public static boolean checkModFC(String modString) {
	// Has no anchors, so this is true when rare, common, fixed or xlink occurs anywhere in the
	// line, including inside a longer word.
	Pattern p = Pattern.compile(regex_mod_fine_control);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}

public static boolean checkModSM(String modString) {
	Pattern p = Pattern.compile(regex_mod_specific_modifications);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}


public static boolean checkModMOD(String modString) {
	String regex_mod = "^(?i)[ \\t]*([\\w \\t\\!\\#\\$\\^\\&\\*\\(\\)\\{\\}\\[\\]\\`\\~\\-\\?\\<\\>\\,\\.\\:\\;\\'\\\\\\/\\+\\=]*[ \\t]*\\/)?"
			+ "[ \\t]*((([-+]?[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|[-+]?[ \\t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)*(\\([\\d]+\\)|[\\d]+)?)+)(([ \\t]+[-+]?|[-+]+)[ \\t]*(\\d+\\.?\\d*|\\.\\d+)"
			+ "|([ \\t]+[-+]?|[-+]+)[ \\t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)(\\([\\d]+\\)|[\\d]?)+)+)*)"
			+ "|(\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?)[\\t ]*\\]))"
			+ "[ \\t]*@[ \\t]*(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))))*"
			+ "[ \\t]*\\|[ \\t]*((rare|common)[0-9]{0,2}|fixed|xlink)[ \\t]*([ \\t]*\\|[ \\t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal|CustomPeaks)?[ \\t]?(\\[(icase|case)\\])?[ \\t]*(\\{[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?\\})?)*"
			+ "[ \\t]*(%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*)?$";
	//	^(?i)[ \t]*([\w \t\!\#\$\^\&\*\(\)\{\}\[\]\`\~\-\?\<\>\,\.\:\;\'\\\/\+\=]*[ \t]*\/)?
	//	[ \t]*((([-+]?[ \t]*(\d+\.?\d*|\.\d+)
	//|[-+]?[ \t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)*(\([\d]+\)|[\d]+)?)+)
	//(([ \t]+[-+]?|[-+]+)[ \t]*(\d+\.?\d*|\.\d+)|([ \t]+[-+]?|[-+]+)[ \t]*((Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S)(\([\d]+\)|[\d]?)+)+)*)
	//|(\[file:\/\/(\/[\w\t\ \!\@\#\$\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]+?)[\t ]*\]))
	//[ \t]*@[ \t]*(((Protein)?[ \t]*(N\-terminal|N\-terminus|N\-term|Nterm|C\-terminal|C\-terminus|C\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \t]*((N\-terminal|N\-terminus|N\-term|Nterm|C\-terminal|C\-terminus|C\-term|Cterm)))?[ \t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))([ \t]*,[ \t]*((((Protein)?[ \t]*(N\-terminal|N\-terminus|N\-term|Nterm|C\-terminal|C\-terminus|C\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \t]*((N\-terminal|N\-terminus|N\-term|Nterm|C\-terminal|C\-terminus|C\-term|Cterm)))?[ \t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))))*[ \t]*\|[ \t]*((rare|common)[0-9]{0,2}|fixed|xlink)[ \t]*([ \t]*\|[ \t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal|CustomPeaks)?[ \t]?(\[(icase|case)\])?[ \t]*(\{[\w\t\ \!\#\$\@\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]+?\})?)*
	//[ \t]*(%[\w\t\ \!\#\$\@\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]*)?$
	
			
	Pattern p = Pattern.compile(regex_mod);
	Matcher m = p.matcher(modString);
	boolean found = false;
	if(m.find()) {
		found = true;
	}
	return found;
}

	public static boolean checkFLN(String modString) {
		String regex_mod_filename = "\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)[\\t ]*\\][ \\t]*@";
		//	\[file:\/\/(\/[\w\t\ \!\@\#\$\%\^\&\*\(\)\-\_\+\=\{\}\'\"\:\;\<\,\>\.\?\/\|\\\]\[\~\`]+)[\t ]*\][ \t]*@
		Pattern p = Pattern.compile(regex_mod_filename);
		Matcher m = p.matcher(modString);
		boolean found = false;
		while(m.find()) {
			found = true;
		}
		return found;
	}
	
	public static String extractFLN(String modString) {
		String regex_mod_filename = "\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)[\\t ]*\\][ \\t]*@";
		Pattern p = Pattern.compile(regex_mod_filename);
		Matcher m = p.matcher(modString);
		
		if(m.find()) {
			String fileName = m.group(1).trim();
			if (Utils.isWindows() && fileName.length() > 0 && fileName.charAt(0) == '/') {
				fileName = fileName.substring(1);
			}
			return fileName;
		}
		return "";
	}

	public static int sysPrnt = 0; // 0 means prevent print statements turn to 1 for print statements

	// Regex used for validating the following
	// cleavage site
	// missed cleavages
	// restrict to residues (wildcard)
	// charge states
	// min/max wildcard search mass (put in its own function below)
	// manual score cut
	// mass spectra filename
	// Database filename
	private static final String regex_cleavage_site = "^[ \\t]*[a-zA-Z]*[ \\t]*$";
	
	private static final String regex_cleavage_site2 = "^[ \\t]*[a-zA-Z]*;[a-zA-Z]+[ \\t]*$"; // For checking 'C-terminal;N-terminal' cleavage sites.
	
	private static final String regex_cleavage_site_regex = "^\\(.*\\)\\(.*\\)$"; // For checking if cleavage site regex is written correctly.

	private static final String regex_missed_cleavages = "^[ \\t]*((-1)|0|[1-2]?[0-9]|30)[ \\t]*$"; // can be -1 to 30 surrounded by spaces or tabs

	private static final String regex_restrict_to_residues = "^([ \\t]*[A-Zcng]*[ \\t]*)*$"; // capital letters and 'c', 'n', 'g', with spaces or tabs

	private static final String regex_charge_states = "^[ \\t]*((\\+|-)?[\\d]{1,3}([ \\t]*,[ \\t]*(\\+|-)?[\\d]{1,3})*)*[ \\t]*$"; // comma-separated integers of up to three digits, optionally signed

	private static final String regex_manual_score_cut = "^[ \\t]*[-+]?[ \\t]*(\\d+(\\.\\d*)?|\\.?\\d+)?[ \\t]*$"; // can be an optionally signed number surrounded by spaces or tabs
	
	// regex for modifications
	private static final String regex_not_at = "[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";

	/**
	 * Matches one character from the word characters, tab, space and the listed punctuation, which
	 * includes '@', '%' and '^'; line breaks are outside it. regex_mod_specific_modifications and
	 * regex_mod_entire_mod use it for brace contents and trailing comments.
	 */
	private static final String regex_not_return = "[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";

	private static final String regex_not_space_equals = "[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";

	private static final String regex_mod_blank = "^[ \\t]*$";

	private static final String regex_mod_comment = "^[ \\t]*%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$";

	private static final String regex_mod_hidden_vars = "^[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?[ \\t]*=[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+[ \\t]*%?[ \\t]*$";

	/**
	 * Optional modification name: any run of the listed characters ending in '/', with blanks
	 * allowed before the slash. Because the group is optional, a rule may start directly with its
	 * mass.
	 */
	private static final String regex_mod_modification_name = "([\\w \\t\\!\\#\\$\\^\\&\\*\\(\\)\\{\\}\\[\\]\\`\\~\\-\\?\\<\\>\\,\\.\\:\\;\\'\\\\\\/\\+\\=]*[ \\t]*\\/)?";

	/**
	 * Alternation of composition names that regex_mod_mass accepts as mass terms. Java tries the
	 * alternatives from left to right and backtracks into later ones when the rest of the pattern
	 * fails. The order therefore decides which name is tried first, but an entry later in the list
	 * can still match.
	 */
	private static final String controlled_mod_names = "Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S";

	private static final String regex_mod_mass = "((([-+]?[ \\t]*(\\d+\\.?\\d*|\\.\\d+)"
			+ "|[-+]?[ \\t]*((" + controlled_mod_names + ")*(\\([\\d]+\\)|[\\d]+)?)+)"
			+ "(([ \\t]+[-+]?|[-+]+)[ \\t]*(\\d+\\.?\\d*|\\.\\d+)"
			+ "|([ \\t]+[-+]?|[-+]+)[ \\t]*((" + controlled_mod_names + ")(\\([\\d]+\\)|[\\d]?)+)+)*)"
			+ "|(\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?)[\\t ]*\\]))";

	private static final String regex_mod_filename = "\\[file:\\/\\/(\\/[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)[\\t ]*\\][ \\t]*@";

	private static final String regex_filename = "^([\\w\\t\\ \\!\\@\\#\\$\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)$";

	/**
	 * Each target is either a terminus or glycan keyword such as N-term, C-terminus or OGlycan,
	 * optionally after 'Protein', or a one-letter residue optionally preceded by a terminus
	 * keyword. Targets are separated by commas. Example: "Protein N-term, S, Cterm K" matches as
	 * three targets.
	 */
	private static final String regex_mod_targets = "("
			+ "((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)"
			+ "|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))"
			+ "([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))))*";

	/**
	 * Four categories are accepted, and rare and common may carry up to two digits. Anchored
	 * inside regex_mod_entire_mod, "common2" and "rare10" pass but "common123" does not.
	 */
	private static final String regex_mod_fine_control = "((rare|common)[0-9]{0,2}|fixed|xlink)";

	/**
	 * Zero or more '|'-led option groups. Each group has an optional keyword (ProteinLabel,
	 * ProteinTerminalMod, ProteinTerminal or CustomPeaks), an optional [icase] or [case], and an
	 * optional {...} block matched lazily up to the first '}' that lets the rest match. Example:
	 * "|ProteinTerminal[icase]{x}" is one group. Because every part is optional, an empty string
	 * matches.
	 */
	private static final String regex_mod_specific_modifications = "([ \\t]*\\|[ \\t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal|CustomPeaks)?[ \\t]?(\\[(icase|case)\\])?[ \\t]*(\\{" + regex_not_return + "+?\\})?)*";

	/**
	 * Builds the full rule pattern from the pieces above in the order checkModMOD spells out
	 * inline: name, mass, '@', targets, '|', fine control, options, then an optional '%' comment
	 * to the end of the line.
	 */
	public static final String regex_mod_entire_mod = "^(?i)[ \\t]*" + regex_mod_modification_name + "[ \\t]*" + regex_mod_mass + "[ \\t]*@[ \\t]*" + regex_mod_targets + "[ \\t]*\\|[ \\t]*" + regex_mod_fine_control + "[ \\t]*" + regex_mod_specific_modifications + "[ \\t]*(%" + regex_not_return + "*)?$";

	/**
	 * Same layout as regex_mod_targets, but the residue class lacks B, J, O, U and Z.
	 */
	private static final String regex_mod_targets_old = "(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ARNDCQEGHILKMFPSTWYVX](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ARNDCQEGHILKMFPSTWYVX](?-i)))))*";

	/**
	 * Matches six blank-separated integers, or six to eight integers inside square brackets, for
	 * example "1 2 3 4 5 6" or "[1 2 3 4 5 6 7]".
	 */
	private static final String six_numbers_w_and_wo_brackets = "([\\d]+([ \\t]+[\\d]+){5}|\\[[\\d]+([ \\t]+[\\d]+){5,7}\\])";

	private static final String regex_mod_old_style = "^" + regex_mod_targets_old
			+ "[ \\t]*([ \\t]*\\[((\\+|\\-)?(\\d+\\.?\\d*|\\.\\d+)\\][ \\t]*|))),[ \\t]*"
			+ regex_mod_fine_control + regex_mod_specific_modifications
			+ "[ \\t]*(%" + regex_not_return + "*)?$";

	private static final String regex_mod_old_style_punt = "^[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*?[\\[][\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$";
	
	/**
	 * Returns the index of the first line that contains key anywhere as a substring, or -1 when
	 * none does, including for an empty list. Because this is a plain contains test, a comment
	 * line such as "% po_HybridPrecursor" or a longer key that embeds this one is found just as an
	 * exact key line is.
	 */
	private static int indexOfSubString(List<String> items, String key) {
		for(int i = 0; i < items.size(); i++) {
			if ( items.get(i).contains(key)) return i;
		}
		return -1;
	}

	/**
	 * Runs only the calibration part of the Bruker check, reading states.mod_text instead of a
	 * pre-split line array, and queues no patches. A NumberFormatException from calibrationOption
	 * is recorded as an error and makes the result false, but only when the parsed options contain
	 * the calibration key.
	 */
	private static boolean checkModBrukerInput(States states, String[] outStrList) 
	{
		CustomModParser parser = new CustomModParser(States.optionsFromModText(states.mod_text));
		
		if (parser.containsKey(CustomModParser.ENABLE_CALIBRATION_KEY)) {
			try {
				parser.calibrationOption();
			} catch(NumberFormatException e) {
				// this is only an error when the user wants to use calibration values
				outStrList[1] += e.getMessage();
				if (sysPrnt == 1 )
					System.out.println(e.getMessage());
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Checks the custom text commands against the detected vendor file type. The order is:
	 * calibration values, then the three hybrid-precursor keys read through modTextValue, then
	 * four rules, stopping at the first one that fails. Errors go to outStrList[1] and
	 * recommendations to outStrList[0], and for timsTOF data it queues patches on
	 * states.statePatcher() for keys left unset. Returns true only when every rule passes.
	 */
	private static boolean checkModBrukerInput(States states, String []mod_lines, String[] outStrList) 
	{
		List<String> mods;

		// Called before any addDesiredPatch call below, including the early-return path that
		// queues a patch.
		states.statePatcher().reset();
		
		// Rejoining the lines split from states.mod_text gives back that text, except for trailing
		// empty lines, which split drops.
		CustomModParser parser = new CustomModParser(States.optionsFromModText(String.join("\n", mod_lines)));
		
		if (parser.containsKey(CustomModParser.ENABLE_CALIBRATION_KEY)) {
			try {
				parser.calibrationOption();
			} catch(NumberFormatException e) {
				// this is only an error when the user wants to use calibration values
				outStrList[1] += e.getMessage();
				if (sysPrnt == 1 )
					System.out.println(e.getMessage());
				
				return false;
			}
		}
		
		boolean isBrukerBaf = states.isBrukerBaf();
		boolean isBrukerTims = states.isBrukerTims();
		boolean isUnknownVendorFile = states.isUnknownVendorFile();
		
		// Arrays.asList wraps the array as a fixed-size list view for indexOfSubString.
		mods = Arrays.asList(mod_lines);
		final String HYBRID_PRECURSOR_KEY = "po_HybridPrecursor";
		final String NUMBER_MONOS_RETURN_KEY = "po_NumberMonosReturn";
		final String SET_ONE_ID_PER_SCAN_KEY = "set_one_ID_per_scan";
		String hybridPrecursorValue = "";
		String numberMonosReturnValue = "";
		String setOneIdPerScanValue = "";
		// If a matched key line does not split into exactly two parts at '=', modTextValue throws.
		// The message is then reported as an error and none of the later rules are checked.
		try 
		{
			hybridPrecursorValue = modTextValue(mods, HYBRID_PRECURSOR_KEY, "");
			numberMonosReturnValue = modTextValue(mods, NUMBER_MONOS_RETURN_KEY, "");
			setOneIdPerScanValue = modTextValue(mods, SET_ONE_ID_PER_SCAN_KEY, "");
		} 
		catch(IllegalArgumentException e)
		{
			outStrList[1] += (e.getMessage() + "\n");
			return false;
		}
		
		// The default for timsTOF does not require any text custom commands;
		// if they do put any of these in there, we tell them they no longer need the command
		boolean hybridCommandsNoLongerNeeded = (isBrukerTims || isUnknownVendorFile) && 
		(
			!hybridPrecursorValue.isEmpty() 
			|| 
			!numberMonosReturnValue.isEmpty()
		)
		&& 
		(
			setOneIdPerScanValue.isEmpty()
		);
		// Applies to timsTOF or unknown-vendor data when po_HybridPrecursor or
		// po_NumberMonosReturn is given but set_one_ID_per_scan is not. Example: on timsTOF data,
		// mod lines holding only "po_NumberMonosReturn=3" produce a warning, a queued
		// set_one_ID_per_scan=1 patch, and false.
		if ( hybridCommandsNoLongerNeeded )			
		{
			outStrList[0] += "Hybrid precursor is now the default for timsTOF data, so text commands are no longer needed.";
			// Return false here to inform the user of this change
			states.statePatcher().addDesiredPatch(SET_ONE_ID_PER_SCAN_KEY, "1");
			return false;
		}
		
		// timsTOF and unknown vendor files should not have SET_ONE_ID_PER_SCAN_KEY set to 0
		boolean oneIdPerScanTurnedOff = (isBrukerTims || isUnknownVendorFile)                 &&
		                 setOneIdPerScanValue.equals("0");
		
		// On the same file types an explicit set_one_ID_per_scan=0 is an error; any other value,
		// such as 1, passes this rule.
		if (oneIdPerScanTurnedOff) 
		{
			outStrList[1] += ("This search may give more than one match per spectrum.\n");

			return false;
		}
		 
		// hybrid precursor is only for Bruker tims files 
		boolean hybridPrecursorNotForThisFile = false == (isBrukerTims || isUnknownVendorFile)                   &&
		                 (
						 !hybridPrecursorValue.isEmpty()        ||
                         !numberMonosReturnValue.isEmpty()      ||
                         !setOneIdPerScanValue.isEmpty()
						 );
		
		// For data that is neither timsTOF nor of unknown vendor, setting any of the three keys is
		// an error.
		if ( hybridPrecursorNotForThisFile ) 
		{
			outStrList[1] += ("Hybrid precursor is currently enabled only for timsTOF data.\n");

			return false;
		}

		final int PRECURSOR_ASSIGNMENTS_PROVIDED = MyUtils.toIntegerUnsafe(States.PRECURSOR_ASSIGNMENTS_PROVIDED, 0);
		int precursorAssignments = MyUtils.toIntegerUnsafe(states.precursor_assignments, 
		                                PRECURSOR_ASSIGNMENTS_PROVIDED);		
		// Bruker baf or timsTOF data whose precursor assignments equal the 'provided' constant
		// gets a recommendation in outStrList[0] and false, and no default patches are queued.
		// precursorAssignments is given that same constant as its fallback argument.
		boolean precursorsProvidedForBruker = (isBrukerBaf || isBrukerTims) && precursorAssignments == PRECURSOR_ASSIGNMENTS_PROVIDED;
		if ( precursorsProvidedForBruker ) 
		{
			outStrList[0] += ("We recommend 'compute from MS1' for 'precursor and charge assigments' for Bruker files with calibration\n");
			return false;
		}
		
		// Reached only after every rule has passed. For timsTOF data, po_NumberMonosReturn gets a
		// default patch of 2 and set_one_ID_per_scan a patch of 1 when the user left them unset;
		// po_HybridPrecursor is never patched here.
		if ( isBrukerTims )
		{			
			if ( numberMonosReturnValue.isEmpty() )
			{
				states.statePatcher().addDesiredPatch(NUMBER_MONOS_RETURN_KEY, "2");
			}
			if ( setOneIdPerScanValue.isEmpty() )
			{
				states.statePatcher().addDesiredPatch(SET_ONE_ID_PER_SCAN_KEY, "1");
			}
				
		}
		
		return true;
	}

	/**
	 * Finds the first line containing key (see indexOfSubString) and returns the trimmed text
	 * after '='. Example: "po_HybridPrecursor = 1" gives "1". A line that splits into anything
	 * other than two parts throws IllegalArgumentException: "a=b=c" gives three parts, and "key="
	 * gives one because split drops trailing empty strings. A missing key returns defaultValue.
	 */
	private static String modTextValue(List<String> mods, String key, String defaultValue)
	{
		int index = indexOfSubString(mods, key);
		if (index >= 0) 
		{
			String []keyValue = mods.get(index).split("=");
			if (keyValue.length == 2) 
			{
				return keyValue[1].trim();
			} 
			else 
			{
				throw(new IllegalArgumentException("Unexpected custom parameter for " + key));
			}
		}

		return defaultValue;
	}
	
	/**
	 * Classifies each line with a first-match cascade: blank, comment, hidden variable, old style
	 * (warning only), full modification rule; a line that matches none of these is an error. Order
	 * matters because the earlier patterns are looser, so a line accepted by checkModHV never
	 * reaches checkModMOD. For an accepted rule with a file-based mass, the path is checked on
	 * disk: a missing file is an error, and an existing one is added to referenced_files[0]. The
	 * output arrays are only added to, never cleared, so the calls for mod and glycan text
	 * accumulate.
	 */
	private static void checkModInput(String[] modString, String[] outStrList, String[] referenced_files) {
		for (int i=0; i<modString.length; i++) {
			String lineForCheck = modString[i];

			boolean didItWorkBLANK = checkModBLANK(lineForCheck);
			if (didItWorkBLANK == true) {
				if (sysPrnt == 1 ) {
					System.out.println("line for check: " + lineForCheck + " TRUE blank");
				}
			} else {
				boolean didItWorkC = checkModC(lineForCheck);
				if (didItWorkC == true) {
					if (sysPrnt == 1 ) {
						System.out.println("line for check: " + lineForCheck + " TRUE comment");
					}
				} else {
					boolean didItWorkHV = checkModHV(lineForCheck);
					if (didItWorkHV == true) {
						if (sysPrnt == 1 ) {
							System.out.println("line for check: " + lineForCheck + " TRUE hidden variable");
						}
					} else {
						boolean didItWorkOS = checkModOS(lineForCheck);  // obsolete style
						if (didItWorkOS == true) {
							if (sysPrnt == 1 ) {
								System.out.println("line for check: " + lineForCheck + " TRUE old style");
							}
							outStrList[0] = outStrList[0] + "Modification rule: " + lineForCheck + 
									" is in an obsolete format. Please consider using the new modification syntax.";
						} else {
							boolean didItWorkMOD = checkModMOD(lineForCheck);
							if (didItWorkMOD == true) {
								if (sysPrnt == 1 ) {
									System.out.println("line for check: " + lineForCheck + " TRUE mod");
								}
								boolean didItWorkFLN = checkFLN(lineForCheck);
								if (didItWorkFLN) {
									String filename = extractFLN(lineForCheck);
									if (sysPrnt == 1 ) {
										System.out.println("file name: " + filename + " is the parsed filename!");
									}
									// extractFLN returns "" when it captured no path, or when the
									// Windows slash removal leaves nothing; such a rule adds
									// neither an error nor a file.
									if (filename.length() > 0) {
										File file = new File(filename);
										if (!file.exists()) {
											String errStr = "The given file: " + filename + " was not found"; 
											outStrList[1] += (errStr + "\n");
											if (sysPrnt == 1 ) {
												System.out.println(errStr + " FALSE");
											}
										} else {
											// The newline goes in only between entries, so the
											// first file has no leading separator.
											if (referenced_files[0].length() > 0) {
												referenced_files[0] += "\n";
											}
											referenced_files[0] += file.toString();
										}
									}
								}
							} else {
								if (sysPrnt == 1 ) {
									System.out.println("line for check: " + lineForCheck + " FALSE");
								}
								outStrList[1] = outStrList[1] + "Modification rule: " + lineForCheck + " is incorrectly formatted.\n";
							}

						}
					}
				}
			}
		}

	}

	/*
	 * Validates the states object; warnings are appended to outStrList[0],
	 * errors to outStrList[1], and files referenced by modifications to referenced_files[0]
	 */
	public static void validateState(States states, String[] outStrList, String[] referenced_files) {
		// All three output slots are overwritten first, so text from a previous call never carries
		// over, and every later check only adds to them. A failed check does not stop the ones
		// after it, so all problems are collected into one string.
		outStrList[0] = ""; // warnings
		outStrList[1] = ""; // not OK
		referenced_files[0] = "";

		// For digest cutter type and cleavage site(s).
		String check_cleavage_site = states.digest_letters;
		String check_digest_cutter_type = states.digest_cutter_type;
		
			// C-terminal and N-terminal cutters take plain letters, and any other cutter type
			// needs the "C;N" form; both branches also accept the "(...)(...)" regex form.
			// Example: type C-terminal with "KR" passes, while another type with "KR" fails unless
			// it is written like "KR;P".
			if (check_digest_cutter_type.equals(States.DIGEST_CUTTER_TYPE_C_TERMINAL) || check_digest_cutter_type.equals(States.DIGEST_CUTTER_TYPE_N_TERMINAL)) {
			if (!(RegexFunctions.checkCleavageSite(check_cleavage_site)) && 
					!(RegexFunctions.checkCleavageSiteRegex(check_cleavage_site))) {
				outStrList[1] = outStrList[1] + "Cleavage site(s) input " + check_cleavage_site + " must be letters only or a valid regular expression.\n";					
				if (sysPrnt == 1 ) {
					System.out.println("Cleavage site(s) input " + check_cleavage_site + " must be letters only or a valid regular expression. FALSE");
				}
			} else {
				if (sysPrnt == 1 ) {
					System.out.println("Cleavage site(s) input " + check_cleavage_site + " TRUE param");
				}
			}
		} else {
			if (!(RegexFunctions.checkCleavageSite2(check_cleavage_site)) && 
					!(RegexFunctions.checkCleavageSiteRegex(check_cleavage_site))) {
				outStrList[1] = outStrList[1] + "Cleavage site(s) input " + check_cleavage_site + " must have two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option.\n";					
				if (sysPrnt == 1 ) {
					System.out.println("Cleavage site(s) input " + check_cleavage_site + " must have two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option. FALSE");
				}
			} else {
				if (sysPrnt == 1 ) {
					System.out.println("Digest cutter type input " + check_digest_cutter_type + " and cleavage site(s) input " + check_cleavage_site + " TRUE param");
				}
			}			
		}		 
		// End check digest cutter type and cleavage sites
		
		// For missed cleavages.
		String missed_cleavages = states.maximum_missed_cleavages;
		if (!(RegexFunctions.checkMissedCleavages(missed_cleavages))) {
			outStrList[1] = outStrList[1] + "Missed cleavages input " + missed_cleavages + " must be an integer between -1 and 30.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Missed cleavages input " + missed_cleavages + " must be an integer between -1 and 30. FALSE");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Missed cleavages input " + missed_cleavages + " TRUE param");
			}
		} 
		// End check missed cleavages
		
		// For restrict to residues.
		String restrict_to_residues = states.wildcard_residues;
		// A bad residue string is reported only when states.wildCardEnabled() is true; with
		// wildcards off, the else branch runs even for an invalid string.
		if (RegexFunctions.checkRestrictToResidues(restrict_to_residues) == false && states.wildCardEnabled()) {
				outStrList[1] = outStrList[1] + "Restrict to residues input \""
					+ restrict_to_residues + "\" for wildcard modification must be:\n"
							+ "capital letters for amino acid one-letter codes, \n"
							+ "\"c\" for C-terminus, \n"
							+ "\"n\" for N-terminus, or \n"
							+ "\"g\" for glycans only.\n";				
			if (sysPrnt == 1 ) {
				System.out.println("Restrict to residues input \"" 
							+ restrict_to_residues + "\" for wildcard modification must be:\n"
								+ "capital letters for amino acid one-letter codes, \n"
								+ "\"c\" for C-terminus, \n"
								+ "\"n\" for N-terminus, or \n"
								+ "\"g\" for glycans only. FALSE");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Restrict to residues input " + restrict_to_residues + " TRUE param");
			}
		}
		// End check restrict to residues
			
		// For charge states.
		String charge_states = states.apply_charges_text;
		if (RegexFunctions.checkChargeStates(charge_states) == false) {
			outStrList[1] = outStrList[1] + "Charge states input " + charge_states + " must be a series of integers each separated by a comma.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Charge states input " + charge_states + " must be a series of integers each separated by a comma. FALSE");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Charge states input " + charge_states + " TRUE param");
			}
		} 
		// End check charge states
		
		// For manual score cut. 
		String manual_score_cut = states.combyne_min_score;
		if (!(RegexFunctions.checkManualScoreCut(manual_score_cut))) {
			outStrList[1] = outStrList[1] + "Manual score cut input " + manual_score_cut + " must be a number.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Manual score cut input " + manual_score_cut + " must be a number. FALSE");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Manual score cut input " + manual_score_cut + " TRUE param");
			}
		}
		// End check manual score cut 
		
		// For min/max wildcard search mass.
		String min_wildcard_search_mass = states.wildcard_min_mass;
		String max_wildcard_search_mass = states.wildcard_max_mass;
		// Integer.parseInt throws NumberFormatException for empty, decimal or non-numeric text
		// such as "100.5". Nothing here catches it, so such input ends validateState before the
		// later checks run.
		int min_wildcard_search_mass_int = Integer.parseInt(min_wildcard_search_mass);
		int max_wildcard_search_mass_int = Integer.parseInt(max_wildcard_search_mass);
		if (!(RegexFunctions.checkMinMaxWildcardSearchMass(min_wildcard_search_mass_int,max_wildcard_search_mass_int))) {
			outStrList[1] = outStrList[1] + "Min wildcard search mass = " + min_wildcard_search_mass + ", max wildcard search mass = " 
			+ max_wildcard_search_mass + ". Maximum wildcard search mass must be greater than minimum wildcard search mass.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Min wildcard search mass = " + min_wildcard_search_mass + ", max wildcard search mass = " + max_wildcard_search_mass 
						+ ".  Maximum wildcard search mass must be greater than minimum wildcard search mass. FALSE");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Min/max wildcard mass input " + min_wildcard_search_mass + "/" + max_wildcard_search_mass + " TRUE param");
			}
		}
		// End check min/max wildcard search mass
		
		// For checking filename.
		String msFilename = states.msfiles;
		String dbFilename = states.dbfiles;
		// An empty or blank name gets its own message. checkFName runs only on non-blank names and
		// tests the whole untrimmed string.
		if (msFilename.trim().isEmpty()) {
			outStrList[1] = outStrList[1] + "Mass spectra filename is empty.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Mass spectra filename empty FALSE filename");
			}
		} else if (!(RegexFunctions.checkFName(msFilename))) {
			outStrList[1] = outStrList[1] + "Mass spectra filename " + msFilename + " contains unallowed characters.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Mass spectra filename " + msFilename + " FALSE filename");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Mass spectra filename " + msFilename + " TRUE filename");
			}
		}

		if (dbFilename.trim().isEmpty()) {
			outStrList[1] = outStrList[1] + "Protein database filename is empty.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Protein database filename empty FALSE filename");
			}
		} else if (!(RegexFunctions.checkFName(dbFilename))) {
			outStrList[1] = outStrList[1] + "Protein database filename " + dbFilename + " contains unallowed characters.\n";					
			if (sysPrnt == 1 ) {
				System.out.println("Database filename " + dbFilename + " FALSE filename");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Database filename " + dbFilename + " TRUE filename");
			}
		}
		
		// For checking inclusion list filters
		if ( !states.inclusionFilterData.isValid()) {
			outStrList[1] = outStrList[1] + "Inclusion list filter must define both 'm/z begin' <= 'm/z end' OR/AND both 'Elution time begin' <= 'Elution time end'.\n";
			if (sysPrnt == 1 ) {
				System.out.println("Inclusion list filter must define both 'm/z begin' <= 'm/z end' OR/AND both 'Elution time begin' <= 'Elution time end'.");
			}
		} else {
			if (sysPrnt == 1 ) {
				System.out.println("Inclusion filters are valid.");
			}
		}
			
		if (sysPrnt == 1 ) {
			System.out.println("cleavage site regex:\n" + regex_cleavage_site + "\n");
			System.out.println("missed cleavages regex:\n" + regex_missed_cleavages + "\n");
			System.out.println("restrict to residues regex:\n" + regex_restrict_to_residues + "\n");
			System.out.println("charge states regex:\n" + regex_charge_states + "\n");
			System.out.println("manual score cut regex:\n" + regex_manual_score_cut + "\n");
			
			System.out.println("all characters besides @, \\n and \\r regex:\n" + regex_not_at + "\n");
			System.out.println("all characters besides \n and \r regex:\n" + regex_not_return + "\n");
			System.out.println("all characters besides  , =, \\n and \\r regex:\n" + regex_not_space_equals + "\n");
			System.out.println("blank line regex:\n" + regex_mod_blank + "\n");
			System.out.println("comment regex:\n" + regex_mod_comment + "\n");
			System.out.println("hidden variable regex:\n" + regex_mod_hidden_vars + "\n");
			System.out.println("modification name regex:\n" + regex_mod_modification_name + "\n");
			System.out.println("modification mass regex:\n" + regex_mod_mass + "\n");
			System.out.println("modification filename regex:\n" + regex_mod_filename + "\n");
			System.out.println("input filename regex:\n" + regex_filename + "\n");
			System.out.println("modification targets regex:\n" + regex_mod_targets + "\n");
			System.out.println("modification fine control regex:\n" + regex_mod_fine_control + "\n");
			System.out.println("modification specific modifications regex:\n" + regex_mod_specific_modifications + "\\n");
			System.out.println("entire modifications regex:\n" + regex_mod_entire_mod + "\n");
			System.out.println("test for oldstyle regex:\n" + regex_mod_old_style_punt + "\n");
		}

		// The split is on "\n" only, and trailing empty lines are dropped by split.
		String[] fixedOrVariableModList = states.mod_text.split("\n");
		
		checkModInput(fixedOrVariableModList, outStrList, referenced_files);
		
		String[] glycModList = states.glycan_text.split("\n");
		
		// Glycan lines go through the same cascade, so their messages and referenced files are
		// added to the same outputs as the modification lines.
		checkModInput(glycModList, outStrList, referenced_files);
		
		// Only the modification text, not the glycan text, is passed to the Bruker check. Its
		// effect here comes through the messages it adds to outStrList and the patches it queues
		// on states.
		checkModBrukerInput(states, fixedOrVariableModList, outStrList);
		
		return;
	}

}
