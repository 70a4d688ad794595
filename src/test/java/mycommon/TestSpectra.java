package mycommon;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;

/**
 * Writes small spectra and protein files for the tests: each spectrum is made from
 * a peptide, with its precursor and b/y fragment masses a few ppm off.
 */
public class TestSpectra {
    public static final String PROTEINS = ">ALBU serum albumin\nMKWVTFISLLFLFSSAYSRGVFRRDAHKSEVAHRFKDLGEENFKALVLIAFAQYLQQCPFEDHVK\n"
            + ">TRFE serotransferrin\nMRLAVGALLVCAVLGLCLAVPDKTVRWCAVSEHEATKCQSFRDHMKSVIPSDGPSVACVK\n";
    /**
     * Every letter must be in RESIDUES; indexOf gives -1 for any other letter and the mass lookup
     * throws.
     */
    public static final String[] PEPTIDES = {"WVTFISLLFLFSSAYSR", "DAHKSEVAHR", "ALVLIAFAQYLQQCPFEDHVK",
            "LAVGALLVCAVLGLCLAVPDK", "SVIPSDGPSVACVK", "CQSFR"};
    private static final String RESIDUES = "GASPVTCLINDQKEMHFRYW";
    /**
     * One mass per letter of RESIDUES at the same index; the two 113.08406 entries are L and I.
     */
    private static final double[] MASSES = {57.02146, 71.03711, 87.03203, 97.05276, 99.06841, 101.04768, 103.00919,
            113.08406, 113.08406, 114.04293, 115.02694, 128.05858, 128.09496, 129.04259, 131.04049, 137.05891, 147.06841,
            156.10111, 163.06333, 186.07931};
    private static final double PROTON = 1.007276;

    // Points both parts at the stand-in engines in stubs/bin.
    public static void useStandInEngines() {
        // Resolved against the working directory now, so both packages get the same absolute stubs
        // folder.
        String stubs = new File("stubs").getAbsolutePath();
        brataza.MyUtils.setJarPath(stubs);
        preview.resources.MyUtils.setJarPath(stubs);
    }

    // A class loader of its own over a copy of the built classes in <folder>/classes, as if installed there.
    public static URLClassLoader installedCopy(File folder) throws Exception {
        // The code source of the built classes must be a folder, or copyDirectory cannot copy it.
        File classes = new File(brataza.MyUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileUtils.copyDirectory(classes, new File(folder, "classes"));
        URL commonsIo = FileUtils.class.getProtectionDomain().getCodeSource().getLocation();
        URL commonsExec = CommandLine.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent nothing comes from the test class path: only the copy and the
        // commons-io and commons-exec jars are visible, and the copied classes keep static state
        // of their own.
        return new URLClassLoader(new URL[] {new File(folder, "classes").toURI().toURL(), commonsIo, commonsExec}, null);
    }

    public static File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static File fasta(File folder) throws IOException {
        return write(folder, "proteins.fasta", PROTEINS);
    }

    // One spectrum a peptide, charge 2, its precursor 3 ppm high and its b/y fragments 5 ppm high.
    public static File mgf(File folder, String name) throws IOException {
        return write(folder, name, spectra(true));
    }

    // The same spectra as DTA: "MH+ charge", the peaks, then a blank line.
    public static File dta(File folder, String name) throws IOException {
        return write(folder, name, spectra(false));
    }

    private static String spectra(boolean mgf) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < PEPTIDES.length; i++) {
            String peptide = PEPTIDES[i];
            // The residue sum plus 18.010565 is the neutral peptide mass, e.g. CQSFR: 621.26932 +
            // 18.010565 = 639.279885.
            double mass = 18.010565;
            for (char c : peptide.toCharArray()) {
                mass += MASSES[RESIDUES.indexOf(c)];
            }
            if (mgf) {
                // PEPMASS is m/z at charge 2: (639.279885 × 1.000003 + 2 × 1.007276) / 2 =
                // 320.648177 for CQSFR.
                text.append(String.format("BEGIN IONS\nTITLE=spectrum %d\nPEPMASS=%.6f\nCHARGE=2+\n", i, (mass * (1 + 3e-6) + 2 * PROTON) / 2));
            } else {
                // DTA takes the singly protonated mass instead: 640.289079 for CQSFR.
                text.append(String.format("%.6f 2\n", mass * (1 + 3e-6) + PROTON));
            }
            double prefix = 0;
            // Stops one residue short, so n residues give n-1 b/y pairs; CQSFR gives 4 pairs, 8
            // peaks.
            for (int j = 0; j + 1 < peptide.length(); j++) {
                prefix += MASSES[RESIDUES.indexOf(peptide.charAt(j))];
                // b is prefix plus proton and y is the rest of the neutral mass plus proton, both
                // raised 5 ppm; CQSFR's first pair is 104.01699 and 537.28066.
                text.append(String.format("%.5f 100\n%.5f 80\n", (prefix + PROTON) * (1 + 5e-6), (mass - prefix + PROTON) * (1 + 5e-6)));
            }
            text.append(mgf ? "END IONS\n" : "\n");
        }
        return text.toString();
    }
}
