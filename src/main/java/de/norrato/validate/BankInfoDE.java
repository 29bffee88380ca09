package de.norrato.validate;

import java.util.Arrays;

/**
 * Class for reading and storing the data of a bank-line.
 *
 */
public class BankInfoDE {

    /** banknumber */
    private String banknumber = "";
    /** name (short after specification) */
    private String name = "";
    /** city (short after specification) */
    private String city = "";
    /** complete name (as specified)*/
    private String completeName = "";
    /** enhanced data (BIC, zip code, deletion marker) available */
    private boolean enhancedData = false;
    private String bic = "";
    private String zipCode = "";
    /**
     * Stays null until enhanced data is parsed. isMarkedForDeletion() unboxes it only after the
     * enhancedData check, and enhancedData is true only after this field has been set.
     */
    private Boolean markedForDeletion = null;
    private String replacementBanknumber = "";
    /** method-number used for checking of accountnumbers of this bank */
    private int methodNr = -1;
    /** is the current bankdata valid */
    private boolean validData = false;

    public boolean hasEnhancedData() {
        return enhancedData;
    }

    public int getMethodNumber() {
        return methodNr;
    }

    public String getBanknumber() {
        return banknumber;
    }

    public String getName() {
        return name;
    }

    public String getCompleteName() {
        return completeName;
    }

    public String getCity() {
        return city;
    }

    /** 
     * @return zip code of bank (reads from enhanced bankdata)
     */
    public String getZipCode() {
        // The enhanced-data getters throw rather than return defaults; callers check
        // hasEnhancedData() first.
        if (!enhancedData) {
            throw new RuntimeException("Zip code not included in bank data");
        }
        return zipCode;
    }

    /**
     * @return BIC code (reads from enhanced bankdata)
     */
    public String getBic() {
        if (!enhancedData) {
            throw new RuntimeException("BIC not included in bank data");
        }
        return bic;
    }

    /**
     *
     * @return true, if this banknumber will be marked deleted after this
     * release, false otherwise
     */
    public boolean isMarkedForDeletion() {
        if (!enhancedData) {
            throw new RuntimeException("Deletion marker not included in bank data");
        }
        return markedForDeletion;
    }

    /**
     *
     * @return an empty string if there is no banknumber to be used instead of the current
     * one (which will be marked deleted after this release), otherwise this
     * banknumber is the banknumber to be used for the same account number (after
     * this release as the current banknumber will be marked as deleted).
     */
    public String getReplacementBanknumber() {
        if (!enhancedData) {
            throw new RuntimeException("Replacement banknumber not included in bank data");
        }
        return replacementBanknumber;
    }

    /** 
     * Creates the bank info based on a text line with format
     * <code>
     *      banknumber + ";" +
     *      name + ";" +
     *      city + ";" +
     *      complete name + ";" +
     *      method number
     *  [optional]
     *      + ";" + BIC + ";" +
     *      zip code + ";" +
     *      marked for deletion (0|1) + ";" +
     *      replacement banknumber (if marked for deletion)
     * </code>
     * @param line
     */
    public BankInfoDE(String line) {
        // split(";") drops trailing empty fields. "1;a;b;c;0;;" yields 5 parts and no enhanced
        // data, and a deletion-marked line with an empty replacement yields 8.
        String[] parts = line.split(";");
        // The String[] constructor has no such check, so callers of it must pass at least five
        // fields.
        if (parts.length < 5) {
            throw new RuntimeException("Invalid bankdata: " + line);
        }
        init(parts);
    }

    /**
     * Creates the bank info based on the already split fields of a line
     * (same order as for {@link #BankInfoDE(String)}).
     * @param parts
     */
    public BankInfoDE(String[] parts) {
        init(parts);
    }

    /**
     * Fields keep their defaults ("" and -1) until this runs.
     */
    private void init(String[] parts) {
        banknumber = parts[0];
        name = parts[1];
        city = parts[2];
        completeName = parts[3];

        try {
            // The method number must be a decimal integer. A failure is rethrown unchecked with
            // the whole field list for diagnosis.
            methodNr = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Illegal Methodnr.: " + parts[4] + " (" + Arrays.toString(parts) + ")", e);
        }

        // enhanced data (BIC, zip code, deletion marker) is optional
        if (parts.length >= 7) {
            // BIC and zip code (7 fields) are enough for enhanced data; the deletion marker and
            // replacement are optional.
            enhancedData = true;
            bic = parts[5];
            zipCode = parts[6];
            // Only exactly "1" marks deletion; a missing or other eighth field means not marked.
            markedForDeletion = parts.length > 7 && "1".equals(parts[7]);
            // A replacement is taken only when the bank is marked and the line has exactly 9
            // fields.
            replacementBanknumber = markedForDeletion && parts.length == 9 ? parts[8] : "";
        } else {
            enhancedData = false;
        }
    }
}
