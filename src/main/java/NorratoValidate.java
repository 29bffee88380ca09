import de.norrato.validate.AccountValidator;
import de.norrato.validate.DatafileValidator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Locale;

class NorratoValidate {

    public static void main(String[] arg) {
        // An instance is created because every helper is an instance method; the class holds no
        // fields, so nothing carries over between calls.
        NorratoValidate pf = new NorratoValidate();
        pf.doRequestedAction(arg);
    }

    private void doRequestedAction(String[] arg) {
        // Only the first argument selects the action. With no arguments, or a first argument not
        // starting with '-', getOption returns ' ', which falls to the default help.
        switch (getOption(arg, 1)) {
            // Check/Calculate IBAN
            case 'n':
                showHelp(4, "IBAN check is not included in evaluation version");
                break;
            // Bankaccountnumber
            case 'b':
                bankaccount(arg);
                break;
            // Check/Calculate EAN13
            case 'e':
                showHelp(4, "EAN check / calculation is not included in evaluation version");
                break;
            // Check/Calculate ISBN
            case 'i':
                showHelp(4, "ISBN check / calculation is not included in evaluation version");
                break;
            // Information about the bankdata datafile
            case 'd':
                listDataFileInformation();
                break;
            // Creditcard
            case 'c':
                showHelp(4, "Creditcard check is not included in evaluation version");
                break;
            // no valid parameter -> show disclaimer & help
            default:
                showHelp(0);
                break;
        }
    }

    // reads an option from the start of the requested arguments
    private char getOption(String[] arg, int no) {
        char option = ' ';
        // The checks short-circuit left to right, so arg[no-1] is indexed only when it exists. A
        // lone "-" is rejected by the length test. Example: "-B" as the first argument with no=1
        // yields 'b', because the letter is lowercased.
        if ((arg.length >= no) && (arg[no - 1].length() >= 2) && (arg[no - 1].charAt(0) == '-')) {
            option = Character.toLowerCase(arg[no - 1].charAt(1));
        }
        return option;
    }

