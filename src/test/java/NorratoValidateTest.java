/*
 * Drives the command-line entry point with argument arrays and checks the printed text for single
 * account checks, method-number checks, batch files, bank searches, data file details and help.
 * Each test goes through run, which swaps System.out for an in-memory stream around one call to
 * main and puts it back afterwards, so the captured text is only available once main returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs, run through NorratoValidate.main on the shipped blz.txt.
 */
class NorratoValidateTest {

    /** Runs the program and returns what it printed. */
    static String run(String... args) {
        // The current stream is kept so the finally block can restore it even when main throws;
        // otherwise every later test would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush true pushes each println into the buffer straight away, so nothing is lost
        // when the stream is swapped back.
        System.setOut(new PrintStream(buffer, true));
        try {
            NorratoValidate.main(args);
        } finally {
            System.setOut(out);
        }
        // Decodes the captured bytes with the platform default charset.
        return buffer.toString();
    }

    @Test
    void checksOneAccount() {
        // With a bank number and an account number the pair is checked against the bank file; a
        // valid result prints the bank number grouped 3-3-2, the IBAN in groups of four and the
        // bank details.
        String valid = run("-b", "20050050", "1212125");
        assertTrue(valid.contains("The accountnumber is valid."), valid);
        assertTrue(valid.contains("  banknumber:    200 500 50"), valid);
        assertTrue(valid.contains("  iban:          DE85 2005 0050 0001 2121 25"), valid);
        assertTrue(valid.contains("  bic:           MUSTDEHHXXX"), valid);
        assertTrue(valid.contains("  bank: Musterbank Hamburg, 20095 Hamburg"), valid);
        assertFalse(valid.contains("SAVINGS-ACCOUNT!"), valid);

        // An invalid account prints the error text and no IBAN line.
        String invalid = run("-b", "20050050", "1212121");
        assertTrue(invalid.contains("The accountnumber is NOT valid."), invalid);
        assertFalse(invalid.contains("iban:"), invalid);
        assertTrue(invalid.contains("  Kontonummer ist falsch"), invalid);
    }

    @Test
    void singleCheckOptionsAndMarkers() {
        // With -r the bank number and the IBAN print without spaces.
        String restrictive = run("-b", "-r", "20050050", "1212125");
        assertTrue(restrictive.contains("  banknumber:    20050050\n"), restrictive);
        assertTrue(restrictive.contains("  iban:          DE85200500500001212125"), restrictive);
        // With -a a bank flagged for deletion in the file also prints its replacement bank number.
        assertTrue(run("-b", "-a", "20050099", "1000009")
                .contains("BANK IS MARKED FOR DELETION! Replacement banknumber: 20050050"));
        assertTrue(run("-b", "20110022", "1000004").contains("SAVINGS-ACCOUNT!"));
        // A bank number alone cannot be checked and yields the usage hint.
        assertTrue(run("-b", "20050050").contains("Please specify a bankaccount- and banknumber for validation"));
    }

    @Test
    void checksByMethodNumber() {
        // The account is checked with method 6 directly, without a bank.
        assertTrue(run("-b", "6", "1000004").contains("The accountnumber is valid."));
        String invalid = run("-b", "6", "1000005");
        assertTrue(invalid.contains("The accountnumber is NOT valid."), invalid);
        assertTrue(invalid.contains("  Kontonummer ist falsch"), invalid);
    }

    @Test
    void batchCheck(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.txt");
        Path out = dir.resolve("out.txt");
        // The empty line is skipped, and a tab and a space both work as separators; the last line
        // names a bank whose check method is not included.
        Files.write(in, Arrays.asList("20050050\t1212125", "", "20050050 1212121", "70020040 1"));
        run("-b", "-b", "-c", in.toString(), out.toString());
        // Each output line holds the verdict padded to five characters, the input line unchanged
        // and a number, which is 0 for both the valid and the wrong-check-digit account.
        assertEquals(Arrays.asList("true  20050050\t1212125 0", "false 20050050 1212121 0", "false 70020040 1 24"),
                Files.readAllLines(out));

        File missing = dir.resolve("missing.txt").toFile();
        // A missing input file is reported, and no output file is created.
        assertTrue(run("-b", "-b", missing.getPath(), dir.resolve("o.txt").toString())
                .contains("Eingabedatei " + missing.getPath() + " wurde nicht gefunden"));
        assertFalse(Files.exists(dir.resolve("o.txt")));
        // An input file without an output file gives the usage hint.
        assertTrue(run("-b", "-b", in.toString()).contains("To start a batch-validation please specify an input- and outputfile"));
    }

    @Test
    void searchesBanks() {
        // The search ignores case; each hit prints number, name, city and BIC in parentheses, and
        // a count line ends the output.
        String found = run("-b", "-f", "HAMBURG");
        assertTrue(found.contains("20110022 Postsparkasse Hamburg Hamburg (PSPKDEHHXXX)\n"), found);
        assertTrue(found.endsWith("\n5 Banken gefunden\n"), found);
        assertTrue(run("-b", "-f", "pspk").contains("2 Banken gefunden"));
        assertTrue(run("-b", "-f", "803").contains("2 Banken gefunden"));
        assertTrue(run("-b", "-f", "Bremen").contains("Es wurden keine passende Banken gefunden!"));
    }

    @Test
    void showsDataFileInformation() {
        // -d prints the number and validity of the file in use and of its successor, then the
        // stored and the recomputed checksum.
        String info = run("-d");
        assertTrue(info.contains("The used banknumberfile is "), info);
        assertTrue(info.contains("    no.            2612\n    valid since    December 7, 2026"), info);
        assertTrue(info.contains("    no.            2703\n    will appear at March 8, 2027"), info);
        assertTrue(info.contains("    deposited in file    679425428\n    calculated from file 679425428"), info);
    }

    @Test
    void showsHelp() {
        // No arguments and an unknown option both print the help.
        for (String[] args : new String[][] { {}, { "-x" } }) {
            String help = run(args);
            assertTrue(help.contains("use NorratoValidate with one option:"), help);
            assertTrue(help.contains("NorratoValidate Java Edition 4.8"), help);
        }
        // These options print a notice that they are not available, followed by the help.
        for (String option : new String[] { "-n", "-e", "-i", "-c" }) {
            String help = run(option);
            assertTrue(help.contains("not included in evaluation version"), help);
            assertTrue(help.contains("Bankaccountnumber validation"), help);
        }
    }
}
