/*
 * Runs DatafileValidator on bank files written for each test. check writes a header with update
 * numbers and a validity range counted from today, one bank line, and a footer holding a CRC32
 * that can be shifted on purpose, then points a new validator at the folder. The tests cover a
 * good file, files outside their range, a wrong checksum, malformed headers, a missing footer and
 * a file deleted after it was located.
 */
package de.norrato.validate;

import static de.norrato.validate.DatafileValidator.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data file check, on files written into a temporary folder with dates computed from today.
 */
class DatafileValidatorTest {

    /**
     * JUnit gives each test a new temporary folder, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Writes a blz.txt in ISO-8859-1 valid from today + since to today + next days, with a footer
     * that holds the CRC32 of the bytes of the lines above it plus crcOffset.
     */
    private DatafileValidator check(int since, int next, long crcOffset) throws Exception {
        // Header dates use day, month and four-digit year; other forms count as a wrong format.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        List<String> lines = new ArrayList<String>(Arrays.asList(
                "********;1;" + LocalDate.now().plusDays(since).format(format) + ";2;"
                        + LocalDate.now().plusDays(next).format(format) + ";",
                "37020090;Beispielbank K\u00f6ln;K\u00f6ln;Beispielbank AG K\u00f6ln;04;BSPLDEKKXXX;50667;0;"));
        // The checksum covers each line's bytes without line separators, in the same ISO-8859-1
        // encoding used for writing, so each umlaut counts as one byte.
        CRC32 crc = new CRC32();
        for (String line : lines) {
            crc.update(line.getBytes(StandardCharsets.ISO_8859_1));
        }
        // An offset of 0 gives a matching footer; an offset such as 1 makes the file count as
        // corrupt.
        lines.add("********;" + (crc.getValue() + crcOffset));
        Files.write(dir.resolve("blz.txt"), lines, StandardCharsets.ISO_8859_1);
        return located();
    }

    private DatafileValidator located() {
        DatafileValidator validator = new DatafileValidator();
        // Locating must succeed here, so a test that expects a missing file has to remove it after
        // this call.
        assertTrue(validator.setBanknumberfileLocation(dir.toString()));
        return validator;
    }

    private static void fails(DatafileValidator validator, int error, String text) {
        assertFalse(validator.checkDataFileIntegrity());
        assertEquals(error, validator.getLastError());
        assertEquals(text, validator.getLastErrorText());
    }

    @Test
    void validFile() throws Exception {
        // Valid from ten days ago until eighty days ahead, with a matching checksum.
        DatafileValidator validator = check(-10, 80, 0);
        // an earlier error on the same instance does not stay
        assertFalse(validator.setBanknumberfileLocation(dir.resolve("none").toString()));
        // The failed relocation leaves the earlier folder in use, so the check still reads the
        // good file.
        assertTrue(validator.checkDataFileIntegrity());
        assertEquals(ERROR_NO_ERROR, validator.getLastError());
        assertEquals(validator.getFileCrc32(), validator.getCalculatedCrc32());
        // The next update number comes from the second numeric field of the header.
        assertEquals(2, validator.getDataNextUpdatenumber());
    }

    @Test
    void outdatedFiles() throws Exception {
        // A range entirely in the past counts as expired, and one entirely in the future as not
        // yet valid.
        fails(check(-100, -10, 0), ERROR_BANKNUMBERFILE_EXPIRED, "Bankleitzahlendatei ist nicht mehr gueltig");
        fails(check(10, 100, 0), ERROR_BANKNUMBERFILE_NOT_YET_VALID, "Bankleitzahlendatei ist noch nicht gueltig");
    }

    @Test
    void brokenFiles() throws Exception {
        fails(check(-10, 80, 1), ERROR_BANKNUMBERFILE_CORRUPT, "Bankleitzahlendatei ist fehlerhaft");

        // A file without the header line has a wrong format, and so does a header that lacks its
        // second number and date.
        Files.write(dir.resolve("blz.txt"), Arrays.asList("20050050;Musterbank;Hamburg;Musterbank AG;00"));
        fails(located(), ERROR_BANKNUMBERFILE_WRONG_FORMAT, "Bankleitzahlendatei hat ein falsches Format");
        Files.write(dir.resolve("blz.txt"), Arrays.asList("********;1;01.01.2026;"));
        fails(located(), ERROR_BANKNUMBERFILE_WRONG_FORMAT, "Bankleitzahlendatei hat ein falsches Format");
        // A non-numeric update number and a short date form each make the header unreadable.
        for (String header : new String[] { "********;x;01.01.2026;2;01.01.2027;", "********;1;1.1.26;2;01.01.2027;" }) {
            Files.write(dir.resolve("blz.txt"), Arrays.asList(header, "********;0"));
            fails(located(), ERROR_BANKNUMBERFILE_WRONG_FORMAT, "Bankleitzahlendatei hat ein falsches Format");
        }
        // a file cut before its footer
        Files.write(dir.resolve("blz.txt"), Arrays.asList("********;1;01.01.2026;2;01.01.2027;"));
        // Without a footer there is no stored checksum to compare, which is reported as corruption
        // rather than as a format error.
        fails(located(), ERROR_BANKNUMBERFILE_CORRUPT, "Bankleitzahlendatei ist fehlerhaft");

        // The file is deleted after locating, so the check itself finds it missing, and locating
        // the empty folder afterwards fails.
        DatafileValidator missing = located();
        Files.delete(dir.resolve("blz.txt"));
        fails(missing, ERROR_BANKNUMBERFILE_MISSING, "Bankleitzahlendatei nicht gefunden");
        assertFalse(new DatafileValidator().setBanknumberfileLocation(dir.toString()));
    }
}
