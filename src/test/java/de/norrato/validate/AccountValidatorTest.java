/*
 * Exercises AccountValidator as a library: account checks by bank number or by method number, the
 * separate check-digit methods, how strictness normalises input, building and checking IBANs, BIC
 * matching, bank lookup and search navigation, cache modes and the bank file location. Most tests
 * share one validator on the shipped bank file. The last error, the current bank, the strictness
 * and the search hits carry over from one call to the next, so the order of calls inside a test
 * matters. bankFile writes small files into a temporary folder for cases the shipped file cannot
 * show.
 */
package de.norrato.validate;

import static de.norrato.validate.AccountValidator.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library jobs of AccountValidator and the rules they rest on, on the shipped blz.txt unless
 * a test writes its own.
 */
class AccountValidatorTest {

    /**
     * JUnit makes a new test object for each test method, so every test starts with default
     * strictness and the shipped bank file.
     */
    private final AccountValidator validator = new AccountValidator();

    /** Writes a blz.txt of the given bank lines into the folder. */
    private static String bankFile(Path dir, String... banks) throws Exception {
        // Bank lines are semicolon-separated, with the check method in the fifth field; a line
        // with only five fields carries no BIC. The folder is returned, because the constructor
        // takes a folder, not a file.
        Files.write(dir.resolve("blz.txt"), Arrays.asList(banks));
        return dir.toString();
    }

    @Test
    void validatesWithTheBanksMethod() {
        assertTrue(validator.validate("20050050", "1212125"));
        assertEquals(ERROR_NO_ERROR, validator.getLastError());
        // After a bank-number check, the used method is the one the bank file gives for that bank,
        // here 0.
        assertEquals(0, validator.getUsedTestingMethod());

        assertFalse(validator.validate("20050050", "1212121"));
        assertEquals(ERROR_WRONG_CHECKDIGIT, validator.getLastError());
        assertEquals("Kontonummer ist falsch", validator.getLastErrorText());

        // An unknown bank number fails even though the same account is valid for the neighbouring
        // bank.
        assertFalse(validator.validate("20050051", "1212125"));
        assertEquals(ERROR_BANKNUMBER_UNKNOWN, validator.getLastError());
        // This bank's check method is not included, so the check fails with its own text.
        assertFalse(validator.validate("70020040", "1212125"));
        assertEquals("Pruefmethode nicht in Evaluation Version enthalten", validator.getLastErrorText());
    }

    @Test
    void errorTextBeforeAnyValidation() {
        // Before any validation the error text reports that no check has been done.
        assertEquals("Keine Pr\u00fcfung durchgef\u00fchrt", validator.getLastErrorText());
    }

    @Test
    void savingsAndNoDebitFlags() {
        // The flags describe the most recently validated bank: the first bank is flagged both
        // ways, the second only as possibly without debit advice, and the third not at all.
        validator.validate("20110022", "1000004");
        assertTrue(validator.isSavingsAccount());
        assertTrue(validator.possiblyNoDebitAdvice());
        validator.validate("20000000", "1");
        assertFalse(validator.isSavingsAccount());
        assertTrue(validator.possiblyNoDebitAdvice());
        validator.validate("20050050", "1212125");
        assertFalse(validator.possiblyNoDebitAdvice());
    }

    @Test
    void validatesWithAGivenMethod() {
        // With a method and an account alone no bank is involved; with a bank number as well, the
        // method given replaces the bank's own method.
        assertTrue(validator.validate(6, "1000004"));
        assertFalse(validator.validate(6, "20050050", "1000005"));
        assertEquals(ERROR_WRONG_CHECKDIGIT, validator.getLastError());
        // A bank looked up beforehand does not leak into the next check; the name afterwards is
        // that of the bank passed with the method.
        validator.getBankByBankCode("20110022");
        assertTrue(validator.validate("06", "20050050", "1000004"));
        assertEquals(6, validator.getUsedTestingMethod());
        assertEquals("Musterbank Hamburg", validator.getBankName());
        // A method string must name a known method; a letter code, 11 and a three-digit value all
        // give the unknown-method error.
        for (String method : new String[] { "A0", "11", "100" }) {
            assertFalse(validator.validate(method, "20050050", "1000004"), method);
            assertEquals(ERROR_TESTINGMETHOD_UNKNOWN, validator.getLastError(), method);
        }
    }