    // validates bankaccountnumbers
    private void bankaccount(String[] arg) {
        // strictness: 0 = low, 1 = normal, 2 = strict, 3 = restrictive
        int strict = AccountValidator.VALIDATE_STRICTNESS_NORMAL;
        // doSearch and doFile are set only by the -f and -b sub-options. The leading -b that
        // selected this method sits at arg[0] and is never read as a sub-option.
        boolean doSearch = false, doFile = false;
        // caching: 1 = all bankdata, 2 = methodnumbers only, 3 = default
        int pruefmethodenBuffering = AccountValidator.BANKDATA_CACHE_OFF;
        // offset ends as the index of the first argument that is not an option. It starts at 1
        // because arg[0] is the command option.
        int offset = 1;
        char myOption;

        // reads additional options
        for (myOption = getOption(arg, offset + 1); myOption != ' '; myOption = getOption(arg, ++offset + 1)) {
            // Each pass reads arg[offset], since getOption takes a 1-based position. Example: "-b
            // -s 20050050 1212121" reads "-s" (strict), then stops at "20050050" with offset 2.
            // Unknown letters match no case and are skipped. Later options override earlier ones,
            // so "-s -l" ends with low strictness.
            switch (myOption) {
                // strictness "restrictive"
                case 'r':
                    strict = AccountValidator.VALIDATE_STRICTNESS_RESTRICTIVE;
                    break;
                // strictness "strict"
                case 's':
                    strict = AccountValidator.VALIDATE_STRICTNESS_STRICT;
                    break;
                // strictness "normal"
                case 'n':
                    strict = AccountValidator.VALIDATE_STRICTNESS_NORMAL;
                    break;
                // strictness "lax"
                case 'l':
                    strict = AccountValidator.VALIDATE_STRICTNESS_LOW;
                    break;
                // activate BatchMode
                case 'b':
                    doFile = true;
                    break;
                // activate Buffer "only methodnumbers"
                case 'c':
                    pruefmethodenBuffering = AccountValidator.BANKDATA_CACHE_METHODS;
                    break;
                // activate Buffer "all Data"
                case 'a':
                    pruefmethodenBuffering = AccountValidator.BANKDATA_CACHE_ALL;
                    break;
                // search for banks
                case 'f':
                    doSearch = true;
                    break;
            }
        }

        // create new AccountValidator for checking numbers (and do other stuff)
        AccountValidator pCheck = new AccountValidator(pruefmethodenBuffering);
        // Strictness is applied before any search or validate call, so every mode below uses it.
        // The cache mode was fixed earlier through the constructor.
        pCheck.setStrictness(strict);

        // first: bank-search
        if (doSearch && (arg.length > offset)) {
            // The search term is the first argument after the options; anything after it is
            // ignored. Without one, the help below is shown.
            int bankFound = pCheck.bankSearch(arg[ offset++ ]);

            // bankSearch's return value is used as the hit count; zero prints the not-found
            // message and lists nothing.
            if (bankFound == 0) {
                // no Bank found
                System.out.println("\nEs wurden keine passende Banken gefunden!");
            } else {
                // show the found banks
                pCheck.firstFoundBank();
                // A do-while is used because at least one bank was found. The getters are read
                // once after firstFoundBank and again after each nextFoundBank that returns true.
                do {
                    System.out.println(pCheck.getBankNumber() + " "
                            + pCheck.getBankName() + " "
                            + pCheck.getBankCity()
                            + (pCheck.hasEnhancedBankData() ? " (" + pCheck.getBIC() + ")" : ""));
                } while (pCheck.nextFoundBank());

                // The total is taken from getNumberFoundBanks after the listing, not from
                // bankFound.
                System.out.println(pCheck.getNumberFoundBanks() + " Banken gefunden");
            }

            return;
        // /end bank-search
        }
        // next (validate) 
        if (arg.length < offset + 2) {
            // too few parameters >>> show help
            if (!doFile) {
                // The test above requires two plain arguments from offset on. Example: with offset
                // 2, at least 4 arguments are needed. The help text differs depending on whether
                // batch mode was requested.
                showHelp(4, "Please specify a bankaccount- and banknumber for validation");
            } else {
                showHelp(4, "To start a batch-validation please specify an input- and outputfile\n");
            }
            return;
        }
        // do file-validation
        if (doFile) {
            // The two plain arguments are the input and output file names. The same configured
            // pCheck is passed on, so batch lines use the chosen strictness and caching.
            fileCheck(pCheck, arg[offset], arg[offset + 1]);
            return;
        }

        // the parameters banknumber & accountnumber were given in arg[offset] and arg[offset+1]
        boolean blzIsString = false, isValid = false;
        // The first plain argument is the bank identifier and the second is the account number;
        // any further arguments are ignored.
        String bankIdentificator = arg[offset],
                accountNumber = arg[offset + 1];

        // assume, it's a banknumber (not an ID) if it has at least 4 characters
        if (arg[offset].length() >= 4) {
            // Only length decides the call. Example: "20050050" (8 characters) goes to the String
            // overload, while "12" is parsed as an int ID.
            blzIsString = true;
        }

        // The encoding is set on pCheck before either validate call below.
        pCheck.setCharacterEncoding("ISO-8859-1");

        // banknumber >>> call validate with String...
        if (blzIsString) {
            isValid = pCheck.validate(bankIdentificator, accountNumber);
        } // ...or int if it's an ID
        else {
            // Integer.parseInt needs the short value to be a decimal integer such as "12".
            isValid = pCheck.validate(Integer.parseInt(arg[offset]), accountNumber);
        }

        System.out.println("\nThe accountnumber is " + (isValid ? "" : "NOT ") + "valid.");
        // These values are read back from pCheck after validation rather than echoing the
        // command-line arguments.
        System.out.println("  accountnumber: " + pCheck.getAccountNumber());
        System.out.println("  banknumber:    " + pCheck.getBankNumber());

        // if it's a valid accountnumber, an IBAN can be printed
        if (isValid) {
            // An IBAN is printed only for a valid account.
            System.out.println("  iban:          " + pCheck.getIBAN());
        }

        // print enhanced Data if available
        if (pCheck.hasEnhancedBankData()) {
            // BIC, zip code and the deletion marker are read only when hasEnhancedBankData() is
            // true. Otherwise only the name and city are printed.
            System.out.println("  bic:           " + pCheck.getBIC());
            System.out.println("  bank: " + pCheck.getBankName() + ", "
                    + pCheck.getBankZipCode() + " " + pCheck.getBankCity());

            if (pCheck.isMarkedForDeletion()) {
                System.out.println("  BANK IS MARKED FOR DELETION!"
                        + " Replacement banknumber: "
                        + pCheck.getReplacementBanknumber());
            }

        } else {
            System.out.println("  bank: " + pCheck.getBankName()
                    + ", " + pCheck.getBankCity());
        }

        if (!isValid) {
            // The error text is shown only for an invalid number and comes from the last validate
            // call.
            System.out.println("  " + pCheck.getLastErrorText());
        }

        if (pCheck.isSavingsAccount()) {
            System.out.println("SAVINGS-ACCOUNT!");
            // The savings line adds one printed line, so the height passed to disclaimer grows
            // from 7 to 8.
            disclaimer(8);
        } else {
            disclaimer(7);
        }
    }

