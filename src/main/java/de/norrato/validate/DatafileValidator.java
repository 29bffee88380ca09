package de.norrato.validate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

/**
 * NorratoValidate Java Edition - DatafileValidator
 *
 *
 * The Validator allows you to check the datafile for corruption
 *
 */
public class DatafileValidator {

    // error 'codes' (Error-Number)
    /** No error/exception occured */
    public static final int ERROR_NO_ERROR = 1;
    /** Datafile not found in any usual location */
    public static final int ERROR_BANKNUMBERFILE_MISSING = 100;
    /** Datafile has wrong/invalid content */
    public static final int ERROR_BANKNUMBERFILE_CORRUPT = 101;
    /** Datafile is too old */
    public static final int ERROR_BANKNUMBERFILE_EXPIRED = 102;
    /** Datafile is too new (will be valid from ...) */
    public static final int ERROR_BANKNUMBERFILE_NOT_YET_VALID = 103;
    /** Datafile's header has wrong format */
    public static final int ERROR_BANKNUMBERFILE_WRONG_FORMAT = 104;
    /** An unknown error occured */
    public static final int ERROR_UNKNOWN_ERROR = -1;
    /** checksum stored in the datafile */
    private long crc32File = 0;
    /** calculated over the datafile */
    private long crc32Calculated = 0;
    /** Number of datafile (bank-file)*/
    private int actualDatanumber = -1,
            nextDatanumber = -1;
    /** valid of the actual datafile */
    private Calendar actualDate = Calendar.getInstance(),
            /** valid of the next datafile */
            nextDate = Calendar.getInstance();
    /** Errorcode of the last method call */
    private int lasterror = ERROR_NO_ERROR;
    /** Name of the (bank)datafile (without path) */
    private String bankfilename = "blz.txt",
            /** Directory of the (bank)datafile (empty: classpath or current folder) */
            bankfilepath = "";

    // Getter for the CRC32 from integrity-check

    /**
     * Returns the CRC32 in the datafile (deposited in last line)
     */
    public long getFileCrc32() {
        return crc32File;
    }

    /**
     * Returns the calculated CRC32 from the datafile
     */
    public long getCalculatedCrc32() {
        return crc32Calculated;
    }

    /**
     * Returns the actual version / number of the datafile
     */
    public int getDataUpdatenumber() {
        return actualDatanumber;
    }

    /**
     * Returns the version / number of the next datafile (only after checkDataFileIntegrity() was used)
     */
    public int getDataNextUpdatenumber() {
        return nextDatanumber;
    }

    /**
     * Returns valid (date) of this datafile (only where checkDataFileIntegrity() was used).
     */
    public Calendar getValidDate() {
        return actualDate;
    }

    /**
     * Returns the expiration (date) of this datafile (only once with checkDataFileIntegrity()).
     */
    public Calendar getExpireDate() {
        return nextDate;
    }

    /**
     *
     * Returns last error
     * @return last error (code)
     */
    public int getLastError() {
        return lasterror;
    }

    /**
     *
     * Returns the last error as text
     *
     * @return last error / text
     */
    public String getLastErrorText() {
        return errorText(lasterror);
    }