    @Test
    void testingMethods() {
        // method, valid account, invalid account
        Object[][] cases = {
                { 0, "9876543217", "9876543210" }, { 1, "9876543211", "9876543212" },
                { 2, "9876543216", "9876543217" }, { 3, "9876543210", "9876543217" },
                { 4, "9876543211", "9876543212" }, { 5, "9876543213", "9876543214" },
                { 6, "9876543211", "9876543212" }, { 7, "9876543210", "9876543211" },
                { 10, "9876543210", "9876543211" },
                // remainder 0: 11 becomes 0; remainder 1: 10 becomes 0 for 6, invalid for 2
                { 2, "1000000130", "1000000050" }, { 6, "1000000040", "1000000041" },
                // method 8: below 60000 unchecked, above by method 0
                { 8, "59999", "60000" }, { 8, "60004", "60005" } };
        // Within a row both accounts share one stem and differ only in the last digit, so each
        // pair tests the check digit alone and the failure must be a check-digit error.
        for (Object[] c : cases) {
            int method = (Integer) c[0];
            assertTrue(validator.validate(method, (String) c[1]), method + " " + c[1]);
            assertFalse(validator.validate(method, (String) c[2]), method + " " + c[2]);
            assertEquals(ERROR_WRONG_CHECKDIGIT, validator.getLastError());
        }
        // Method 9 accepts this account, while 11 is outside the supported methods and fails as
        // unknown rather than with a check-digit error.
        assertTrue(validator.validate(9, "1234567890"));
        assertFalse(validator.validate(11, "1234567890"));
        assertEquals(ERROR_TESTINGMETHOD_UNKNOWN, validator.getLastError());
    }

    @Test
    void bankAndAccountNumberRules() {
        // Low strictness ignores the letter and the dashes for the check but stores both inputs
        // exactly as given.
        validator.setStrictness(VALIDATE_STRICTNESS_LOW);
        assertTrue(validator.validate("200-500-50", "1212x125"));
        assertEquals("200-500-50", validator.getBankNumber());
        assertEquals("1212x125", validator.getAccountNumber());

        // Normal strictness drops letters, keeps dashes in the account and formats the bank number
        // as groups of 3-3-2.
        validator.setStrictness(VALIDATE_STRICTNESS_NORMAL);
        assertTrue(validator.validate("200x50050", "1212x-125"));
        assertEquals("200 500 50", validator.getBankNumber());
        assertEquals("1212-125", validator.getAccountNumber());

        // Strict rejects any letter, with a separate error for the bank number and for the
        // account.
        validator.setStrictness(VALIDATE_STRICTNESS_STRICT);
        assertFalse(validator.validate("200x50050", "1212125"));
        assertEquals(ERROR_BANKNUMBER_INCORRECT, validator.getLastError());
        assertFalse(validator.validate("20050050", "1212x125"));
        assertEquals(ERROR_ACCOUNTNUMBER_INCORRECT, validator.getLastError());

        // Restrictive accepts spaces and stores bare digits.
        validator.setStrictness(VALIDATE_STRICTNESS_RESTRICTIVE);
        assertTrue(validator.validate("2005 0050", "1212 125"));
        assertEquals("20050050", validator.getBankNumber());
        assertEquals("1212125", validator.getAccountNumber());

        // Each pair breaks one rule: a seven-digit bank number, an empty bank number, a bank
        // number of separators only, a twenty-digit account, a blank account and an account of
        // zeros.
        String[][] wrong = { { "2005005", "1" }, { "", "1" }, { "--", "1" }, { "20050050", "12345678901234567890" },
                { "20050050", " " }, { "20050050", "000" } };
        int[] errors = { ERROR_BANKNUMBER_WRONG_DIGITS, ERROR_BANKNUMBER_MISSING, ERROR_BANKNUMBER_MISSING,
                ERROR_ACCOUNTNUMBER_WRONG_DIGITS, ERROR_ACCOUNTNUMBER_MISSING, ERROR_ACCOUNTNUMBER_MISSING };
        // The expected errors hold under normal strictness, so the restrictive setting from above
        // is reset first.
        validator.setStrictness(VALIDATE_STRICTNESS_NORMAL);
        for (int i = 0; i < wrong.length; i++) {
            assertFalse(validator.validate(wrong[i][0], wrong[i][1]));
            assertEquals(errors[i], validator.getLastError(), wrong[i][0] + "/" + wrong[i][1]);
        }
    }