    // shows the help for the passed topic / no extra information
    private void showHelp(int topic) {
        // An empty extra text prints nothing before the topic and adds no height.
        showHelp(topic, "");
    }

    // shows the help for the passed topic / with extra information
    private void showHelp(int topic, String extra) {
        int extraLength = 0;
        if (extra.length() > 0) {
            // The leading "\n" makes this two printed lines, which is why extraLength grows by 2
            // and is added to each topic's disclaimer height.
            System.out.println("\n" + extra);
            extraLength += 2;
        }
        switch (topic) {
            // General help
            case 0:                // 0234567890123456789012345678901234567890123456789012345678901234567890123456789
                // A println starting with "\n" prints a blank line before its text, so it counts
                // as two lines toward the height passed to disclaimer.
                System.out.println("\n  NorratoValidate is a tool to validate the following numbertypes:");
                System.out.println("    German bankaccountnumbers");
                System.out.println("    International bankaccountnumbers (IBAN)");
                System.out.println("    Creditcardnumbers");
                System.out.println("    ISBN (can also be calculated)");
                System.out.println("    EAN13 (can also be calculated)");
                System.out.println("\n  use NorratoValidate with one option:");
                System.out.println("    -b  to validate a bankaccount");
                System.out.println("    -n  to validate/calculate IBAN");
                System.out.println("    -c  to validate a creditcardnumber");
                System.out.println("    -i  to validate/calculate ISBN");
                System.out.println("    -e  to validate/calculate EAN13");
                System.out.println("    -d  to display information about used banknumberfile");
                System.out.println("  A call of NorratoValidate with one of the options above");
                System.out.println("  will show more information for the option");
                // 16 is the height given for this block; extraLength adds 2 when an extra message
                // was printed above it.
                disclaimer(16 + extraLength);
                return;

            // ISBN help
            case 1:                // 0234567890123456789012345678901234567890123456789012345678901234567890123456789
                System.out.println("\nISBN validation/calculation");
                System.out.println("\n  use -v for validation, -c for calculation or -e for transformation to EAN13");
                System.out.println("\n  e.g. validate an ISBN:");
                System.out.println("    java NorratoValidate -i -v 38234585291");
                System.out.println("  calculate the checkdigit for an ISBN:");
                System.out.println("    java NorratoValidate -i -c 3823458529");
                System.out.println("  transform an ISBN to EAN13:");
                System.out.println("    java NorratoValidate -i -e 38234585291");
                // The example commands in topics 1 to 3 are only printed text; no case in
                // doRequestedAction calls showHelp with these topic numbers.
                disclaimer(11 + extraLength);
                return;

            // EAN13 help
            case 2:                // 0234567890123456789012345678901234567890123456789012345678901234567890123456789
                System.out.println("\nEAN13 validation/calculation");
                System.out.println("\n  use -v for validation, -c for calculation or -e for extraction of ISBN");
                System.out.println("\n  e.g. validate an EAN:");
                System.out.println("    java NorratoValidate -e -v 4395431705508");
                System.out.println("  calculate the checkdigit for an EAN:");
                System.out.println("    java NorratoValidate -e -c 439543170550");
                System.out.println("  transform an EAN13 to ISBN (if it's a book-EAN:");
                System.out.println("    java NorratoValidate -e -e 9783823458524");
                disclaimer(11 + extraLength);
                return;

            // Creditcard help
            case 3:                // 0234567890123456789012345678901234567890123456789012345678901234567890123456789
                System.out.println("\nCreditcard validation");
                System.out.println("\n  use: java NorratoValidate -c creditcardinstitute creditcardnumber");
                System.out.println("\n  e.g. validate a creditcardnumber:");
                System.out.println("    java NorratoValidate -c Master 12345678912345");
                System.out.println("\n  Supported creditcardinstitutes are:");
                System.out.println("    - VISA");
                System.out.println("    - Eurocard");
                System.out.println("    - Mastercard");
                System.out.println("    - American Express (Amex)");
                System.out.println("    - Diners Club");
                System.out.println("    - Discover");
                disclaimer(15 + extraLength);
                return;

            // bankaccountnumber help
            case 4:
                System.out.println("\nBankaccountnumber validation");      // 0234567890123456789012345678901234567890123456789012345678901234567890123456789
                System.out.println("\n  use: java NorratoValidate -b [-options] banknumber accountnumber");
                System.out.println("    e.g.: java NorratoValidate -b 20050050 1212121");
                System.out.println("\n  there a few options:");
                System.out.println("    -a / -c            for caching 'all' or 'methodnumbers' of bankdata");
                System.out.println("    -b                 for batch-validation");
                System.out.println("    -l / -n / -s / -r  for low, normal, strict or restrictive strictness");
                System.out.println("    e.g.: java NorratoValidate -b -b -c input.txt output.txt");
                System.out.println("       for batch-validation of input.txt with caching of methodnumbers");
                System.out.println("       and output to output.txt");
                System.out.println("    for batch-validation the input-file must be formatted like this:");
                System.out.println("       banknumber[whitespace]accountnumber[newline]");
                // Case 4 has no return of its own and falls into default, which only returns.
                disclaimer(15 + extraLength);

            default:
                return;
        }
    }

