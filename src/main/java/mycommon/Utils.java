/*
 * Static helpers that keep no state: joining paths, reading files and resources as UTF-8 text,
 * finding tagged sections, masking licence values in command lines, writing text to files, and
 * small string, copy and dialog helpers.
 */
package mycommon;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

/**
 * Small helpers shared by Brataza and Preview: paths, text sections, command lines.
 */
public class Utils {
    private static final String LICENSE_KEY_OPTION = "--byosphere-license-key=";
    private static final String HIDDEN = "********";

    // Joins two path parts with exactly one separator between them.
    public static String join(String first, String second) {
        // A null or empty side returns the other side unchanged; for example, "a/" and "/b" give
        // "a", the platform separator, then "b".
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return first.replaceAll("[/\\\\]+$", "") + File.separator + second.replaceAll("^[/\\\\]+", "");
    }

    public static String join(List<String> parts) {
        // Folds from "" through the two-part join, so an empty list gives "" and empty parts are
        // skipped.
        String result = "";
        for (String part : parts) {
            result = join(result, part);
        }
        return result;
    }

    // The per-user folder that holds the brataza/ and preview/ folders.
    public static String getProteinMetricsFolderName() {
        return join(System.getProperty("user.home"), "ProteinMetrics");
    }

    public static String fileToString(String fileName) throws IOException {
        // Reads the whole file at once and decodes it as UTF-8.
        return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    }

    public static String istreamToString(InputStream istream) throws IOException {
        if (istream == null) {
            // what getResourceAsStream gives for a missing resource
            throw new FileNotFoundException("No such resource");
        }
        // Reads in 4096-byte blocks until read returns -1 and decodes only once at the end, so
        // multibyte characters split across blocks decode correctly. The caller closes the stream.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = istream.read(chunk)) >= 0) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toString("UTF-8");
    }

    // The text between the two markers, or "" when one of them is missing.
    public static String findStringBetween(String text, String begin, String end) {
        // Uses the first begin marker and the first end marker after it; for example, "a<x>1</x>"
        // with "<x>" and "</x>" gives "1".
        int start = text.indexOf(begin);
        if (start < 0) {
            return "";
        }
        start += begin.length();
        int stop = text.indexOf(end, start);
        if (stop < 0) {
            return "";
        }
        return text.substring(start, stop);
    }

    // The text between <tag> and </tag>, or "" when absent.
    public static String findSection(String text, String tag) {
        return findStringBetween(text, "<" + tag + ">", "</" + tag + ">");
    }

    // True when the recalibration coefficients were computed for this spectra file.
    public static boolean recalFilenameMatches(String recalCoeffs, String msfiles) {
        // Null or blank coefficients never match. The comparison trims both sides, and a missing
        // MSMS_data_file section gives "", which matches only a blank msfiles.
        if (recalCoeffs == null || recalCoeffs.trim().isEmpty()) {
            return false;
        }
        return findSection(recalCoeffs, "MSMS_data_file").trim().equals(msfiles.trim());
    }

    // Hides a licence key or an activation code (first|last|org|hash).
    public static String obfuscateCommandLineArgument(String argument) {
        // A licence key keeps its option name and has only its value replaced.
        if (argument.startsWith(LICENSE_KEY_OPTION)) {
            return LICENSE_KEY_OPTION + HIDDEN;
        }
        // Any value made of four |-separated fields, where only the third may be empty (such as
        // "a|b||c"), is replaced as a whole.
        if (argument.matches("[^|]+\\|[^|]+\\|[^|]*\\|[^|]+")) {
            return HIDDEN;
        }
        return argument;
    }

    public static String toObfuscatedString(CommandLine cmdLine) {
        // The executable comes first, then each masked argument separated by a single space, with
        // no quoting.
        String result = cmdLine.getExecutable();
        for (String argument : cmdLine.getArguments()) {
            result += " " + obfuscateCommandLineArgument(argument);
        }
        return result;
    }

    // A file that can't be written ends the caller's work with the error.
    public static void writeToFiles(List<String> files, String text, boolean append) throws IOException {
        // A null list writes nothing. Each file is overwritten or appended in turn with the
        // platform charset, and a failure stops before any later file.
        if (files == null) {
            return;
        }
        for (String file : files) {
            try (FileWriter writer = new FileWriter(file, append)) {
                writer.write(text);
            }
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean has(String line, String key) {
        return line.contains(key);
    }

    public static String post_key(String line, char separator) {
        // Returns the trimmed text after the first separator, or "" when there is none; for
        // example, "mass = 12 " with '=' gives "12".
        int index = line.indexOf(separator);
        if (index < 0) {
            return "";
        }
        return line.substring(index + 1).trim();
    }

    public static String linuxNewline(String text) {
        // "\r\n" is replaced first, so it becomes one newline rather than two.
        return text.replace("\r\n", "\n").replace("\r", "\n");
    }

    public static StringWriter createStringWriter() {
        return new StringWriter();
    }

    public static String ShortenString(String text, int maxLength) {
        // Cuts to maxLength characters with no ellipsis; shorter text is returned as is.
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    public static String ShortenString(String text) {
        return ShortenString(text, 80);
    }

    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    public static boolean copyFile(String from, String to, boolean overwrite) {
        // When the target exists and overwrite is false, nothing is copied and false is returned;
        // otherwise the target is replaced. A copy error is printed and returns false.
        if (!overwrite && new File(to).exists()) {
            return false;
        }
        try {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("Could not copy " + from + " to " + to + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    // The lines an engine reported as errors (those starting with "Error"), stderr first.
    public static String extractErrorMessageFromInputs(String stdout, String stderr) {
        String result = "";
        // Matching ignores case and leading blanks; for example, stderr "  error: x" and stdout
        // "Error y" give "error: x\nError y".
        for (String line : linuxNewline(stderr + "\n" + stdout).split("\n")) {
            if (line.trim().toLowerCase().startsWith("error")) {
                result += (result.isEmpty() ? "" : "\n") + line.trim();
            }
        }
        return result;
    }

    public static void showErrorDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    // A file name made fit for an href, under the folder when one is given.
    public static String htmlFriendlyLink(String fileName, String folder) {
        String link;
        try {
            // URLEncoder writes spaces as "+", so they are turned into "%20" afterwards.
            link = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            link = fileName;
        }
        if (folder == null) {
            return link;
        }
        // Backslashes in the folder become slashes and trailing slashes are dropped; for example,
        // "my file.html" under "C:\out\" gives "C:/out/my%20file.html".
        return folder.replace('\\', '/').replaceAll("/+$", "") + "/" + link;
    }

    public static Date getDateNow() {
        return new Date();
    }
}
