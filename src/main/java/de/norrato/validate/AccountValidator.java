package de.norrato.validate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class AccountValidator {
	/** Version of this class library */
	public static final String VERSION = "4.8";
	/** Minor modification */
	public static final int REVISION = 1;

	/** Copyright notice */
	public static final String COPYRIGHT = "(c) 2012 by Example Vendor, Germany";

	/** No validation was performed */
	public static final int ERROR_NO_VALIDATION = 0;
	/** No error */
	public static final int ERROR_NO_ERROR = 1;
	/** Wrong check digit */
	public static final int ERROR_WRONG_CHECKDIGIT = 2;
	/** Missing bank number */
	public static final int ERROR_BANKNUMBER_MISSING = 3;
	/** Missing account number */
	public static final int ERROR_ACCOUNTNUMBER_MISSING = 4;
	/** Banknumber has wrong number of digits */
	public static final int ERROR_BANKNUMBER_WRONG_DIGITS = 5;
	/** Account number has wrong number of digits */
	public static final int ERROR_ACCOUNTNUMBER_WRONG_DIGITS = 6;
	/** Bank number unknown */
	public static final int ERROR_BANKNUMBER_UNKNOWN = 7;
	/** Testing method not known */
	public static final int ERROR_TESTINGMETHOD_UNKNOWN = 8;
	/** Account number has incorrect format */
	public static final int ERROR_ACCOUNTNUMBER_INCORRECT = 10;
	/** Bank number has incorrect format */
	public static final int ERROR_BANKNUMBER_INCORRECT = 11;

	/** IBAN wrong length */
	public static final int ERROR_IBAN_WRONG_LENGTH = 50;
	/** IBAN wrong digits */
	public static final int ERROR_IBAN_WRONG_DIGITS = 51;
	/** Not a German IBAN */
	public static final int ERROR_NOT_GERMAN_IBAN = 52;
	/** Wrong check digit */
	public static final int ERROR_IBAN_WRONG_CHECKDIGIT = 53;

	/** The specified BIC was not found */
	public static final int ERROR_BIC_NOT_FOUND = 60;
	/** The specified BIC and the BIC in the IBAN do not match. */
	public static final int ERROR_BIC_NOT_MATCHING = 61;

	/** Bank number file is missing */
	public static final int ERROR_BANKNUMBERFILE_MISSING = 100;
	/** Bank number file is corrupt */
	public static final int ERROR_BANKNUMBERFILE_CORRUPT = 101;
	/** Bank number file is expired */
	public static final int ERROR_BANKNUMBERFILE_EXPIRED = 102;
	/** Bank number file is not yet valid */
	public static final int ERROR_BANKNUMBERFILE_NOT_YET_VALID = 103;
	/** Bank number file does not have the correct format */
	public static final int ERROR_BANKNUMBERFILE_WRONG_FORMAT = 104;
	/** Bank number file contains no BICs */
	public static final int ERROR_BANKNUMBERFILE_CONTAINS_NO_BIC = 105;

	/** An unknown encoding was specified */
	public static final int ERROR_UNKNOWN_CHARACTER_ENCODING = 200;

	/** Unknown error */
	public static final int ERROR_UNKNOWN_ERROR = -1;

	/** Validation strictness: Low */
	public static final int VALIDATE_STRICTNESS_LOW = 0;
	/** Validation strictness: Normal (default) */
	public static final int VALIDATE_STRICTNESS_NORMAL = 1;
	/** Validation strictness: Strict (dashes in account number are allowed */
	public static final int VALIDATE_STRICTNESS_STRICT = 2;
	/**
	 * Validation strictness: Restrictive (dashes and spaces in account number
	 * are allowed
	 */
	public static final int VALIDATE_STRICTNESS_RESTRICTIVE = 3;

	/** Cache complete bank data file in memory */
	public static final int BANKDATA_CACHE_ALL = 1;
	/** Cache only the required data: bank number and testing method */
	public static final int BANKDATA_CACHE_METHODS = 2;
	/** Turn memory cache off */
	public static final int BANKDATA_CACHE_OFF = 3;

	/** Search: All fields */
	public static final int SEARCH_OPTION_ALL = 0x7fffffff;
	/** Search: Bank number */
	public static final int SEARCH_OPTION_BANKNUMBER = 0x00000001;
	/** Search: Bank name */
	public static final int SEARCH_OPTION_BANKNAME = 0x00000002;
	/** Search: Bank city */
	public static final int SEARCH_OPTION_BANKCITY = 0x00000004;
	/** Search: bic */
	public static final int SEARCH_OPTION_BIC = 0x00000008;
	/** Search: Bank zip code */
	public static final int SEARCH_OPTION_BANKZIPCODE = 0x00000010;

	public static final String MODULE_NAME = "NorratoValidate Java Edition";

	private Banks banks = new Banks();

	private Vector<String> bankSearch = new Vector<String>();
	private int bankSearchPointer = -1;

	private String accountnumber = "";
	private int accountnumberDigits[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private String banknumber = "";
	private String richBankNumber = "";

	private BankInfoDE bankInfo;

	private boolean savingsaccount = false;
	private boolean noDebitAdvice = false;

	private int used_testingmethod = -1;
	private int weights[] = new int[] { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private boolean withCrosstotal = false;
	private int moduloOperand = 0;
	private String replacements;
	private int nextMethod = -1;
	private String additionalExpression;

	private int strictness = VALIDATE_STRICTNESS_NORMAL;

	private int lasterror = ERROR_NO_VALIDATION;

	private boolean search_is_active = false;

	private boolean hasValidationPerformed = false;

	private boolean pbBranchTest = true;

	/**
	 * Creates a new AccountValidator object
	 */
	public AccountValidator() {
		super();
		setBanknumberfileLocation("");
	}

	/**
	 * Creates a new AccountValidator object and gives you the ability to direct
	 * the object to the bank number file
	 * 
	 * @param location
	 *            Path where the bank number file is stored
	 */
	public AccountValidator( String location ) {
		super();
		setBanknumberfileLocation(location);
	}

	/**
	 * Creates a new AccountValidator object
	 * 
	 * @param cacheState
	 *            Selects, if and how many data from banks data are stored in
	 *            memory
	 */
	public AccountValidator( int cacheState ) {
		super();
		setBanknumberfileLocation("");
		setBankdataCacheState(cacheState);
	}

	/**
	 * Creates a new AccountValidator object
	 * 
	 * @param location
	 *            Path where the bank number file is stored
	 * @param cacheState
	 *            Selects, if and how many data from banks data are stored in
	 *            memory
	 */
	public AccountValidator( String location, int cacheState ) {
		super();
		// The location is set before the cache state because loading the cache reads the file from
		// that location.
		setBanknumberfileLocation(location);
		setBankdataCacheState(cacheState);
	}

	/**
	 * Returns the IBAN that corresponds to the validated values
	 * 
	 * @return IBAN
	 */
	public String getIBAN() {
		// An IBAN is built only after a fully successful last validation.
		if (ERROR_NO_ERROR != lasterror) {
			return "";
		}
		if ((accountnumber.length() > 0) && (banknumber.length() > 0)) {
			// Assemble account number string from digit array
			String helper = "";
			// The digits are already padded to ten places, so the BBAN is always 8 + 10 = 18
			// digits.
			for (int i = 0; i < 10; i++) {
				helper += (char) (0x30 + accountnumberDigits[i]);
			}

			return createGermanIBAN(banknumber + helper);
		} else {
			return "";
		}
	}

	/**
	 * Returns the bank's name corresponding to the last evaluated bank number
	 * 
	 * @return Name of the bank
	 */
	public String getBankName() {
		return getBankInfo().getName();
	}

	/**
	 * Returns the bank's location corresponding to the last evaluated bank
	 * number
	 * 
	 * @return Bank's location
	 */
	public String getBankCity() {
		return getBankInfo().getCity();
	}

	/**
	 * Returns the bank's name and reception corresponding to the last evaluated
	 * bank number
	 * 
	 * @return The bank's full name
	 */
	public String getBankComplete() {
		return getBankInfo().getCompleteName();
	}
	
	/**
	 * Informs if bank data contain addition info 
	 * @return status of additional data
	 */
	public boolean hasEnhancedBankData() {
		return getBankInfo().hasEnhancedData();
	}
	
	/**
	 * Returns the BIC corresponding to the last evaluated bank number
	 * 
	 * @return BIC - 8 or 11 characters long
	 */
	public String getBIC() {
		return getBankInfo().getBic();
	}
	
	public String getBankZipCode() {
		return getBankInfo().getZipCode();
	}
	
	public boolean isMarkedForDeletion() {
		return getBankInfo().isMarkedForDeletion();
	}
	
	public String getReplacementBanknumber() {
		return getBankInfo().getReplacementBanknumber();
	}

	/**
	 * Internal method to return the bank info from the last search or single bank number evaluation.
	 * @return selected bank
	 */
	private BankInfoDE getBankInfo() {
		// The lookup order is the search or lookup selection, then the last bank loaded by Banks,
		// then a file or map lookup of the current bank number.
		if (bankInfo == null) {
			bankInfo = banks.getLastLoadedBank();
		} 
		if ((bankInfo == null) && (banknumber.length() > 0)) {
			bankInfo = banks.getBankByBankCode(banknumber);
		}
		if (bankInfo == null) {
			// The placeholder has empty fields and -1 in the method field (index 4 in the file
			// layout), so the getters never see null.
			bankInfo = new BankInfoDE(";;;;-1");
		}
		return bankInfo;
	}
	
	public BankInfoDE getBankByBankCode(String banknumber) {
		bankInfo = banks.getBankByBankCode(banknumber);
		return bankInfo;
	}
	
	public BankInfoDE getBankByBIC(String bic) {
		bankInfo = banks.getBankByBIC(bic);
		return bankInfo;
	}
	
	/**
	 * Returns the account number that was passed for the last validation
	 * 
	 * @return Account number
	 */
	public String getAccountNumber() {
		return accountnumber;
	}

	/**
	 * Returns the bank number that was passed for the last validation
	 * 
	 * @return Bank number
	 */
	public String getBankNumber() {
		// This gives the bank number as formatted by checkBankNumber. Without one, the number
		// comes from the bank data.
		if (!"".equals(richBankNumber)) {
			return richBankNumber;
		} else {
			return getBankInfo().getBanknumber();
		}
	}

	/**
	 * Returns the last error code detected during validation
	 * 
	 * @return Error code. Always check against the error constants of the AccountValidator class.
	 * 
	 */
	public int getLastError() {
		return lasterror;
	}

	/**
	 * Returns the error text corresponding to the last error code
	 * 
	 * @return Error text for the last error code
	 */
	public String getLastErrorText() {
		return errorText(lasterror);
	}

	/**
	 * Returns the state of AccountValidator's validation
	 * 
	 * @return true=validation performed, otherwise false
	 */
	public boolean hasValidated() {
		return hasValidationPerformed;
	}

	/**
	 * Inquires, which testing method was last used
	 * 
	 * @return Testing method
	 */
	public int getUsedTestingMethod() {
		return used_testingmethod;
	}

	/**
	 * Inquires the current strictness
	 * 
	 * @return The current strictness option
	 */
	public int getStrictness() {
		return strictness;
	}

	/**
	 * Sets the strictness of the validation
	 * 
	 * @param strictness
	 *            One of the VALIDATE_STRICTNESS constants
	 */
	public void setStrictness( int strictness ) {
		this.strictness = strictness;
	}

	/**
	 * Informs, if the evaluated account is probably a savings account
	 * 
	 * @return true = Probably a savings account, otherwise false
	 */
	public boolean isSavingsAccount() {
		return savingsaccount;
	}

	/**
	 * Informs, if direct debit is possible for this account
	 * 
	 * @return true = No direct debit possible, otherwise false
	 */
	public boolean possiblyNoDebitAdvice() {
		return noDebitAdvice;
	}

	public int bankSearch(String byNameCityBic) {
		return bankSearch(byNameCityBic, SEARCH_OPTION_ALL);
	}

	public int bankSearch(String byNameCityBic, int searchOptions) {
		bankSearch.clear();

		byNameCityBic = byNameCityBic.toLowerCase();

		if ((byNameCityBic == null) || (byNameCityBic.length() == 0)) {
			return 0;
		}

		String line = "";
		String k[];
		boolean found;
		boolean s_byNumber = ((searchOptions & SEARCH_OPTION_BANKNUMBER) == SEARCH_OPTION_BANKNUMBER);
		boolean s_byName = ((searchOptions & SEARCH_OPTION_BANKNAME) == SEARCH_OPTION_BANKNAME);
		boolean s_byCity = ((searchOptions & SEARCH_OPTION_BANKCITY) == SEARCH_OPTION_BANKCITY);
		boolean s_byBic = ((searchOptions & SEARCH_OPTION_BIC) == SEARCH_OPTION_BIC);
		boolean s_byZip = ((searchOptions & SEARCH_OPTION_BANKZIPCODE) == SEARCH_OPTION_BANKZIPCODE);

		BufferedReader dataReader = banks.getDataReader();
		// Open file and read data
		if (dataReader != null) {
			try {
				while ((line = dataReader.readLine()) != null) {
					// Field layout: 0 bank number, 1 name, 2 city, 5 BIC, 6 zip code. Number,
					// city, BIC and zip match as prefixes, and the name matches anywhere. Matching
					// ignores case.
					k = line.toLowerCase().split(";");
					if (k.length >= 3) {
						if (!k[0].substring(0, 1).equals("*")) {
							found = ((s_byNumber) && (k[0].indexOf(byNameCityBic) == 0)) || ((s_byName) && (k[1].indexOf(byNameCityBic) >= 0))
									|| ((s_byCity) && (k[2].indexOf(byNameCityBic) == 0));
							// BIC and zip code are tested only on lines with at least eight
							// fields.
							if ((!found) && (k.length >= 8)) {
								found = ((s_byBic) && (k[5].indexOf(byNameCityBic) == 0)) || ((s_byZip) && (k[6].indexOf(byNameCityBic) == 0));
							}
							if (found) {
								// The raw line is stored, and BankInfoDE parses it only when an
								// entry is selected.
								bankSearch.add(line);
							}
						}
					}
				}
				dataReader.close();
			} catch (IOException e) {
				// Matches found before a read error are kept, and the error shows only through
				// getLastError.
				lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
			}
			try {
				dataReader.close();
			} catch (IOException e) {
			}
		}
		if (bankSearch.isEmpty()) {
			return 0;
		}
		firstFoundBank();
		return bankSearch.size();
	}

	public int getNumberFoundBanks() {

		if (bankSearch.isEmpty()) {
			return 0;
		} else {
			return bankSearch.size();
		}
	}

	public boolean firstFoundBank() {
		// Bank data is cleared before the bounds check, so a false return leaves no search entry
		// selected.
		resetBankData();
		if (bankSearch.isEmpty()) {
			return false;
		} else {
			bankSearchPointer = 0;
		}
		loadBankdataFromSearch();
		return true;
	}

	public boolean lastFoundBank() {
		resetBankData();
		if (bankSearch.isEmpty()) {
			return false;
		} else {
			bankSearchPointer = bankSearch.size() - 1;
		}
		loadBankdataFromSearch();
		return true;
	}

	public boolean previousFoundBank() {
		resetBankData();
		if (bankSearch.isEmpty()) {
			return false;
		}
		bankSearchPointer--;
		// The pointer stays at the first entry when stepping back past it.
		if (bankSearchPointer < 0) {
			bankSearchPointer = 0;
			return false;
		}
		loadBankdataFromSearch();
		return true;
	}

	public boolean nextFoundBank() {
		resetBankData();
		if (bankSearch.isEmpty()) {
			return false;
		}
		bankSearchPointer++;
		// The pointer stays at the last entry when stepping past the end.
		if (bankSearchPointer >= bankSearch.size()) {
			bankSearchPointer--;
			return false;
		}
		loadBankdataFromSearch();
		return true;
	}

	private void loadBankdataFromSearch() {
		bankInfo = new BankInfoDE(bankSearch.get(bankSearchPointer));
	}

	/**
	 * The interface for validation of IBAN numbers. Returns true or false
	 * depending on IBAN status. Set error number otherwise.
	 * 
	 * @param iban
	 *            The German IBAN, spaces are allowed
	 * @return true = IBAN is valid
	 */
	public boolean validate( String iban ) {
		// check country = germany
		String country = iban.substring(0, Math.min(2, iban.length())).toUpperCase();
		// The country code is compared without regard to case.
		if (!"DE".equals(country)) {
			lasterror = AccountValidator.ERROR_NOT_GERMAN_IBAN;
			return false;
		}
		// extract bban: without controldigits
		String bban = "";
		char c;
		// This skips the country code and check digits. Spaces after them are ignored.
		for (int i = 4; i < iban.length(); i++) {
			c = iban.charAt(i);
			if (c != ' ') {
				if ((c >= '0') && (c <= '9')) {
					bban += c;
				} else {
					lasterror = AccountValidator.ERROR_IBAN_WRONG_DIGITS;
					return false;
				}
			}
		}
		// check bban: length
		if (bban.length() != 18) {
			lasterror = AccountValidator.ERROR_IBAN_WRONG_LENGTH;
			return false;
		}
		// check iban: checksummme
		String testiban = "";
		// step 1: move the first 4 iban chars to the end and convert to digits
		// step 1a). reorder iban
		for (int i = 4; i < iban.length(); i++) {
			c = iban.charAt(i);
			if (c == ' ') {
				continue;
			}
			// Digits pass through unchanged and letters become 10 to 35. Only the first pass
			// rejects characters other than digits and spaces.
			if ((c >= '0') & (c <= '9')) {
				testiban += (c - '0');
			} else {
				testiban += (c - 'A' + 10);
			}
		}
		// The country code and check digits go after the BBAN, with each letter written as two
		// digits ('D' = 13, 'E' = 14, in either case), so "DE89" appends "131489". A correct IBAN
		// then leaves a remainder of 1.
		for (int i = 0; i < 4; i++) {
			c = Character.toUpperCase(iban.charAt(i));
			if ((c >= '0') & (c <= '9')) {
				testiban += (c - '0');
			} else {
				testiban += (c - 'A' + 10);
			}
		}
		// step 2) check mod97 test
		if (mod97(testiban) != 1) {
			lasterror = AccountValidator.ERROR_IBAN_WRONG_CHECKDIGIT;
			return false;
		}

		// OK, we have a German IBAN
		return validate(bban.substring(0, 8), bban.substring(8));
	}

	/**
	 * Checks municode mod 97, small trick are needed because number can be bigger than integer
	 * @param municode Municode as string
	 * @return Result of modulo
	 */
	private int mod97( String municode ) {
		// Long division in chunks: ten leading digits always fit in a long, and the remainder
		// (below 97, at most two digits) is put back in front of the rest. For example,
		// "1234567890123" gives 1234567890 % 97 = 2, then "2123" % 97 = 86, so the result is 86.
		while (municode.length() > 9) {
			String part = municode.substring(0, 10);
			long part_int = Long.parseLong(part);
			part_int = part_int % 97;
			municode = part_int + municode.substring(10);
		}
		long mod_iban = Long.parseLong(municode);
		return (int) (mod_iban % 97);
	}

	/**
	 * Validates the passed account number with a known testing method
	 * 
	 * @param testingMethod
	 *            Testing method according to the Bundesbank's testing method
	 *            documentation
	 * @param accountNo
	 *            The account number, that needs to be validated
	 * @return true = Account number is valid
	 */
	public boolean validate( int testingMethod, String accountNo ) {
		// Every validate variant marks the validation as done and clears the previous results
		// before checking anything.
		hasValidationPerformed = true;
		reset();
		return doValidation(testingMethod, accountNo);
	}

	/**
	 * Validates the passed bank number and account number with a known testing method
	 * 
	 * @param testingMethod
	 *            Testing method according to the Bundesbank's testing method
	 *            documentation
	 * @param bankCode
	 *            The bank number, that was used with the account
	 * @param accountNo
	 *            The account number, that needs to be validated
	 * @return true = Bank number and account number are ok
	 */
	public boolean validate( int testingMethod, String bankCode, String accountNo ) {
		hasValidationPerformed = true;
		reset();
		if (!checkBankNumber(bankCode)) {
			return false;
		}
		return doValidation(testingMethod, accountNo);
	}

	/**
	 * Validates the passed bank number or BIC and the account number. The correct testing method is determined
	 * automatically, if bank number entry matches within the bank number file.
	 * 
	 * @param bankCode
	 *            The bank number, that was used with the account, or a BIC
	 * @param accountNo
	 *            The account number, that needs to be validated, or the IBAN if a BIC is given
	 * @return true = Bank number and account number are ok
	 */
	public boolean validate( String bankCode, String accountNo ) {
		hasValidationPerformed = true;
		reset();
		
		String bic = normalizeBIC(bankCode);
		// After stripping everything but A-Z and 0-9, 8 or 11 characters starting with a letter
		// count as a BIC. A bank number is all digits, so it never qualifies. For example, "abcd
		// ef gh" becomes "ABCDEFGH".
		if (isBIC(bic))
			return doIbanValidation(bic, accountNo);

		if (!checkBankNumber(bankCode)) {
			return false;
		}

		// This returns -1 when the bank number is unknown. searchBank has already set lasterror in
		// that case.
		used_testingmethod = banks.getMethodByBankCode(banknumber);
		if (used_testingmethod == -1) {
			return false;
		}
		return doValidation(used_testingmethod, accountNo);
	}

	private boolean doIbanValidation( String bic, String iban ) {
		// The inner validate(iban) ends in validate(bank, account) with the 8-digit bank number.
		// That number starts with a digit, so it never counts as a BIC and cannot lead back here.
		if (!validate(iban)) { return false; }
		// This is the bank looked up by that inner validation.
		BankInfoDE b = getBankInfo();
		if (b == null  ||  !b.hasEnhancedData()) {
			lasterror = ERROR_BANKNUMBERFILE_CONTAINS_NO_BIC;
			return false;
		}
		// The normalized input must equal the stored BIC exactly, so an 8-character input does not
		// match a stored 11-character BIC.
		if (!bic.equals(b.getBic())) {
			lasterror = ERROR_BIC_NOT_MATCHING;
			return false;
		}
		return true;
	}

	/**
	 * Validates the passed bank number and account number. The correct testing method is given in clear text
	 * 
	 * @param methodText
	 *            Testing method according to the Bundesbank's testing method
	 *            documentation
	 * @param bankCode
	 *            The bank number, that was used with the account
	 * @param accountNo
	 *            The account number, that needs to be validated
	 * @return true = Bank number and account number are ok
	 */
	public boolean validate( String methodText, String bankCode, String accountNo ) {
		hasValidationPerformed = true;
		reset();
		if (!checkBankNumber(bankCode))
			return false;
		int _method = transformMethodString(methodText);
		if (_method == -1)
			return false;
		return doValidation(_method, accountNo);
	}

	/**
	 * Sets the way bank data is handled
	 * 
	 * @param cacheState
	 *            Determines the way bank data is cached. Use one of the
	 *            constants BANKDATA_CACHE_XXXX
	 * @return true = state successfully set
	 */
	public boolean setBankdataCacheState( int cacheState ) {
		return banks.setCacheState(cacheState);
	}

	/**
	 * Loads the bank data into memory according to the BANKDATA_CACHE constants
	 * 
	 * @param cacheState
	 *            Selects, what data to load into memory
	 * @return Size of the cache or all bank data
	 */
	public int loadBankdataToMemory( int cacheState ) {
		banks.setCacheState(cacheState);
		// The size counts methodCache entries, which both CACHE_ALL and CACHE_METHODS fill.
		return banks.getCacheSize();
	}

	public boolean setBanknumberfileLocation( String location ) {
		return banks.setDatafileLocation(location);
	}

	/**
	 * Sets the character encoding for the bank data file
	 * 
	 * @param encoding
	 *            Valid character set name
	 * @return true = Encoding accepted
	 */
	public boolean setCharacterEncoding( String encoding ) {
		// An unknown encoding name surfaces as ERROR_UNKNOWN_CHARACTER_ENCODING the next time the
		// file is opened.
		banks.setCharacterEncoding(encoding);
		// NO CHECK NEEDED: if character encoding is wrong, no bank data will
		// appear
		return true;
	}
	
	public void postbankBranchTest( boolean selected ) {
		pbBranchTest = selected;
	}
	
	public boolean postbankBranchTest() {
		return pbBranchTest;
	}


	// Internal methods

	private int transformMethodString( String method ) {
		int _method = -1;
		method = method.trim();
		// Only one or two characters are accepted, and purely numeric input stays between 0 and
		// 99.
		if ((method.length() > 0) && (method.length() <= 2)) {
			try {
				_method = Integer.parseInt(method);
				if (_method > 99) {
					_method = -1;
				}
			} catch (NumberFormatException nfe) {
				if ((method.length() == 2) && (Character.isLetter(method.charAt(0))) && (Character.isDigit(method.charAt(1)))) {
					// A letter plus a digit maps 'A' to 10, 'B' to 11 and so on, then multiplies
					// by ten. "A0" gives 100 and "B3" gives 113.
					_method = ((method.toUpperCase().charAt(0) - ('A' - 10)) * 10) + (method.charAt(1) - '0');
				}
			}
		}
		if (_method == -1) {
			lasterror = ERROR_TESTINGMETHOD_UNKNOWN;
		}
		return _method;
	}

	/**
	 * Does basic validation steps like setting the testing method and
	 * formatting the passed values
	 * 
	 * @param testingMethod
	 *            Testing method to use
	 * @param accountNumber
	 *            The account number, that needs to be validated
	 * @return success
	 */ 
	boolean doValidation( int testingMethod, String accountNumber ) {
		if (!checkAccountNumber(accountNumber)) {
			return false;
		}
		// Setting the method here keeps the requested method as the one reported.
		used_testingmethod = testingMethod;
		return validateChecksum(testingMethod);
	}

	/**
	 * Informs the object to refresh internal data. Cached bank data are not erased.
	 * */
	public void reset() {
		// Validation starts at ERROR_NO_ERROR, and later steps overwrite it only on failure, so
		// success can be read from lasterror.
		lasterror = ERROR_NO_ERROR;
		accountnumber = "";
		for (int i = 0; i < 10; i++) {
			accountnumberDigits[i] = 0;
		}
		savingsaccount = false;
		noDebitAdvice = false;
		banks.lastLoadedBank = null;
		resetBankData();
		resetMethodParameter();
	}
	
	private void resetMethodParameter() {
		used_testingmethod = -1;
		for (int i = 0; i < 10; i++) {
			weights[i] = -2;
		}
		withCrosstotal = false;
		moduloOperand = 0;
		replacements = "";
		nextMethod = -1;
		additionalExpression = "";
	}
	
	private void resetBankData() {
		bankInfo = null;
		banknumber = "";
		richBankNumber = "";
	}

	private String normalizeBIC(String bic) {
		StringBuilder sb = new StringBuilder();
		for (char ch : bic.toUpperCase().toCharArray()) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z'))
				sb.append(ch);
		}
		return sb.toString();
	}

	private boolean isBIC(String bic) {
		return (bic.length() == 8 || bic.length() == 11) && bic.charAt(0) >= 'A';
	}

	private boolean checkBankNumber( String banknumber ) {
		// Both numbers are cleared first, so a rejected bank number leaves no stale value for
		// getIBAN, the flags or lookups.
		this.banknumber = "";
		this.richBankNumber = "";
		banknumber = banknumber.trim();
		if (banknumber.length() == 0) {
			lasterror = ERROR_BANKNUMBER_MISSING;
			return false;
		}
		char c;
		for (int i = 0; i < banknumber.length(); i++) {
			c = banknumber.charAt(i);
			// Non-digits are kept in richBankNumber at low strictness and dropped at normal. At
			// strict and restrictive, spaces are dropped and anything else is rejected.
			if ((c >= '0') & (c <= '9')) {
				this.banknumber += banknumber.charAt(i);
				this.richBankNumber += banknumber.charAt(i);
			} else {
				if (strictness == AccountValidator.VALIDATE_STRICTNESS_LOW) {
					this.richBankNumber += banknumber.charAt(i);
				} else {
					if ((c != ' ') & ((strictness == AccountValidator.VALIDATE_STRICTNESS_STRICT) | (strictness == AccountValidator.VALIDATE_STRICTNESS_RESTRICTIVE))) {
						lasterror = ERROR_BANKNUMBER_INCORRECT;
						return false;
					}
				}
			}
		}
		if (this.banknumber.length() == 0) {
			lasterror = ERROR_BANKNUMBER_MISSING;
			return false;
		} else if (this.banknumber.length() != 8) {
			lasterror = ERROR_BANKNUMBER_WRONG_DIGITS;
			return false;
		}
		// At normal and strict only, the bank number is reformatted in 3-3-2 groups, for example
		// "12345678" becomes "123 456 78".
		if ((strictness != AccountValidator.VALIDATE_STRICTNESS_LOW) & (strictness != AccountValidator.VALIDATE_STRICTNESS_RESTRICTIVE)) {
			this.richBankNumber = this.banknumber.substring(0, 3) + " " + this.banknumber.substring(3, 6) + " " + this.banknumber.substring(6);
		}
		return true;
	}

	private boolean checkAccountNumber( String accountnumber ) {
		accountnumber = accountnumber.trim();
		if (accountnumber.length() == 0) {
			lasterror = ERROR_ACCOUNTNUMBER_MISSING;
			return false;
		}
		String numberdigits = "";
		String numberDigitsWithZeros = "";
		char c;
		for (int i = 0; i < accountnumber.length(); i++) {
			c = accountnumber.charAt(i);
			if ((c >= '0') & (c <= '9')) {
				this.accountnumber += accountnumber.charAt(i);
				// Leading zeros are dropped until the first non-zero digit. The full input, with
				// kept separators, goes to this.accountnumber, which reset() has emptied.
				if ((c != '0') | (numberDigitsWithZeros.length() > 0)) {
					numberdigits += accountnumber.charAt(i);
					numberDigitsWithZeros += accountnumber.charAt(i);
				}
			} else {
				// Spaces, dashes and slashes are always accepted but are kept in the stored text
				// only below restrictive strictness. Other characters are kept at low strictness,
				// dropped at normal and rejected at strict or restrictive.
				if ((c == ' ') | (c == '-') | (c == '/')) {
					if (strictness != AccountValidator.VALIDATE_STRICTNESS_RESTRICTIVE) {
						this.accountnumber += accountnumber.charAt(i);
					}
				} else {
					if (strictness == AccountValidator.VALIDATE_STRICTNESS_LOW) {
						this.accountnumber += accountnumber.charAt(i);
					} else {
						if ((strictness == AccountValidator.VALIDATE_STRICTNESS_STRICT) | (strictness == AccountValidator.VALIDATE_STRICTNESS_RESTRICTIVE)) {
							lasterror = ERROR_ACCOUNTNUMBER_INCORRECT;
							return false;
						}
					}
				}
			}
		}
		// An input made only of zeros ends here as missing, so parseLong below never sees an empty
		// string, nor more digits than a long holds.
		if (numberdigits.length() == 0) {
			lasterror = ERROR_ACCOUNTNUMBER_MISSING;
			return false;
		} else if ((numberdigits.length() <= 10) && (Long.parseLong(numberDigitsWithZeros) == 0)) {
			lasterror = ERROR_ACCOUNTNUMBER_MISSING;
			return false;
		} else if (numberdigits.length() > 10) {
			lasterror = ERROR_ACCOUNTNUMBER_WRONG_DIGITS;
			return false;
		}
		// The digits are right-aligned, so "0012 345" gives 12345 and offset 5, which yields
		// 0,0,0,0,0,1,2,3,4,5.
		int offset = 10 - numberdigits.length();
		for (int i = 0; i < numberdigits.length(); i++) {
			accountnumberDigits[i + offset] = Integer.parseInt(numberdigits.substring(i, i + 1));
		}
		return true;
	}

	private boolean validateChecksum( int testingMethod ) {
		boolean success = false;
		// Methods 8, 9 and 10000 bypass the parameter table. Their outcome is read from lasterror,
		// not from their return values.
		if (specialMethod(testingMethod)) {
			// Only the first method number of a chain is kept, so fallbacks do not change the
			// reported method.
			if (used_testingmethod == -1) {
				used_testingmethod = testingMethod;
			}
			success = (lasterror == ERROR_NO_ERROR);
		} else {
			if (loadMethodParameter(testingMethod)) {
				if (used_testingmethod == -1) {
					used_testingmethod = testingMethod;
				}
				success = standardValidation();
			} else {
				lasterror = ERROR_TESTINGMETHOD_UNKNOWN;
			}
		}
		// The flags are set only when a bank number was validated; validate(int, String) leaves
		// them false.
		if (banknumber.length() >= 8) {
			// set no_dealdata_flag
			savingsaccount = (banknumber.equals("20110022") || banknumber.equals("70110088"));
			// Digits 4 to 6 of "000" mark no direct debit, as in "12300045".
			noDebitAdvice = ((banknumber.substring(3,6).equals("000")) || savingsaccount);
		}
		return success;
	}

	private boolean standardValidation() {
		boolean success = false;
		// Does the method case an additional expression->
		int switchToMethod = -1;
		// A matching expression replaces this method entirely, and no fallback method is tried
		// after it.
		if (additionalExpression.length() > 0) {
			switchToMethod = evaluateAdditionalExpression(additionalExpression);
		}
		// Regular evaluation
		if (switchToMethod != -1) {
			success = validateChecksum(switchToMethod);
		} else {
			success = calculateChecksum();
			// Evaluate fallback method in case of failure
			if ((lasterror == ERROR_WRONG_CHECKDIGIT) & (nextMethod >= 0)) {
				lasterror = ERROR_NO_ERROR;
				success = validateChecksum(nextMethod);
			}
		}
		return success;
	}

	private boolean calculateChecksum() {
		int checksum = 0;
		int checkdigit = 0;
		int result = 0;
		// Example for method 0 with account 0000000018: only position 8 is non-zero, 2 * 1 = 2, 10
		// - 2 = 8, and that equals the check digit 8, so the account is valid.
		for (int i = 0; i < 10; i++) {
			// A weight of -2 leaves the position out of the sum, and -1 marks the position holding
			// the check digit.
			if (weights[i] >= 0) {
				result = withCrosstotal ? calculateCrosstotal(weights[i] * accountnumberDigits[i]) : weights[i] * accountnumberDigits[i];
				checksum += result;
			} else if (weights[i] == -1) {
				checkdigit = accountnumberDigits[i];
			}
		}
		// The result lies between 1 and the modulo. A sum divisible by the modulo gives the modulo
		// itself (10 or 11), which the replacement pairs turn into a digit.
		result = checksum % moduloOperand;
		result = moduloOperand - result;
		// Apply replacements
		StringTokenizer st = new StringTokenizer(this.replacements, ";", false);
		if (st.countTokens() > 0) {
			for (int i = 0; i <= st.countTokens(); i++) {
				String[] k = splitString(st.nextToken(), ",");
				if (Integer.parseInt(k[0]) == result) {
					result = Integer.parseInt(k[1]);
					break;
				}
			}
		}
		// Is replaced result equal to check digit?
		if (result != checkdigit) {
			lasterror = ERROR_WRONG_CHECKDIGIT;
		}
		return (result == checkdigit);
	}

	// Handling of special methods, these are method numbers 8 and 9, plus there are impossible numbers
	private boolean specialMethod( int testingMethod ) {
		boolean handled = true;
		switch (testingMethod) {
		case 8:
			method8();
			break;
		case 9:
			method9();
			break;
		// Method 10000 always fails as a wrong check digit.
		case 10000:
			// Unsupported method number, always reported as wrong check digit
			lasterror = ERROR_WRONG_CHECKDIGIT;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	// Loads parameters for each method: weights|crosstotal|modulo|replacements|next method|additional expression
	private boolean loadMethodParameter( int testingMethod ) {
		// Everything is reset first so that nothing from the previous method carries over.
		for (int i = 0; i < 10; i++) {
			weights[i] = 0;
		}
		withCrosstotal = false;
		moduloOperand = 0;
		replacements = "";
		nextMethod = -1;
		additionalExpression = "";
		String s = "";
		// Parameter format: ten weight characters, then crosstotal flag | modulo | replacements |
		// next method | additional expression. Unused fields hold " " because StringTokenizer
		// drops empty tokens, and the later trim turns them into "".
		switch (testingMethod) {
		// Method 0
		case 0:
			// Modulo 10
			s = "212121212P|true|10|10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 1
		case 1:
			// Modulo 10
			s = "173173173P|false|10|10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 2
		case 2:
			// Modulo 11
			s = "298765432P|false|11|11,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 3
		case 3:
			// Modulo 10
			s = "212121212P|false|10|10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 4
		case 4:
			// Modulo 11
			s = "432765432P|false|11|11,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 5
		case 5:
			// Modulo 10
			s = "137137137P|false|10|10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 6
		case 6:
			// Modulo 11
			s = "432765432P|false|11|11,0;10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 7
		case 7:
			// Modulo 11
			s = "A98765432P|false|11|11,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 8
		case 8:
			// is directed to method 0 later
			s = "212121212P|true|10|10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		// Method 10
		case 10:
			// Modulo 11
			s = "A98765432P|false|11|11,0;10,0|" + //
					" " + "|" + //
					" " + "|" + //
					"";
			break;
		}
		if (s.length() > 0) {
			StringTokenizer pt = new StringTokenizer(s, "|", false);
			// Fewer than six tokens, or a method number without an entry, returns false and ends
			// as ERROR_TESTINGMETHOD_UNKNOWN.
			if (pt.countTokens() >= 6) {
				char p[] = pt.nextToken().toCharArray();
				for (int i = 0; i < 10; i++) {
					// The weight characters are: a digit gives that weight, 'A' gives 10, 'P'
					// marks the check digit (-1) and 'X' skips the position (-2).
					switch (p[i]) {
					case 'x':
					case 'X':
						weights[i] = -2;
						break;
					case 'p':
					case 'P':
						weights[i] = -1;
						break;
					case 'a':
					case 'A':
						weights[i] = 10;
						break;
					default:
						weights[i] = Integer.parseInt(p[i] + "");
					}
				}
				withCrosstotal = Boolean.parseBoolean(pt.nextToken());
				moduloOperand = Integer.parseInt(pt.nextToken());
				replacements = pt.nextToken().trim();
				String n = pt.nextToken().trim();
				if (n.length() > 0) {
					nextMethod = Integer.parseInt(n);
				} else {
					nextMethod = -1;
				}
				additionalExpression = pt.nextToken().trim();
				return true;
			}
		}
		return false;
	}

	private boolean method8() {
		// Method 8 accepts account numbers below 60000 without a check and checks all others by
		// method 0.
		if (makeAccountNumeric() < 60000L) {
			return true;
		}
		return validateChecksum(0);
	}

	private boolean method9() {
		return true;
	}

	private String[] splitString( String l, String separator ) {
		String[] k = new String[] { "", "" };
		// The string is split at the first separator only. The second part is "" when the
		// separator is absent.
		int p = l.indexOf(separator);
		if (p == -1) {
			k[0] = l;
		} else {
			k[0] = l.substring(0, p);
			k[1] = l.substring(p + 1);
		}
		return k;
	}

	private int evaluateAdditionalExpression( String s ) {
		int switchToMethod;
		// The expression takes the form "conditions/method". Alternatives are separated by 'o',
		// and the pairs "position,value" inside one alternative are joined by 'u'. For example,
		// "1,9u2,0o1,5/3" switches to method 3 when digits 1 and 2 are 9 and 0, or when digit 1 is
		// 5.
		String[] k = splitString(additionalExpression, "/");
		switchToMethod = Integer.parseInt(k[1]);
		boolean result = false;
		while (k[0].length() > 0) {
			String[] l = splitString(k[0], "o");
			k[0] = l[1];
			boolean oresult = true;
			while (l[0].length() > 0) {
				String[] m = splitString(l[0], "u");
				l[0] = m[1];
				String[] n = splitString(m[0], ",");
				// Positions count from 1 at the left of the ten zero-padded digits.
				int digit = Integer.parseInt(n[0]) - 1;
				int value = Integer.parseInt(n[1]);
				if (accountnumberDigits[digit] != value) {
					oresult = false;
				}
			}
			result |= oresult;
		}
		return result ? switchToMethod : -1;
	}

	/**
	 * This adds the decimal digits of one product, so 2 * 7 = 14 counts as 5.
	 */
	private int calculateCrosstotal( int number ) {
		int crosstotal = 0;
		String s = Integer.toString(number);
		for (int i = 0; i < s.length(); i++) {
			crosstotal += Integer.parseInt(s.substring(i, i + 1));
		}
		return crosstotal;
	}

	@SuppressWarnings("unused")
	// Not used in this library version
	private int calculateOverallCrosstotal( int number ) {
		String s = Integer.toString(number);
		while (s.length() > 1) {
			number = calculateCrosstotal(number);
			s = Integer.toString(number);
		}
		return number;
	}

	private String errorText( int code ) {
		String s = "";
		switch (code) {
		case ERROR_NO_VALIDATION:
			s = "Keine Pr\u00fcfung durchgef\u00fchrt";
			break;
		case ERROR_NO_ERROR:
			s = "Kein Fehler";
			break;
		case ERROR_WRONG_CHECKDIGIT:
			s = "Kontonummer ist falsch";
			break;
		case ERROR_BANKNUMBER_MISSING:
			s = "Bankleitzahl fehlt";
			break;
		case ERROR_ACCOUNTNUMBER_MISSING:
			s = "Kontonummer fehlt";
			break;
		case ERROR_BANKNUMBER_WRONG_DIGITS:
			s = "Bankleitzahl hat falsche Anzahl Stellen";
			break;
		case ERROR_ACCOUNTNUMBER_WRONG_DIGITS:
			s = "Kontonummer hat falsche Anzahl Stellen";
			break;
		case ERROR_BANKNUMBER_UNKNOWN:
			s = "Bankleitzahl nicht bekannt";
			break;
		case ERROR_TESTINGMETHOD_UNKNOWN:
			s = "Pruefmethode nicht in Evaluation Version enthalten";
			break;
		case ERROR_ACCOUNTNUMBER_INCORRECT:
			s = "Kontonummer hat falsches Format";
			break;
		case ERROR_BANKNUMBER_INCORRECT:
			s = "Bankleitzahl hat falsches Format";
			break;
		case ERROR_BANKNUMBERFILE_MISSING:
			s = "Bankleitzahlendatei nicht gefunden";
			break;
		case ERROR_BANKNUMBERFILE_CORRUPT:
			s = "Bankleitzahlendatei ist fehlerhaft";
			break;
		case ERROR_BANKNUMBERFILE_EXPIRED:
			s = "Bankleitzahlendatei ist nicht mehr gueltig";
			break;
		case ERROR_BANKNUMBERFILE_NOT_YET_VALID:
			s = "Bankleitzahlendatei ist noch nicht gueltig";
			break;
		case ERROR_BANKNUMBERFILE_WRONG_FORMAT:
			s = "Bankleitzahlendatei hat ein falsches Format";
			break;
		case ERROR_UNKNOWN_CHARACTER_ENCODING:
			s = "Unbekannte Zeichenkodierung angegeben";
			break;
		case ERROR_IBAN_WRONG_LENGTH:
			s = "Die IBAN hat eine falsche Laenge";
			break;
		case ERROR_IBAN_WRONG_DIGITS:
			s = "Es befinden sich ungueltige Zeichen in der IBAN";
			break;
		case ERROR_NOT_GERMAN_IBAN:
			s = "Es koennen nur deutsche IBANs validiert werden";
			break;
		case ERROR_IBAN_WRONG_CHECKDIGIT:
			s = "IBAN-Pruefsummenfehler";
			break;
		case ERROR_BIC_NOT_FOUND:
			s = "Die angegebene BIC wurde nicht gefunden";
			break;
		case ERROR_BIC_NOT_MATCHING:
			s = "Angegebene BIC stimmt nicht mit der Bankleitzahl in IBAN ueberein";
			break;
		case ERROR_BANKNUMBERFILE_CONTAINS_NO_BIC:
			s = "Bankleitzahlendatei enthaelt keine BICs";
			break;
		default:
			s = "Unbekannter Fehler";
			break;
		}
		return s;
	}

	private long makeAccountNumeric() {
		return makeAccountNumeric(0, 9);
	}

	private long makeAccountNumeric( int end ) {
		return makeAccountNumeric(0, end);
	}

	/**
	 * The digits from start to end form one number. For the full range, 0,0,0,0,0,1,2,3,4,5 gives
	 * 12345.
	 */
	private long makeAccountNumeric( int start, int end ) {
		long value = 0;
		for (int i = start; i <= end; i++) {
			value += accountnumberDigits[i] * Math.pow(10, (end - i));
		}
		return value;
	}

	private String createGermanIBAN( String bban ) {
		bban = bban.trim();
		// "DE00" stands for the country code with zero check digits, moved behind the BBAN as in
		// the check in validate(iban).
		String securityString = bban + "DE00";
		// convert securityString to pure digits
		String s = "";
		char c;
		for (int i = 0; i < securityString.length(); i++) {
			c = securityString.charAt(i);
			if ((c >= '0') & (c <= '9')) {
				s += (c - '0');
			} else {
				s += (c - 'A' + 10);
			}
		}
		// The check digits are 98 minus the remainder of BBAN + "DE00" and are always two wide. A
		// result of 5 becomes "05".
		int r = 98 - mod97(s);
		String iban = "DE" + (r < 10 ? "0" : "") + r + bban;
		// Above normal strictness the IBAN is returned unbroken. Otherwise it is grouped in fours,
		// so the 22 characters give five groups of four and one of two.
		if (strictness > AccountValidator.VALIDATE_STRICTNESS_NORMAL) {
			return iban;
		}
		// Alignment to 4 characters
		s = "";
		for (int i = 0; i < iban.length(); i += 4) {
			s += iban.substring(i, Math.min(iban.length(), i + 4)) + " ";
		}
		return s.trim();
	}

	// --- inner class Banks
	/**
	 * Class to handle the Bankdata file and it's content
	 * 
	 */
	class Banks {

		private static final String BANK_FILENAME = "blz.txt";

		// bankCodeMap and bicMap are filled only with CACHE_ALL, and methodCache with CACHE_ALL or
		// CACHE_METHODS. An empty map sends lookups to the file.
		private Map<String, BankInfoDE> bankCodeMap = new HashMap<String, BankInfoDE>();
		private Map<String, BankInfoDE> bicMap = new HashMap<String, BankInfoDE>();
		private Map<String, Integer> methodCache = new HashMap<String, Integer>();

		private String bankfilepath = "";
		private String characterEncoding = "ISO-8859-1";

		private BankInfoDE lastLoadedBank;

		public Banks() {
			super();
		}

		public BankInfoDE getLastLoadedBank() {
			return lastLoadedBank;
		}

		public BankInfoDE getBankByBankCode(String bankCode) {
			// Once the map is filled, only the map is asked, with no scan of the file.
			this.lastLoadedBank = (this.bankCodeMap.isEmpty() ? searchBank(bankCode, null) : this.bankCodeMap.get(bankCode));
			return this.lastLoadedBank;
		}

		public BankInfoDE getBankByBIC(String bic) {
			this.lastLoadedBank = (this.bicMap.isEmpty() ? searchBank(null, bic) : this.bicMap.get(bic));
			return this.lastLoadedBank;
		}

		// The lookup order is the full map, then the method cache, then a file scan when neither
		// holds the code.
		public int getMethodByBankCode(String bankCode) {
			this.lastLoadedBank = null;
			Integer method = null;
			if (!this.bankCodeMap.isEmpty()) {
				this.lastLoadedBank = this.bankCodeMap.get(bankCode);
				if (this.lastLoadedBank != null) {
					method = this.lastLoadedBank.getMethodNumber();					
				}
			} else if (!this.methodCache.isEmpty()) {
				method = this.methodCache.get(bankCode);
			}

			if (method == null) {
				this.lastLoadedBank = searchBank(bankCode, null);
				if (this.lastLoadedBank != null) {
					method = this.lastLoadedBank.getMethodNumber(); 
				}
			}
			return (method == null ? -1 : method.intValue());
		}

		public boolean setCacheState( int cacheState ) {
			// CACHE_OFF always succeeds. Other states report whether at least one method was
			// loaded.
			if (cacheState == BANKDATA_CACHE_OFF) {
				this.bankCodeMap.clear();
				this.bicMap.clear();
				this.methodCache.clear();
				return true;
			}
			load(cacheState);
			return (this.methodCache.size() > 0);
		}

		public boolean setDatafileLocation( String location ) {
			boolean success = true;
			// An empty location keeps the current path and returns true. A new path is adopted
			// only if blz.txt is readable there.
			if (location.length() != 0) {
				success = false;
				File bankfile_handle = new File(location,BANK_FILENAME);

				try {
					if ((bankfile_handle.exists()) & bankfile_handle.canRead()) {
						success = true;
					} else {
						lasterror = ERROR_BANKNUMBERFILE_MISSING;
					}
				} catch (SecurityException e) {
					lasterror = ERROR_BANKNUMBERFILE_MISSING;
				}
				if (success) {
					bankfilepath = location;
				}
			}
			return success;
		}

		public void setCharacterEncoding( String characterEncoding ) {
			this.characterEncoding = characterEncoding;
		}

		public int getCacheSize() {
			return this.methodCache.size();
		}

		public int load( int cacheState ) {
			this.bankCodeMap.clear();
			this.bicMap.clear();
			this.methodCache.clear();

			String line;
			String[] k;

			BufferedReader dataReader = getDataReader();
			// Open file and read data
			if (dataReader != null) {
				try {
					while ((line = dataReader.readLine()) != null) {
						if (line.length() > 0) {
							k = line.split(";");
							if (k.length >= 5) {
								// Lines need at least five fields, with the method in field 4.
								// Lines starting with "****" are skipped.
								if (!k[0].startsWith("****")) {
									if (cacheState == BANKDATA_CACHE_ALL) {
										BankInfoDE bank = new BankInfoDE(line); 
										this.bankCodeMap.put(k[0], bank);
										// For duplicate bank numbers or BICs, the later line wins.
										if (bank.hasEnhancedData()) {
											this.bicMap.put(bank.getBic(), bank);
										}
									}
									try {
										// A non-numeric method field leaves the bank out of
										// methodCache but keeps it in the maps.
										this.methodCache.put(k[0], Integer.parseInt(k[4]));
									} catch (NumberFormatException nfe) {}
								}
							}
						}
					}
				} catch (IOException e) {
					lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
				}
				try {
					if (dataReader != null) {
						dataReader.close();
					}
				} catch (IOException e) {
				}
			}
			return this.methodCache.size();
		}

		private BankInfoDE searchBank( String banknumber, String bic ) {
			this.lastLoadedBank = null;
			if ((banknumber == null  ||  banknumber.length() == 0)  && (bic == null  ||  bic.length() == 0)) {
				lasterror = ERROR_BANKNUMBER_MISSING;
				return null;
			}
			BufferedReader dataReader = getDataReader();
			// Open file and read data
			if (dataReader != null) {
				try {
					String line = "";
					while ((line = dataReader.readLine()) != null) {
						if (line.startsWith("********")) {
							continue;
						}
						if (banknumber != null) {
							// A bank number matches as a prefix of a line longer than eight
							// characters, and the first match wins.
							if (line.length() > 8  &&  line.startsWith(banknumber)) {
								lastLoadedBank = new BankInfoDE(line);
								break;
							}
						} else {
							BankInfoDE bank = new BankInfoDE(line);
							// The BIC scan stops at the first line without enhanced data.
							if (!bank.hasEnhancedData()) {
								break;
							}
							if (bic.equals(bank.getBic())) {
								lastLoadedBank = bank;
								break;
							}
						}
					}
				} catch (IOException e) {
					lasterror = ERROR_BANKNUMBERFILE_CORRUPT;
				}
				try {
					if (dataReader != null) {
						dataReader.close();
					}
				} catch (IOException e) {
				}
			}
			// ERROR_BANKNUMBER_UNKNOWN is set only when no earlier error was recorded.
			if ((this.lastLoadedBank == null) && (lasterror == ERROR_NO_ERROR)) {
				lasterror = ERROR_BANKNUMBER_UNKNOWN;
			}
			return this.lastLoadedBank;
		}

		private BufferedReader getDataReader() {
			BufferedReader datareader = null;
			InputStream bankfile = null;
			try {
				// Without a location, the classpath resource "/blz.txt" is used first, then
				// blz.txt in the working directory.
				if (bankfilepath.length() == 0) {
					// first use the bank file on the classpath, fallback to local file
					bankfile = this.getClass().getResourceAsStream("/"+BANK_FILENAME);
		            if ( bankfile == null ) {
		            	bankfile = new FileInputStream( new File( BANK_FILENAME ) );
		            }
				} else {
					bankfile = new FileInputStream( new File(bankfilepath,BANK_FILENAME) );
				}
				// The caller owns the reader and must close it. On failure the result is null and
				// lasterror says why.
				datareader = new BufferedReader(new InputStreamReader(bankfile, characterEncoding));
			} catch (UnsupportedEncodingException e) {
				lasterror = ERROR_UNKNOWN_CHARACTER_ENCODING;
				try {
					bankfile.close();
				} catch (IOException ioe) {
				}
			} catch (FileNotFoundException e) {
				lasterror = ERROR_BANKNUMBERFILE_MISSING;
			}
			return datareader;
		}

	}
}