    /**
     * Prints the disclaimer out depending on the height of the text above the
     * disclaimer (number of lines): the output is padded with empty lines
     * up to 20 lines before the disclaimer is printed.
     */
    private void disclaimer(int textHeight) {
        // prepend empty lines according to the size of the text above
        for (int a = 0; a < 20 - textHeight; a++) {
            // The loop prints 20 - textHeight blank lines. Example: a height of 13 gives 7 blank
            // lines, and a height of 20 or more gives none.
            System.out.println();
        }
        // The trailing "\n" adds one more blank line after the notice.
        System.out.println("NorratoValidate Java Edition 4.8\n  (c) 2012 by Example Software, Germany\n");
    }

    // splits the string to two parts
    private String[] splitString(String inString, String split) {
        // Both slots start as "", so callers always get two non-null strings.
        String[] result = {"", ""};
        int pos;

        if (inString.length() <= 0) {
            // An empty input returns ["", ""].
            return result;
        }
        if ((pos = inString.indexOf(split)) == -1) {
            // Without the separator, the whole string is the first part and the second stays "".
            result[0] = inString;
        } else {
            result[0] = inString.substring(0, pos);
            // The split is at the first occurrence only, and pos + 1 skips exactly one character.
            // Example: "20050050 1212121 x" gives ["20050050", "1212121 x"], and "a  b" gives
            // ["a", " b"].
            result[1] = inString.substring(pos + 1);
        }
        return result;
    }