    @Test
    void buildsTheIban() {
        // The IBAN is formatted when it is read, so a later strictness change switches it from
        // groups of four to one block.
        validator.validate("20050050", "1212125");
        assertEquals("DE85 2005 0050 0001 2121 25", validator.getIBAN());
        validator.setStrictness(VALIDATE_STRICTNESS_STRICT);
        assertEquals("DE85200500500001212125", validator.getIBAN());
        // After a failed check the IBAN is empty.
        validator.validate("20050050", "1212121");
        assertEquals("", validator.getIBAN());
        // without a bank number there is no IBAN
        assertTrue(validator.validate(0, "0000000018"));
        assertEquals("", validator.getIBAN());
    }

    @Test
    void checksGermanIbans() {
        // A single argument is checked as an IBAN; spaces and lower-case country letters are
        // accepted, and the bank number is taken from it.
        assertTrue(validator.validate("DE85 2005 0050 0001 2121 25"));
        assertEquals("200 500 50", validator.getBankNumber());
        assertTrue(validator.validate("de85 2005 0050 0001 2121 25"));
        // Each entry breaks one rule: one digit short, a letter, a colon, another country, empty
        // input, a wrong IBAN check number, and a correct IBAN check number over an account that
        // fails the bank's method. Empty input counts as not German, so the country is tested
        // before the length.
        String[] ibans = { "DE85 2005 0050 0001 2121 2", "DE85 2005 0050 0001 2121 2X", "DE85 2005 0050 0001 2121 2:",
                "AT85 2005 0050 0001 2121 25", "", "DE86 2005 0050 0001 2121 25", "DE96 2005 0050 0001 2121 21" };
        int[] errors = { ERROR_IBAN_WRONG_LENGTH, ERROR_IBAN_WRONG_DIGITS, ERROR_IBAN_WRONG_DIGITS,
                ERROR_NOT_GERMAN_IBAN, ERROR_NOT_GERMAN_IBAN, ERROR_IBAN_WRONG_CHECKDIGIT, ERROR_WRONG_CHECKDIGIT };
        for (int i = 0; i < ibans.length; i++) {
            assertFalse(validator.validate(ibans[i]), ibans[i]);
            assertEquals(errors[i], validator.getLastError(), ibans[i]);
        }
    }

    @Test
    void checksBicAgainstIban(@TempDir Path dir) throws Exception {
        // The BIC is matched ignoring spaces and case; another bank's BIC gives the mismatch
        // error, and a bad IBAN is reported ahead of the BIC.
        assertTrue(validator.validate("mustdehh xxx", "DE85 2005 0050 0001 2121 25"));
        assertFalse(validator.validate("PSPKDEHHXXX", "DE85 2005 0050 0001 2121 25"));
        assertEquals(ERROR_BIC_NOT_MATCHING, validator.getLastError());
        assertFalse(validator.validate("MUSTDEHHXXX", "DE86 2005 0050 0001 2121 25"));
        assertEquals(ERROR_IBAN_WRONG_CHECKDIGIT, validator.getLastError());

        // If the bank line has no BIC field, the BIC check fails with its own error.
        AccountValidator noBic = new AccountValidator(bankFile(dir, "20050050;Musterbank;Hamburg;Musterbank AG;00"));
        assertFalse(noBic.validate("MUSTDEHHXXX", "DE85 2005 0050 0001 2121 25"));
        assertEquals(ERROR_BANKNUMBERFILE_CONTAINS_NO_BIC, noBic.getLastError());
    }

