// STAND-IN: plain replacements for the outside engines that can't be had here
// (the preview engine, the brataza search engine, combyne and PMi-MSConvert).
// Each shell script beside this file runs one of them: java StubEngines.java <engine> <args>.
// They read the spectra (MGF or DTA text) and the FASTA they are given, match each spectrum
// to the peptide of closest precursor mass, and write their outputs from those matches.

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubEngines {
    static final double PROTON = 1.007276;
    static final double WATER = 18.010565;
    static final double AMMONIA = 17.026549;
    static final String RESIDUES = "GASPVTCLINDQKEMHFRYW";
    static final double[] RESIDUE_MASSES = {57.02146, 71.03711, 87.03203, 97.05276, 99.06841, 101.04768, 103.00919,
        113.08406, 113.08406, 114.04293, 115.02694, 128.05858, 128.09496, 129.04259, 131.04049, 137.05891, 147.06841,
        156.10111, 163.06333, 186.07931};

    static class Spectrum {
        String title = "";
        double mass;
        List<Double> peaks = new ArrayList<>();
    }

    static class Match {
        Spectrum spectrum;
        String protein = "";
        String peptide = "";
        boolean specificN;
        boolean specificC;
        double da;
        List<Double> fragmentErrors = new ArrayList<>();
        List<Double> fragmentPpm = new ArrayList<>();
    }

    final Map<Character, Double> masses = new LinkedHashMap<>();
    double terminalMass = WATER;
    boolean etd = false;
    String letters = "KR";
    boolean before = false;

    StubEngines() {
        for (int i = 0; i < RESIDUES.length(); i++) {
            masses.put(RESIDUES.charAt(i), RESIDUE_MASSES[i]);
        }
    }

    public static void main(String[] args) {
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        try {
            switch (args[0]) {
                case "preview": new StubEngines().preview(rest); break;
                case "brataza": new StubEngines().brataza(rest); break;
                case "combyne": combyne(rest); break;
                default: convert(rest); break;
            }
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    static String read(String file) throws IOException {
        if (!new File(file).isFile()) {
            throw new IOException("cannot open input file " + file);
        }
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    static void write(String file, String text) throws IOException {
        Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
    }

    static String option(String[] args, String name, String defaultValue) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return defaultValue;
    }

    // MGF (BEGIN IONS ... END IONS) or DTA ("MH+ charge" then peaks, spectra apart by blank lines).
    static List<Spectrum> readSpectra(String file) throws IOException {
        List<Spectrum> spectra = new ArrayList<>();
        String text = read(file).replace("\r", "");
        if (text.contains("BEGIN IONS")) {
            Spectrum s = null;
            double mz = 0;
            int charge = 1;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.equals("BEGIN IONS")) {
                    s = new Spectrum();
                    charge = 1;
                } else if (s != null && line.startsWith("TITLE=")) {
                    s.title = line.substring(6);
                } else if (s != null && line.startsWith("PEPMASS=")) {
                    mz = Double.parseDouble(line.substring(8).trim().split("\\s+")[0]);
                } else if (s != null && line.startsWith("CHARGE=")) {
                    charge = Integer.parseInt(line.substring(7).replaceAll("[^0-9]", ""));
                } else if (s != null && line.equals("END IONS")) {
                    s.mass = (mz - PROTON) * charge;
                    spectra.add(s);
                    s = null;
                } else if (s != null && line.matches("[0-9.]+\\s+[0-9.eE+-]+.*")) {
                    s.peaks.add(Double.parseDouble(line.split("\\s+")[0]));
                }
            }
        } else {
            for (String block : text.split("\n\\s*\n|\n(?=#)")) {
                String[] lines = block.trim().split("\n");
                if (lines[0].trim().isEmpty() || lines[0].startsWith("#")) {
                    continue;
                }
                Spectrum s = new Spectrum();
                s.mass = Double.parseDouble(lines[0].trim().split("\\s+")[0]) - PROTON;
                s.title = "MH+ " + lines[0].trim();
                for (int i = 1; i < lines.length; i++) {
                    s.peaks.add(Double.parseDouble(lines[i].trim().split("\\s+")[0]));
                }
                spectra.add(s);
            }
        }
        return spectra;
    }

    static Map<String, String> readFasta(String file) throws IOException {
        Map<String, String> proteins = new LinkedHashMap<>();
        String name = null;
        for (String line : read(file).replace("\r", "").split("\n")) {
            if (line.startsWith(">")) {
                name = line.substring(1).trim().split("\\s+")[0];
                proteins.put(name, "");
            } else if (name != null) {
                proteins.put(name, proteins.get(name) + line.trim().toUpperCase());
            }
        }
        return proteins;
    }

    double peptideMass(String peptide) {
        double mass = terminalMass;
        for (char c : peptide.toCharArray()) {
            mass += masses.getOrDefault(c, 0.0);
        }
        return mass;
    }

    boolean isCleavage(String sequence, int index) {
        if (index <= 0 || index >= sequence.length()) {
            return true;
        }
        return letters.indexOf(sequence.charAt(before ? index : index - 1)) >= 0;
    }

    // Best match by precursor mass over the proteins' peptides; specificOnly keeps enzymatic ones.
    Match match(Spectrum spectrum, Map<String, String> proteins, boolean specificOnly, int missedCleavages) {
        Match best = null;
        double bestDistance = 0;
        for (Map.Entry<String, String> protein : proteins.entrySet()) {
            String sequence = protein.getValue();
            for (int start = 0; start < sequence.length(); start++) {
                if (specificOnly && !isCleavage(sequence, start)) {
                    continue;
                }
                int missed = 0;
                for (int end = start + 4; end <= Math.min(sequence.length(), start + 40); end++) {
                    boolean specificC = isCleavage(sequence, end);
                    if (specificOnly && !specificC) {
                        continue;
                    }
                    String peptide = sequence.substring(start, end);
                    double da = spectrum.mass - peptideMass(peptide);
                    // Among peptides of the same mass, the enzymatic one wins.
                    double distance = Math.abs(da) - (isCleavage(sequence, start) ? 1e-7 : 0) - (specificC ? 1e-7 : 0);
                    if (best == null || distance < bestDistance) {
                        bestDistance = distance;
                        best = new Match();
                        best.protein = protein.getKey();
                        best.peptide = peptide;
                        best.da = da;
                        best.specificN = isCleavage(sequence, start);
                        best.specificC = specificC;
                    }
                    if (specificC && ++missed > missedCleavages) {
                        break;
                    }
                }
            }
        }
        if (best != null) {
            best.spectrum = spectrum;
            matchFragments(best);
        }
        return best;
    }

    // b/y ions (c/z for ETD) of the peptide against the peaks, within 0.05 Da.
    void matchFragments(Match match) {
        double prefix = 0;
        double total = peptideMass(match.peptide) - WATER;
        for (int i = 0; i + 1 < match.peptide.length(); i++) {
            prefix += masses.getOrDefault(match.peptide.charAt(i), 0.0);
            double b = prefix + PROTON + (etd ? AMMONIA : 0);
            double y = total - prefix + WATER + PROTON - (etd ? AMMONIA - PROTON : 0);
            for (double ion : new double[] {b, y}) {
                for (double peak : match.spectrum.peaks) {
                    if (Math.abs(peak - ion) <= 0.05) {
                        match.fragmentErrors.add(peak - ion);
                        match.fragmentPpm.add((peak - ion) / ion * 1e6);
                    }
                }
            }
        }
    }

    static double median(List<Double> values) {
        if (values.isEmpty()) {
            return 0;
        }
        List<Double> sorted = new ArrayList<>();
        for (double v : values) {
            sorted.add(Math.abs(v));
        }
        Collections.sort(sorted);
        return sorted.get(sorted.size() / 2);
    }

    static String percent(int count, int total) {
        return String.format("%.1f%% (%d/%d)", total == 0 ? 0.0 : 100.0 * count / total, count, total);
    }

    static String accuracy(String label, List<Double> da, List<Double> ppm) {
        return String.format("Median %s accuracy: %.4f Da (%.2f ppm)\n", label, median(da), median(ppm));
    }

    void brataza(String[] args) throws IOException {
        String results = option(args, "-A", "Results");
        Map<String, String> rules = new LinkedHashMap<>();
        for (String line : read(option(args, "-U", "rules.txt")).split("\n")) {
            String[] keyValue = line.split("=", 2);
            if (keyValue.length == 2) {
                rules.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        letters = rules.getOrDefault("cleavage_residues", "KR");
        before = "1".equals(rules.get("digest_cutter_type"));
        int missed = Integer.parseInt(rules.getOrDefault("maximum_missed_cleavages", "2"));
        List<Spectrum> spectra = readSpectra(args[args.length - 2]);
        Map<String, String> proteins = readFasta(args[args.length - 1]);

        StringBuilder out = new StringBuilder("Brataza stand-in results\n" + option(args, "-X", "") + "\n");
        out.append("Database: ").append(args[args.length - 1]).append("\n");
        out.append(String.format("---- Spectra: %9d\n", spectra.size()));
        // The header pair once; mergeResults keeps what follows it in every chunk after the first.
        out.append("---- Spectrum: title, then peptide, protein, mass error (Da), fragments matched\n");
        out.append("----------------------------------------\n");
        StringBuilder tops = new StringBuilder("Title,Peptide,Protein,Mass error (Da),Fragments matched\n");
        for (Spectrum s : spectra) {
            Match m = match(s, proteins, true, missed);
            String peptide = (m == null) ? "" : m.peptide;
            String protein = (m == null) ? "" : m.protein;
            double da = (m == null) ? 0 : m.da;
            int fragments = (m == null) ? 0 : m.fragmentErrors.size();
            out.append(s.title).append("\n");
            out.append(String.format("%s\t%s\t%.5f\t%d\n", peptide, protein, da, fragments));
            tops.append(String.format("%s,%s,%s,%.5f,%d\n", s.title.replace(",", ";"), peptide, protein, da, fragments));
        }
        write(results, out.toString());
        write(results + ".tops.csv", tops.toString());
        System.out.println("Searched " + spectra.size() + " spectra against " + proteins.size() + " proteins");
    }

    static void combyne(String[] args) throws IOException {
        double minScore = Double.parseDouble(option(args, "-l", "-1"));
        String[] rows = read("Results.tops.csv").replace("\r", "").split("\n");
        StringBuilder out = new StringBuilder(rows[0] + "\n");
        int kept = 0;
        for (int i = 1; i < rows.length; i++) {
            String[] cols = rows[i].split(",");
            if (cols.length >= 5 && Double.parseDouble(cols[4]) >= minScore) {
                out.append(rows[i]).append("\n");
                kept++;
            }
        }
        write(option(args, "-S", "output") + ".csv", out.toString());
        System.out.println("Combined " + kept + " identifications");
    }

    static void convert(String[] args) throws IOException {
        String output = option(args, "--output", null);
        String input = null;
        for (String arg : args) {
            if (!arg.equals(output) && new File(arg).exists()) {
                input = arg;
                break;
            }
        }
        if (output == null || input == null) {
            throw new IOException("an input spectra file and --output are required");
        }
        StringBuilder out = new StringBuilder();
        for (Spectrum s : readSpectra(input)) {
            out.append("BEGIN IONS\nTITLE=").append(s.title).append("\n");
            out.append(String.format("PEPMASS=%.6f\nCHARGE=1+\n", s.mass + PROTON));
            for (double peak : s.peaks) {
                out.append(String.format("%.5f 100\n", peak));
            }
            out.append("END IONS\n");
        }
        write(output, out.toString());
    }

    static String section(String tag, String text) {
        return "<" + tag + ">\n" + text + "</" + tag + ">\n";
    }

    void preview(String[] args) throws IOException {
        letters = option(args, "-D", "KR");
        before = "1".equals(option(args, "-k", "0"));
        etd = "1".equals(option(args, "-F", "0"));
        String[][] fixed = {{"-C", "C"}, {"-K", "K"}, {"-R", "R"}};
        String fixedMods = "";
        for (String[] mod : fixed) {
            String mass = option(args, mod[0], null);
            if (mass != null) {
                masses.put(mod[1].charAt(0), masses.get(mod[1].charAt(0)) + Double.parseDouble(mass));
                fixedMods += "+" + mass + " @ " + mod[1] + " | fixed\n";
            }
        }
        terminalMass += Double.parseDouble(option(args, "-N", "0")) + Double.parseDouble(option(args, "-H", "0"));
        String spectraFile = args[args.length - 2];
        String fastaFile = args[args.length - 1];
        List<Spectrum> spectra = readSpectra(spectraFile);
        Map<String, String> proteins = readFasta(fastaFile);

        String variableMods = "";
        if (String.join("", proteins.values()).contains("M")) {
            variableMods += "Oxidation / +15.994915 @ M | common2\n";
        }
        if ("1".equals(option(args, "-p", "0"))) {
            variableMods += "Phospho / +79.966331 @ S, T, Y | common1\n";
        }
        write("FixedModsFineControl.txt", fixedMods);
        write("VariableModsFineControl.txt", variableMods);

        List<Double> precursorDa = new ArrayList<>();
        List<Double> precursorPpm = new ArrayList<>();
        List<Double> fragmentDa = new ArrayList<>();
        List<Double> fragmentPpm = new ArrayList<>();
        int specific = 0, raggedN = 0, raggedC = 0, nonspecific = 0, cysteine = 0, oxidation = 0;
        Map<String, Integer> proteinCounts = new LinkedHashMap<>();
        int[] scoreHistogram = new int[5];
        List<Match> matches = new ArrayList<>();
        for (Spectrum s : spectra) {
            Match m = match(s, proteins, false, 2);
            if (m == null || Math.abs(m.da) / s.mass * 1e6 > 50) {
                continue;
            }
            matches.add(m);
            precursorDa.add(m.da);
            precursorPpm.add(m.da / s.mass * 1e6);
            fragmentDa.addAll(m.fragmentErrors);
            fragmentPpm.addAll(m.fragmentPpm);
            if (m.specificN && m.specificC) specific++;
            else if (m.specificC) raggedN++;
            else if (m.specificN) raggedC++;
            else nonspecific++;
            if (m.peptide.contains("C")) cysteine++;
            if (m.peptide.contains("M")) oxidation++;
            proteinCounts.merge(m.protein, 1, Integer::sum);
            scoreHistogram[Math.min(4, m.fragmentErrors.size() / 3)]++;
        }
        int n = matches.size();

        String computation = "Digestion " + (before ? "before " : "after ") + letters + "\n"
            + (etd ? "ETD" : "CID") + " fragmentation\n"
            + "Protein database: " + fastaFile + "\n"
            + "Read " + proteins.size() + " proteins\n"
            + "Read " + spectra.size() + " spectra from " + new File(spectraFile).getName() + "\n"
            + "Identified " + n + " spectra\n";
        String precursor = accuracy("precursor", precursorDa, precursorPpm);
        String fragment = accuracy("fragment", fragmentDa, fragmentPpm);
        String digestion = "Specific peptides: " + percent(specific, n) + "\n"
            + "Semitryptic peptides: " + percent(raggedN, n) + " ragged-N, " + percent(raggedC, n) + " ragged-C\n"
            + "Nontryptic peptides: " + percent(nonspecific, n) + "\n";
        String proteinTable = "Protein\tSpectra\n";
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(proteinCounts.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> entry : ranked) {
            proteinTable += entry.getKey() + "\t" + entry.getValue() + "\n";
        }
        String scores = "";
        for (int i = 0; i < scoreHistogram.length; i++) {
            scores += (i * 3) + (i == 4 ? "+" : "-" + (i * 3 + 2)) + " fragments matched: " + scoreHistogram[i] + " spectra\n";
        }
        String coeffs = "";
        if (!"0".equals(option(args, "-c", "0"))) {
            String m00 = String.format("%.6f", median(precursorPpm));
            coeffs = section("MSMS_data_file_coeffs", "<precursor_coeff_m00>" + m00 + "</precursor_coeff_m00>"
                + "<precursor_coeff_m11>0</precursor_coeff_m11><precursor_coeff_m22>0</precursor_coeff_m22>"
                + "<fragment_coeff_m00>0</fragment_coeff_m00><fragment_coeff_m11>0</fragment_coeff_m11>"
                + "<fragment_coeff_m22>0</fragment_coeff_m22>");
        }

        write("Executive.summary.txt", section("computation", computation) + section("precursor_measurements", precursor)
            + section("fragment_measurements", fragment) + section("digestion", digestion)
            + section("fixed_mods", fixedMods) + section("variable_mods", variableMods)
            + section("top_proteins", proteinTable) + coeffs);
        write("Detailed.summary.txt", section("computation", computation) + section("precursor_measurements", precursor)
            + section("fragment_measurements", fragment) + section("digestion", digestion)
            + section("rep_proteins", proteinTable) + section("score_distribution", scores)
            + section("cysteine", "Peptides with cysteine: " + percent(cysteine, n) + "\n")
            + section("oxidation", "Peptides with methionine: " + percent(oxidation, n) + "\n")
            + section("chemical_mods", fixedMods.isEmpty() ? "No fixed modifications\n" : fixedMods)
            + section("ptm_mods", variableMods.isEmpty() ? "No variable modifications\n" : variableMods));
        System.out.println("Preview identified " + n + " of " + spectra.size() + " spectra");
    }
}