    /**
     * Shows informations about the used datafile
     */
    private void listDataFileInformation() {
        DatafileValidator dataTest = new DatafileValidator();
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
                Locale.US);
        // checkDataFileIntegrity must run first, because it fills the numbers, dates and checksums
        // read below. If it stops before the header is parsed, the numbers stay -1 and both dates
        // stay at the time the validator was created.
        boolean fileOK = dataTest.checkDataFileIntegrity();

        System.out.println();

        System.out.println("The used banknumberfile is " + (fileOK ? "VALID" : "NOT VALID"));
        // When the file is valid this prints an empty line, keeping the block's height the same in
        // both cases.
        System.out.println((fileOK ? "" : dataTest.getLastErrorText()));

        System.out.println("  --- actual banknumberfile --------");
        System.out.println("    no.            " + dataTest.getDataUpdatenumber());
        // The date is formatted in the long US style, which spells out the month name.
        System.out.println("    valid since    " + df.format(dataTest.getValidDate().getTime()));

        System.out.println("  --- next banknumberfile ----------");
        System.out.println("    no.            " + dataTest.getDataNextUpdatenumber());
        System.out.println("    will appear at " + df.format(dataTest.getExpireDate().getTime()));

        System.out.println("  --- CRC32 validation -------------");
        System.out.println("    deposited in file    " + dataTest.getFileCrc32());
        // If the footer is never reached, the calculated CRC keeps its initial 0 and may differ
        // from a partially computed sum.
        System.out.println("    calculated from file " + dataTest.getCalculatedCrc32());

        System.out.println("  ----------------------------------");

        // The block prints 13 lines, counting the blank line and the error-text line.
        disclaimer(13);
    }

    // batch-validation
    private void fileCheck(AccountValidator pCheck, String inFileName, String outFileName) {
        // if no file is given in fileCheck()
        if (inFileName.length() == 0) {
            // An empty input name returns without any message or output file.
            return;
        }

        try {
            // Streams to read & write from/to files
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFileName)));
            // Both streams use the platform's default charset. The output file is created or
            // truncated before the first line is read.
            BufferedWriter fileOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFileName)));
            String testLine = "";
            // zeile counts every line read, including empty ones, so the progress message tracks
            // input lines rather than validations.
            int zeile = 0;

            try {
                while ((testLine = in.readLine()) != null) {
                    zeile++;

                    // at every 10000 line's / validations
                    // show your progress to the user:
                    // (and do a flush() to the file)
                    if (zeile % 10000 == 0) {
                        System.out.println("Bearbeite Zeile " + zeile);
                        // The flush at each progress step writes buffered results to disk before
                        // the final close.
                        fileOut.flush();
                    }

                    // check non-empty lines
                    if (testLine.length() > 0) {
                        // the banknumber & accountnumber from the line (a tab counts as a space)
                        String[] aktAccount = splitString(testLine.replace('\t', ' '), " ");

                        // check the number
                        boolean validBank = pCheck.validate(aktAccount[0], aktAccount[1]);

                        // write the result to the outFile
                        // line starts with "true" or "false" + " "
                        // followed by the input line and the used testing method
                        fileOut.write(String.valueOf(validBank) + (validBank ? " " : "") + " "
                                + testLine + " " + pCheck.getUsedTestingMethod());

                        // Each result ends with a platform line separator. Empty input lines
                        // produce no output line, so output and input line counts can differ.
                        fileOut.newLine();
                    }
                }
            } catch (IOException e) {
                // A read or write failure ends the loop early, but control still reaches the close
                // block below.
                System.out.println("Ein- / Ausgabedatei konnte nicht gelesen / geschrieben werden");
            }

            try {
                // close the file-streams
                in.close();
                // The input is closed first. If in.close() throws, fileOut.close() is skipped and
                // the catch reports the failure.
                fileOut.close();
            } catch (IOException e) {
                System.out.println("Ein- / Ausgabedatei konnten nicht geschlossen werden");
            }
        } catch (FileNotFoundException e) {
            // This catch handles a FileNotFoundException thrown while either stream is being
            // opened.
            System.out.println("Eingabedatei " + inFileName + " wurde nicht gefunden");
        }
    }

} // NorratoValidate..