    @Test
    void looksUpAndSearchesBanks() {
        assertEquals("Postsparkasse Hamburg", validator.getBankByBankCode("20110022").getName());
        assertEquals("70110088", validator.getBankByBIC("PSPKDEMMXXX").getBanknumber());

        // A search moves to its first hit, and the getters report that bank until next, previous,
        // first or last moves the cursor.
        assertEquals(2, validator.bankSearch("postsparkasse"));
        assertEquals("20110022", validator.getBankNumber());
        assertTrue(validator.nextFoundBank());
        assertEquals("Postsparkasse Muenchen", validator.getBankName());
        assertEquals("Muenchen", validator.getBankCity());
        assertEquals("80335", validator.getBankZipCode());
        // Stepping past either end returns false and leaves the cursor on the end bank, as the BIC
        // read next shows.
        assertFalse(validator.nextFoundBank());
        assertEquals("PSPKDEMMXXX", validator.getBIC());
        assertTrue(validator.previousFoundBank());
        assertEquals("20110022", validator.getBankNumber());
        assertFalse(validator.previousFoundBank());
        assertTrue(validator.lastFoundBank());
        assertEquals("70110088", validator.getBankNumber());
        assertEquals(2, validator.getNumberFoundBanks());

        // Without an option the search covers several fields; each option limits it to one field,
        // so the same term gives different counts.
        assertEquals(5, validator.bankSearch("Sparkasse"));
        assertEquals(0, validator.bankSearch("Sparkasse", SEARCH_OPTION_BANKCITY));
        assertEquals(2, validator.bankSearch("MARKDEF1", SEARCH_OPTION_BIC));
        assertEquals(0, validator.bankSearch("MARKDEF1", SEARCH_OPTION_BANKNAME));
        assertEquals(2, validator.bankSearch("2005", SEARCH_OPTION_BANKNUMBER));
        assertEquals(0, validator.bankSearch("Bremen"));
        // After a search without hits there is no bank to move to.
        assertFalse(validator.firstFoundBank());
    }

    @Test
    void cacheStatesGiveTheSameAnswers() {
        // Loading returns how many entries went into memory: 14 for full caching and for method
        // caching, 0 when caching is off.
        int[] sizes = { 14, 14, 0 };
        int[] states = { BANKDATA_CACHE_ALL, BANKDATA_CACHE_METHODS, BANKDATA_CACHE_OFF };
        for (int i = 0; i < states.length; i++) {
            AccountValidator cached = new AccountValidator();
            assertEquals(sizes[i], cached.loadBankdataToMemory(states[i]));
            // Every cache mode must give the same results for the same checks.
            assertTrue(cached.validate("20050050", "1212125"));
            assertEquals("Musterbank Hamburg", cached.getBankName());
            assertFalse(cached.validate("20050050", "1212121"));
            assertFalse(cached.validate("20050051", "1212125"));
            assertEquals(ERROR_BANKNUMBER_UNKNOWN, cached.getLastError());
            assertTrue(cached.validate("MUSTDEHHXXX", "DE85 2005 0050 0001 2121 25"));
        }
    }

    @Test
    void bankFileLocationAndEncoding(@TempDir Path dir) throws Exception {
        // A custom folder replaces the shipped file, so a bank that only the shipped file lists
        // becomes unknown.
        AccountValidator own = new AccountValidator(bankFile(dir, "12345678;Testbank;Teststadt;Testbank;09"),
                BANKDATA_CACHE_ALL);
        assertTrue(own.validate("12345678", "1"));
        assertFalse(own.validate("20050050", "1212125"));
        assertEquals(ERROR_BANKNUMBER_UNKNOWN, own.getLastError());

        // A folder without a bank file is refused, and the missing-file error is set.
        assertFalse(validator.setBanknumberfileLocation(dir.resolve("none").toString()));
        assertEquals(ERROR_BANKNUMBERFILE_MISSING, validator.getLastError());

        // An unknown encoding name is only noticed when the file is read during validation.
        validator.setCharacterEncoding("no-such-encoding");
        assertFalse(validator.validate("20050050", "1212125"));
        assertEquals(ERROR_UNKNOWN_CHARACTER_ENCODING, validator.getLastError());
    }
}