    /**
     * reads the data file and checks the integrity of it. Also stores some
     * additional information (e.g. CRC-Checksums)
     *
     */
    public boolean checkDataFileIntegrity() {
        // With no path set, the classpath resource is tried first and then the current directory;
        // with a path set, only that directory is used.
        InputStream strm;
        lasterror = ERROR_NO_ERROR;

        try {
            // set stream from file or class-file
            if (bankfilepath.length() == 0) {
                // try whether it lies in the classpath (e.g. the jar file)
                strm = getClass().getResourceAsStream("/" + bankfilename);
                if (strm == null) {
                    // maybe it's in the current folder?
                    strm = new FileInputStream(new File(bankfilename));
                }
            } else {
                strm = new FileInputStream(
                        new File(bankfilepath, bankfilename));
            }

            // The reader and the later getBytes() both use ISO-8859-1, which maps each byte to one
            // char and back, so the CRC covers the raw file bytes on any platform.
            BufferedReader myFile = new BufferedReader(
                    new InputStreamReader(strm, StandardCharsets.ISO_8859_1));

            // the lines
            String actLine;
            // tokens seperated by ';'
            StringTokenizer token;

            // Opening errors are handled by the outer catch as MISSING. FileNotFoundException is
            // an IOException, so moving the opening into this try would report it as CORRUPT.
            try {
                CRC32 sumcheck = new CRC32();

                // begin to read the file line by line
                actLine = myFile.readLine();
                if (actLine == null || !actLine.startsWith("********;")) {
                    lasterror = ERROR_BANKNUMBERFILE_WRONG_FORMAT;
                } else // evaluate the header-line
                {
                    // The header line is part of the CRC and the footer is not. Line breaks are
                    // never added, so "ab","cd" and "abc","d" give the same sum.
                    sumcheck.update(actLine.getBytes(StandardCharsets.ISO_8859_1));
                    token = new StringTokenizer(actLine, ";", false);
                    // StringTokenizer skips empty tokens, so ";;" counts as one separator here,
                    // unlike split().
                    if (token.countTokens() >= 5) {
                        // <constant>;<updateno.>;<update-from>;<nextupdateno.>;<next-update-from>;
                        token.nextToken();          // skip the "********" marker

                        // the number and valid-date of the actual version of the datafile
                        actualDatanumber = Integer.parseInt(token.nextToken());
                        // Dates are read by position: day at 0-1, month at 3-4, year at 6-9, with
                        // any separator. A malformed date or number is a wrong format (see below).
                        String aktData = token.nextToken();
                        // Calendar months are 0-based, hence the -1. set(y, m, d) keeps the time
                        // of day from getInstance(), so the day boundary compares against that
                        // time.
                        actualDate.set(
                                Integer.parseInt(aktData.substring(6, 10)),
                                Integer.parseInt(aktData.substring(3, 5)) - 1,
                                Integer.parseInt(aktData.substring(0, 2)));

                        // the number and expire-date of the next version of the datafile
                        nextDatanumber = Integer.parseInt(token.nextToken());
                        String nextData = token.nextToken();
                        nextDate.set(
                                Integer.parseInt(nextData.substring(6, 10)),
                                Integer.parseInt(nextData.substring(3, 5)) - 1,
                                Integer.parseInt(nextData.substring(0, 2)));

                        // compare with the current date
                        Date datum = new Date();
                        // has this datafile expired?
                        if (datum.compareTo(nextDate.getTime()) > 0) {
                            // If both date checks fail, NOT_YET_VALID wins because it is assigned
                            // later.
                            lasterror = ERROR_BANKNUMBERFILE_EXPIRED;
                        }

                        // is this datafile already valid?
                        if (datum.compareTo(actualDate.getTime()) < 0) {
                            lasterror = ERROR_BANKNUMBERFILE_NOT_YET_VALID;
                        }

                        // now read through the actual bank-data (calculating the sumcheck)
                        while ((actLine = myFile.readLine()) != null) {
                            // if the footer-line "********;<crc32>" is found
                            if (actLine.startsWith("********;")) {
                                // get the value of the stored sumcheck
                                token = new StringTokenizer(actLine, ";", false);
                                // Skip the "********" marker; the stored CRC is a decimal long in
                                // the second field.
                                token.nextToken();
                                crc32File = Long.parseLong(token.nextToken());
                                // and the calculated sumcheck
                                crc32Calculated = sumcheck.getValue();

                                // Lines after the footer are neither read nor included in the CRC.
                                break;
                            } // else add to sumcheck (don't add the line-delimiter!)
                            else {
                                sumcheck.update(actLine.getBytes(StandardCharsets.ISO_8859_1));
                            }
                        }
                        // compare stored and calculated checksum; without a footer the file is cut
                        if ((actLine == null) || (crc32File != crc32Calculated)) {
                            lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
                        }
                    } // /token.countTokens() >= 5
                    else {
                        lasterror = ERROR_BANKNUMBERFILE_WRONG_FORMAT;
                    }
                } // /header starts with ***

            } // file-reader

            // an error occurred on reading / closing the file
            catch (IOException e) {
                // A read error after opening counts as a corrupt file.
                lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
            }
            // a number or date that can't be read
            catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                lasterror = ERROR_BANKNUMBERFILE_WRONG_FORMAT;
            }
            // a footer without its checksum
            catch (NoSuchElementException e) {
                lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
            }
            // the file is closed on every way out
            finally {
                try {
                    myFile.close();
                } catch (IOException e) {
                    lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
                }
            }
        }

        // Bankfile nicht gefunden (or no permission to read)
        catch (FileNotFoundException e) {
            lasterror = ERROR_BANKNUMBERFILE_MISSING;
        }

        // return, whether the file is ok
        return lasterror == ERROR_NO_ERROR;
    }

    /**
     * Sets the directory of the bankfile. Returns false if the bankfile
     * isn't readable there; an empty path keeps the current location.
     */
    public boolean setBanknumberfileLocation(String _newPath) {
        boolean retval = true;

        // simple check for the new path
        if (_newPath.length() != 0) {
            retval = false;
            File checkFile = new File(_newPath, bankfilename);
            // is the path-location ok?
            try {
                // file exists and is readable?
                if (checkFile.exists() & checkFile.canRead()) {
                    retval = true;
                } else {
                    lasterror = ERROR_BANKNUMBERFILE_MISSING;
                }
            } // not allowed to read or access file
            catch (SecurityException e) {
                lasterror = ERROR_BANKNUMBERFILE_MISSING;
            }
            // yes?
            if (retval) {
                // The path changes only when the file was found readable there.
                bankfilepath = _newPath;
            }
        }
        return retval;
    }

    // returns the text to the passed error-code
    private String errorText(int errno) {
        String result = "";
        switch (errno) {
            case ERROR_BANKNUMBERFILE_CORRUPT:
                result = "Bankleitzahlendatei ist fehlerhaft";
                break;
            case ERROR_BANKNUMBERFILE_EXPIRED:
                result = "Bankleitzahlendatei ist nicht mehr gueltig";
                break;
            case ERROR_BANKNUMBERFILE_WRONG_FORMAT:
                result = "Bankleitzahlendatei hat ein falsches Format";
                break;
            case ERROR_BANKNUMBERFILE_MISSING:
                result = "Bankleitzahlendatei nicht gefunden";
                break;
            case ERROR_NO_ERROR:
                result = "Kein Fehler";
                break;
            case ERROR_BANKNUMBERFILE_NOT_YET_VALID:
                result = "Bankleitzahlendatei ist noch nicht gueltig";
                break;
            default:
                // ERROR_UNKNOWN_ERROR and any unlisted code end up here.
                result = "Unbekannter Fehler";
        }
        return result;
    }
}
