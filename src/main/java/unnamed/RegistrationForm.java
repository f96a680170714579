/*
 * Builds and drives a MIDP form that registers a new account, asks for a password, or logs in,
 * depending on the mode passed to setMode. setMode rebuilds every item and swaps the commands for
 * that mode. It must run before any command arrives, because commandAction and validateInput read
 * the fields it creates. When a command fires, commandAction checks the input through
 * validateInput, which writes inline errors and shows a notice, and then passes the result on as
 * ServerEvent objects to AppContext or the Navigator. itemStateChanged keeps the phone text
 * prefixed with the dialing code of the chosen country, using the name-to-prefix table that
 * buildCountryNames fills in static fields.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// unnamed.RegistrationForm: 회원가입/로그인 폼
public final class RegistrationForm
	extends Screen.BaseScreen
	implements CommandListener, ItemStateListener {
	/**
	 * Records every command press in commandAction; set once in the static block at the end of the
	 * class.
	 */
	private static UsageLogger analytics;

	private static LocalizedStrings messages;

	/**
	 * Receives exit requests, screen-name lookups and the login events built in commandAction.
	 */
	public Navigator navigator; // 네비게이터 참조

	public Command exitCommand;

	/**
	 * continueCommand is shown only in SELECT_MODE, loginCommand only in LOGIN_MODE, and
	 * submitCommand only in REGISTER_MODE for unregistered users; commandAction tells them apart
	 * by identity, so each must stay the same object while it is on screen.
	 */
	public Command continueCommand;
	public Command loginCommand;
	public Command submitCommand;

	/**
	 * Null whenever the form is not in REGISTER_MODE; validateInput and commandAction rely on that
	 * null to skip the phone check and read phoneItem instead.
	 */
	private TextField phoneField = null;
	private TextField nameField = null;
	private TextField passwordField = null;

	/**
	 * Read-only display of the stored phone number, used outside REGISTER_MODE.
	 */
	private StringItem phoneItem = null;
	private StringItem nameItem = null;

	/**
	 * Empty items placed under the inputs, filled with error text by validateInput and cleared
	 * again once that input passes.
	 */
	private StringItem nameError = null;
	private StringItem passwordError = null;
	private StringItem phoneError;

	/**
	 * Popup whose indexes line up with countryNames and countryCodes; index 0 is the selection
	 * prompt with an empty prefix.
	 */
	private ChoiceGroup countryChoice;

	public boolean autoLogin; // 자동 로그인 여부

	public String pendingMessage = null; // 표시할 메세지

	private int mode; // 현재 폼 모드
	/**
	 * Copied from the password field only after validation succeeds, so submitPassword stores
	 * nothing until a submit has passed.
	 */
	public String password; // 비밀번호
	/**
	 * Maps each localized country name to its dialing prefix; static, rebuilt by buildCountryNames
	 * and set to null once a registration is sent.
	 */
	private static Hashtable<String, String> countryPrefixes;
	private String[] countryNames;
	/**
	 * Dialing prefixes in the same order as the country keys in buildCountryNames; setMode looks a
	 * preset code up in it.
	 */
	public static ClipList countryCodes;

	/**
	 * Prefix that itemStateChanged last put in front of the phone text, so the next country change
	 * can strip it before adding the new one.
	 */
	private String lastCountryPrefix = null;

	public boolean isRegistered; // 회원 여부

	/**
	 * Appended to every field label so that the input starts on the line below its label.
	 */
	private static String labelSeparator = ":\n";

	/**
	 * Mode numbers accepted by setMode; any other number adds and removes no commands but still
	 * builds the read-only phone item, the heading and, for unregistered users, the name field.
	 */
	private final static int SELECT_MODE = 1;

	private final static int LOGIN_MODE = 2;
	private final static int REGISTER_MODE = 3;
	public static int defaultMode = REGISTER_MODE;

	/**
	 * Filled by setPresetPhone; setMode only tests presetPhone for null and uses presetCountryCode
	 * to pick the country and seed the phone text.
	 */
	private String presetPhone;
	private String presetCountryCode;

	/**
	 * Starts with the continue and exit commands and registers this form as its own command and
	 * item listener; no items exist until setMode is called.
	 */
	public RegistrationForm(Navigator navigator) {
		super(1, "");
		this.navigator = navigator;
		autoLogin = false;

		continueCommand = AppContext.nextCommand;
		exitCommand = AppContext.getExitCommand();

		addCommand(continueCommand);
		addCommand(exitCommand);

		setCommandListener(this);
		setItemStateListener(this);
	}

	/**
	 * Rebuilds the whole form for one mode. deleteAll drops every item first, so each call creates
	 * new fields and any text typed before is lost. Items are appended in a fixed order: message,
	 * heading, phone, name, name error line, password and password error line.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		deleteAll();

		switch (this.mode) {
		case SELECT_MODE:
			removeCommand(loginCommand);
			removeCommand(submitCommand);

			addCommand(continueCommand);

			break;
		case LOGIN_MODE:
			removeCommand(continueCommand);
			removeCommand(submitCommand);

			// Created on first use and kept, so later calls add back the same object that
			// commandAction compares against.
			if (loginCommand == null) {
				loginCommand = new Command(LocalizedStrings.get("CMD_LOGIN"),
						Command.SCREEN, 0);
			}

			addCommand(loginCommand);

			break;
		case REGISTER_MODE:
			removeCommand(continueCommand);
			removeCommand(loginCommand);

			// Registered users get no submit command. Otherwise a new one is created on every
			// call, in place of the one before.
			removeCommand(submitCommand);
			if (!isRegistered) {
				submitCommand = new Command(LocalizedStrings.get("CMD_LOGIN"),
						Command.SCREEN, 0);
				addCommand(submitCommand);
			}
		}

		// A pending message is shown once and then cleared: unregistered users see it as a large
		// bold heading inside the form, registered users as a notice over this screen.
		boolean hasMessage = pendingMessage != null;

		if (!isRegistered && hasMessage) {
			StringItem title = new StringItem(null, pendingMessage,
					StringItem.PLAIN);

			title.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE));
			title.setLayout(StringItem.LAYOUT_TOP | StringItem.LAYOUT_NEWLINE_AFTER);

			append(title);
			pendingMessage = null;
		}
		else if (isRegistered && hasMessage) {
			AppContext.showNoticeOn(pendingMessage, toDisplayable());
			pendingMessage = null;
		}

		// Stored values are shown read-only outside REGISTER_MODE; the password field always
		// starts empty.
		String phoneValue = LoginSettings.getPhoneNumber();
		String nameValue = LoginSettings.getUserName();
		String passwordValue = "";

		// Every mode except LOGIN_MODE gets the underlined registration heading.
		if (this.mode != LOGIN_MODE) {
			StringItem title = new StringItem(null,
					LocalizedStrings.get("REGISTRATION"), StringItem.PLAIN);

			title.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED,
					Font.SIZE_LARGE));
			title.setLayout(StringItem.LAYOUT_TOP | StringItem.LAYOUT_NEWLINE_AFTER);

			append(title);
		}

		if (this.mode == REGISTER_MODE) { // 폰 번호, 국가코드
			phoneField = new TextField(LocalizedStrings.get("PHONE_NUMBER")
					+ labelSeparator, null, 20, TextField.PHONENUMBER);

			// Must run before the indexOf lookup below, because it replaces the static
			// countryCodes list that the lookup reads.
			countryNames = buildCountryNames();

			countryChoice = new ChoiceGroup(
					LocalizedStrings.get("COUNTRY") + labelSeparator, ChoiceGroup.POPUP,
					countryNames, null);

			// With a preset, the phone field is seeded with the country code rather than the
			// preset number, and the matching country is selected; if the code is not in the list,
			// the field stays empty. Without a preset, index 0 (the prompt) is selected, which
			// validateInput rejects until the user picks a country.
			if (presetPhone != null) {
				int presetIndex = countryCodes.indexOf(presetCountryCode);

				if (presetIndex > -1) {
					phoneField.setString(presetCountryCode);
					countryChoice.setSelectedIndex(presetIndex, true);
				}
			}
			else {
				boolean[] selections = new boolean[countryNames.length];

				selections[0] = true;
				countryChoice.setSelectedFlags(selections);
			}

			countryChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
			append(countryChoice);
			phoneField.setInitialInputMode("IS_LATIN_DIGITS");
			append(phoneField);
			// Created blank; validateInput writes the joined phone and country messages here.
			phoneError = new StringItem(null, "");
			append(phoneError);
		}
		else {
			// The register mode's field is gone from the form, so it is dropped too.
			phoneField = null;
			phoneItem = new StringItem(LocalizedStrings.get("PHONE_NUMBER")
					+ labelSeparator, phoneValue);
			append(phoneItem);
		}

		// A name field is built only for unregistered users outside LOGIN_MODE; in LOGIN_MODE a
		// stored non-empty name is shown read-only instead.
		if (this.mode != LOGIN_MODE) { // 이름 입력
			if (!isRegistered) {
				nameField = new TextField(LocalizedStrings.get("ENTER_NAME")
						+ labelSeparator, null, 255, TextField.NON_PREDICTIVE);
				nameField.setInitialInputMode("IS_LATIN");
				nameField.setConstraints(TextField.INITIAL_CAPS_WORD);
				append(nameField);
			}
		}
		else if (!nameValue.equals("")) {
			nameItem = new StringItem(LocalizedStrings.get("NAME") + labelSeparator, nameValue);
			append(nameItem);
		}

		// Appended in every mode, because validateInput clears it even when no name field exists.
		nameError = new StringItem(null, "");
		append(nameError);
		// A maximum size of 16 matches the upper limit validateInput enforces; SELECT_MODE asks
		// the user to choose a password, other modes ask them to enter one.
		passwordField = new TextField(LocalizedStrings.get(this.mode != SELECT_MODE ?
				"PASSWORD" : "CHOOSE_PASSWORD") + labelSeparator,
				passwordValue, 16, TextField.ANY);
		passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		passwordField.setConstraints(TextField.NON_PREDICTIVE);
		append(passwordField);
		passwordError = new StringItem(null, "");
		append(passwordError);
	}

	/**
	 * Checks the name, then the phone and country, then the password, and stops at the first group
	 * that fails, so only one group's error is shown at a time. Each failure writes its inline
	 * error, shows a notice through showError and returns false; only a true result lets
	 * commandAction send anything.
	 */
	private boolean validateInput() {
		boolean invalidPasswordLength = false;
		boolean invalidPasswordChars = false;

		boolean invalidPhone = false;
		String password = passwordField.getString();

		// Whitespace-only names fail: "  " trims to "" and is rejected.
		if (nameField != null) { // 이름 입력
			String name = nameField.getString();

			if (name.trim().equals("")) {
				nameError.setFont(Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_SMALL));
				nameError.setText(LocalizedStrings.get("ERR_INVALID_NAME"));
				showError(LocalizedStrings.get("ERR_INVALID_NAME"));

				return false;
			}
		}

		nameError.setText("");

		if (phoneField != null) { // 폰 번호 입력
			String phone = phoneField.getString();
			StringBuffer errMsg = new StringBuffer();

			// Needs at least seven characters, each a digit, '-', '(' or ')'. For example
			// "555-1234" passes, while "+1 5551234" fails on the '+'; spaces fail too.
			if (phone.length() >= 7) {
				for (int i = 0; i < phone.length(); i++) {
					char ch;

					if (!Character.isDigit(ch = phone.charAt(i)) && ch != '-' &&
							ch != '(' && ch != ')') {
						invalidPhone = true;
						phoneError.setFont(Font.getFont(Font.FACE_SYSTEM,
								Font.STYLE_BOLD, Font.SIZE_SMALL));
						errMsg.append(LocalizedStrings.get("ERR_INVALID_PHONE_CHARS"));

						break;
					}
				}
			}
			else {
				invalidPhone = true;
				errMsg.append(LocalizedStrings.get("ERR_INVALID_PHONE"));
			}

			// A chosen country requires the number to begin with its prefix; itemStateChanged
			// normally adds it, so this fails mainly when the prefix was edited away. Messages
			// from several phone problems are joined with a single space.
			if (countryChoice.getSelectedIndex() > 0) { // 국가 코드
				int selected = countryChoice.getSelectedIndex();
				String countryName = countryNames[selected];
				String countryPrefix = countryPrefixes.get(countryName);
				String phoneNumber = phoneField.getString();

				if (!phoneNumber.startsWith(countryPrefix)) {
					if (invalidPhone) {
						errMsg.append(' ');
					}
					else {
						invalidPhone = true;
					}

					errMsg.append(LocalizedStrings.get("ERR_NO_COUNTRY_PHONE"));
				}
			}

			// Index 0 is the prompt entry, so leaving it selected is always an error, even for an
			// otherwise valid number.
			if (countryChoice.getSelectedIndex() == 0) {
				if (invalidPhone) {
					errMsg.append(' ');
				}
				else {
					invalidPhone = true;
				}

				errMsg.append(LocalizedStrings.get("ERR_CHOOSE_COUNTRY"));
			}

			if (invalidPhone) {
				phoneError.setText(errMsg.toString());
				showError(errMsg.toString());

				return false;
			}
			else {
				phoneError.setText("");
			}
		}

		// Length must be 4 to 16 and every character an ASCII letter or digit. "abc" fails on
		// length, "ab_cd" on the underscore, and "a_b" on both, with the two messages appended
		// after the error label without a separator.
		if (password.length() < 4 || password.length() > 16) {
			invalidPasswordLength = true;
		}

		for (int i = 0; i < password.length(); i++) { // 비밀번호 문자 검사
			char ch;

			if (!Character.isDigit(ch = password.charAt(i)) &&
					(ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
				invalidPasswordChars = true;

				break;
			}
		}

		if (invalidPasswordChars || invalidPasswordLength) {
			passwordError.setFont(Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_BOLD, Font.SIZE_SMALL));

			StringBuffer errMsg = new StringBuffer(LocalizedStrings.get("ERROR_LABEL"))
			.append(':').append(' ');

			if (invalidPasswordLength) {
				errMsg.append(LocalizedStrings.get("ERR_INVALID_PASSWORD_LENGTH"));
			}

			if (invalidPasswordChars) {
				errMsg.append(LocalizedStrings.get("ERR_INVALID_PASSWORD_LETTER"));
			}

			passwordError.setText(errMsg.toString());
			showError(errMsg.toString());

			return false;
		}
		else {
			passwordError.setText("");

			return true;
		}
	}

	/**
	 * Shows the message as a notice over this screen, in addition to the inline error item.
	 */
	private void showError(String msg) {
		AppContext.showNoticeOn(msg, toDisplayable());
	}

	/**
	 * Logs the press first, then branches on command identity: exit, continue or submit, and any
	 * other command falls through to the login path at the end.
	 */
	public final void commandAction(Command c, Displayable s) {
		analytics.log("BUTTON_CLICKED", null, navigator.screenName(s),
				Navigator.buildParams(c, null, null));

		// Reads the phone before branching; outside REGISTER_MODE it comes from the read-only
		// item.
		String phone = phoneField != null ? phoneField.getString() : phoneItem
		.getText();

		if (c == exitCommand) {
			analytics.log("EXIT_REQUESTED", new String[] {
				"EXIT_MENU"
			}, null, null);
			navigator.exit();

			return;
		}
		else if (c == continueCommand || c == submitCommand) {
			// Invalid input ends the handler here, since the errors are already on screen.
			if (validateInput()) {
				// Kept for submitPassword, which saves it later.
				password = passwordField.getString();

				AppContext.sendEvent(new ServerEvent(52,
						LocalizedStrings.get("PROGRESS_LOGGING_IN")));

				// SELECT_MODE sends the name (the trimmed typed name or the stored one) with the
				// new password, and moves on only when a session key is already stored; with an
				// empty key the method just returns.
				if (mode == SELECT_MODE) {
					AppContext.dispatchEvent(new ServerEvent(28,
							new Object[] {
								null,
								nameField != null ? nameField.getString().trim()
										: LoginSettings.getUserName(),
								password,
								new Integer(15),
								Boolean.FALSE
							}));
					AppContext.getLoginSettings().setLoginState(2);

					if (!LoginSettings.getSessionKey().equals("")) {
						navigator.handleEvent(new ServerEvent(29, this));

						return;
					}
				}
				else if (mode == REGISTER_MODE) {
					// Keeps only digits and drops a '0' only when it is the very first character:
					// "0123-4567" becomes "1234567", but "(0)12" keeps its zero and becomes "012",
					// because the '(' sits at index 0.
					StringBuffer digits = new StringBuffer();

					// 숫자만 남기고 맨 앞의 0은 뺀다
					for (int i = 0; i < phone.length(); i++) {
						char ch;

						if (Character.isDigit(ch = phone.charAt(i)) &&
								(i != 0 || ch != '0')) {
							digits.append(ch);
						}
					}

					AppContext.dispatchEvent(new ServerEvent(65, new String[] {
								digits.toString(),
								nameField.getString(),
								password
							}));

					// Releases the country tables once the registration is sent; itemStateChanged
					// reads them, so they exist again only after the next setMode into
					// REGISTER_MODE rebuilds them.
					countryPrefixes = null;
					countryNames = null;
					countryChoice = null;

					return;
				}
			}

			// Reached after failed validation, after SELECT_MODE without a session key, and for
			// any other mode.
			return;
		}

		// A typed password replaces the stored credentials together with the phone; an empty field
		// falls back to the stored password and leaves the credentials unchanged.
		String loginPassword = passwordField.getString();

		if (loginPassword != null && !loginPassword.equals("")) {
			AppContext.getLoginSettings().setCredentials(phone, passwordField.getString());
		}
		else {
			loginPassword = LoginSettings.getPassword();
		}

		// Shows progress before the login event is handed to the navigator.
		AppContext.sendEvent(new ServerEvent(42, new Object[] {
					LocalizedStrings.get("PROGRESS_LOGGING_IN"),
					null,
					Boolean.FALSE,
					Boolean.TRUE,
					Boolean.TRUE,
					null
				}));

		// Auto login sends the server address instead of the phone and password.
		if (autoLogin) {
			navigator.handleEvent(new ServerEvent(8, new String[] {
						AppContext.getServerAddress(),
						"0"
					}));
		}
		else {
			// Sends the phone and password as strings, followed by two fixed "0" entries.
			navigator.handleEvent(new ServerEvent(2, new String[] {
						phone,
						loginPassword,
						"0",
						"0"
					}));
		}
	}

	/**
	 * Only the country popup triggers work: the previous prefix is stripped, then the new one is
	 * prepended unless the number already starts with it. If the last prefix was "44" and the
	 * field holds "44123", choosing an entry whose prefix is "33" gives "33123", and an empty
	 * field becomes just "33". The prompt entry maps to "", which leaves the stripped number bare.
	 */
	public final void itemStateChanged(Item item) {
		if (item instanceof ChoiceGroup) {
			String phone = phoneField.getString();

			// On the first change lastCountryPrefix is null, so nothing is stripped and a number
			// typed before choosing a country keeps its text.
			if (lastCountryPrefix != null && phone.startsWith(lastCountryPrefix)) {
				phone = phone.substring(lastCountryPrefix.length(), phone.length());
			}

			int countryIndex = countryChoice.getSelectedIndex();
			String countryName = countryNames[countryIndex];
			String countryCode = countryPrefixes.get(countryName);

			if (phone.equals("")) {
				phone = countryCode;
			}
			else {
				if (!phone.startsWith(countryCode)) {
					phone = countryCode + phone;
				}
			}

			phoneField.setString(phone);
			lastCountryPrefix = countryCode;
		}
	}

	/**
	 * Stores the password captured by the last successful validation; does nothing before one has
	 * happened.
	 */
	public final void submitPassword() {
		if (password != null) {
			AppContext.getLoginSettings().setPassword(password);
		}
	}

	/**
	 * Expects a String; the next setMode shows the message and clears it.
	 */
	public final void setPendingMessage(Object message) {
		pendingMessage = (String) message;
	}

	/**
	 * Localizes each key and pairs it by position with the prefix at the same index of
	 * countryCodes, so both lists must keep the same order and length; the first pair is the
	 * selection prompt with an empty prefix. The names are returned in list order for the popup,
	 * so a popup index maps straight to countryNames and countryCodes.
	 */
	private static String[] buildCountryNames() {
		String[] countryCodeKeys = {
			"CMD_SELECT",
			"COUNTRY_CODE_USA_CANADA",
			"COUNTRY_CODE_UNITED_KINGDOM",
			"COUNTRY_CODE_INDIA",
			"COUNTRY_CODE_FRANCE",
			"COUNTRY_CODE_AFGHANISTAN",
			"COUNTRY_CODE_ALBANIA",
			"COUNTRY_CODE_ALGERIA",
			"COUNTRY_CODE_AMERICAN_SAMOA",
			"COUNTRY_CODE_ANDORRA",
			"COUNTRY_CODE_ANGOLA",
			"COUNTRY_CODE_ANGUILLA",
			"COUNTRY_CODE_ANTIGUA",
			"COUNTRY_CODE_ARGENTINA",
			"COUNTRY_CODE_ARMENIA",
			"COUNTRY_CODE_ARUBA",
			"COUNTRY_CODE_ASCENSION_ISLAND",
			"COUNTRY_CODE_AUSTRALIA",
			"COUNTRY_CODE_AUSTRALIAN_EXTERNAL_TERRITORIES",
			"COUNTRY_CODE_AUSTRIA",
			"COUNTRY_CODE_AZERBAIJAN",
			"COUNTRY_CODE_BAHAMAS",
			"COUNTRY_CODE_BAHRAIN",
			"COUNTRY_CODE_BANGLADESH",
			"COUNTRY_CODE_BARBADOS",
			"COUNTRY_CODE_BELARUS",
			"COUNTRY_CODE_BELGIUM",
			"COUNTRY_CODE_BELIZE",
			"COUNTRY_CODE_BENIN",
			"COUNTRY_CODE_BERMUDA",
			"COUNTRY_CODE_BHUTAN",
			"COUNTRY_CODE_BOLIVIA",
			"COUNTRY_CODE_BOSNIA_AND_HERCEGOVINA",
			"COUNTRY_CODE_BOTSWANA",
			"COUNTRY_CODE_BRAZIL",
			"COUNTRY_CODE_BRITISH_VI",
			"COUNTRY_CODE_BRUNEI_DARUSSALM",
			"COUNTRY_CODE_BULGARIA",
			"COUNTRY_CODE_BURKINA_FASO",
			"COUNTRY_CODE_BURUNDI",
			"COUNTRY_CODE_CAMBODIA",
			"COUNTRY_CODE_CAMEROON",
			"COUNTRY_CODE_CAPE_VERDI",
			"COUNTRY_CODE_CAYMAN_ISLANDS",
			"COUNTRY_CODE_CENTRAL_AFRICAN_REPUBLIC",
			"COUNTRY_CODE_CHAD",
			"COUNTRY_CODE_CHILE",
			"COUNTRY_CODE_CHINA_PEOPLES_REPUBLIC",
			"COUNTRY_CODE_CHINA_TAIWAN",
			"COUNTRY_CODE_COLOMBIA",
			"COUNTRY_CODE_COMOROS_AND_MAYOTTE",
			"COUNTRY_CODE_CONGO",
			"COUNTRY_CODE_COOK_ISLANDS",
			"COUNTRY_CODE_COSTA_RICA",
			"COUNTRY_CODE_CROATIA",
			"COUNTRY_CODE_CUBA",
			"COUNTRY_CODE_CYPRUS",
			"COUNTRY_CODE_CZECH_REPUBLIC",
			"COUNTRY_CODE_DENMARK",
			"COUNTRY_CODE_DIEGO_GARCIA",
			"COUNTRY_CODE_DJIBOUTI",
			"COUNTRY_CODE_DOMINCA",
			"COUNTRY_CODE_DOMINICAN_REPUBLIC",
			"COUNTRY_CODE_ECUADOR",
			"COUNTRY_CODE_EGYPT",
			"COUNTRY_CODE_EL_SALVADOR",
			"COUNTRY_CODE_EQUATORIAL_GUINEA",
			"COUNTRY_CODE_ERITREA",
			"COUNTRY_CODE_ESTONIA",
			"COUNTRY_CODE_ETHIOPIA",
			"COUNTRY_CODE_FALKLAND_ISLANDS",
			"COUNTRY_CODE_FAROE_FAEROE_ISLANDS_DENMARK",
			"COUNTRY_CODE_FIJI",
			"COUNTRY_CODE_FINLAND",
			"COUNTRY_CODE_FRENCH_ANTILLES",
			"COUNTRY_CODE_FRENCH_GUIANA",
			"COUNTRY_CODE_GABON_GABONESE_REPUBLIC",
			"COUNTRY_CODE_GAMBIA",
			"COUNTRY_CODE_GEORGIA",
			"COUNTRY_CODE_GERMANY",
			"COUNTRY_CODE_GHANA",
			"COUNTRY_CODE_GIBRALTAR",
			"COUNTRY_CODE_GREECE",
			"COUNTRY_CODE_GREENLAND",
			"COUNTRY_CODE_GRENADA_CARRICOU",
			"COUNTRY_CODE_GUAM",
			"COUNTRY_CODE_GUATEMALA",
			"COUNTRY_CODE_GUINEA",
			"COUNTRY_CODE_GUINEA_BISSAU",
			"COUNTRY_CODE_GUYANA",
			"COUNTRY_CODE_HAITI",
			"COUNTRY_CODE_HONDURAS",
			"COUNTRY_CODE_HONG_KONG",
			"COUNTRY_CODE_HUNGARY",
			"COUNTRY_CODE_ICELAND",
			"COUNTRY_CODE_INDONESIA",
			"COUNTRY_CODE_IRAN",
			"COUNTRY_CODE_IRAQ",
			"COUNTRY_CODE_IRELAND_IRISH_REPUBLIC_EIRE",
			"COUNTRY_CODE_ISRAEL",
			"COUNTRY_CODE_ITALY",
			"COUNTRY_CODE_IVORY_COAST_LA_COTE_DIVOIRE",
			"COUNTRY_CODE_JAMAICA",
			"COUNTRY_CODE_JAPAN",
			"COUNTRY_CODE_JORDAN",
			"COUNTRY_CODE_KENYA",
			"COUNTRY_CODE_KIRIBATI_REPUBLIC_GILBERT_ISLANDS",
			"COUNTRY_CODE_KOREA_REPUBLIC_OF_SOUTH_KOREA",
			"COUNTRY_CODE_KUWAIT",
			"COUNTRY_CODE_KYRGYZ_REPUBLIC",
			"COUNTRY_CODE_LAOS",
			"COUNTRY_CODE_LATVIA",
			"COUNTRY_CODE_LEBANON",
			"COUNTRY_CODE_LESOTHO",
			"COUNTRY_CODE_LIBERIA",
			"COUNTRY_CODE_LIBYA",
			"COUNTRY_CODE_LIECHTENSTEIN",
			"COUNTRY_CODE_LITHUANIA",
			"COUNTRY_CODE_LUXEMBOURG",
			"COUNTRY_CODE_MACAO",
			"COUNTRY_CODE_MACEDONIA",
			"COUNTRY_CODE_MADAGASCAR",
			"COUNTRY_CODE_MALAWI",
			"COUNTRY_CODE_MALAYSIA",
			"COUNTRY_CODE_MALDIVES",
			"COUNTRY_CODE_MALI",
			"COUNTRY_CODE_MALTA",
			"COUNTRY_CODE_MARSHALL_ISLANDS",
			"COUNTRY_CODE_MARTINIQUE_FRENCH_ANTILLES",
			"COUNTRY_CODE_MAURITANIA",
			"COUNTRY_CODE_MAURITIUS",
			"COUNTRY_CODE_MAYOLTE",
			"COUNTRY_CODE_MEXICO",
			"COUNTRY_CODE_MICRONESIA_FS_OF_POLYNESIA",
			"COUNTRY_CODE_MOLDOVA",
			"COUNTRY_CODE_MONACO",
			"COUNTRY_CODE_MONGOLIA",
			"COUNTRY_CODE_MONTSERRAT",
			"COUNTRY_CODE_MOROCCO",
			"COUNTRY_CODE_MOZAMBIQUE",
			"COUNTRY_CODE_MYANMAR_FORMER_BURMA",
			"COUNTRY_CODE_NAMIBIA_FORMER_SOUTH_WEST_AFRICA",
			"COUNTRY_CODE_NAURU",
			"COUNTRY_CODE_NEPAL",
			"COUNTRY_CODE_NETHERLANDS",
			"COUNTRY_CODE_NETHERLANDS_ANTILLES",
			"COUNTRY_CODE_NEW_CALEDONIA",
			"COUNTRY_CODE_NEW_ZEALAND",
			"COUNTRY_CODE_NICARAGUA",
			"COUNTRY_CODE_NIGER",
			"COUNTRY_CODE_NIGERIA",
			"COUNTRY_CODE_NIUE",
			"COUNTRY_CODE_NORTH_KOREA",
			"COUNTRY_CODE_NORTH_MARIANA_ISLANDS_SAIPAN",
			"COUNTRY_CODE_NORWAY",
			"COUNTRY_CODE_OMAN",
			"COUNTRY_CODE_PAKISTAN",
			"COUNTRY_CODE_PALAU",
			"COUNTRY_CODE_PANAMA",
			"COUNTRY_CODE_PAPUA_NEW_GUINEA",
			"COUNTRY_CODE_PARAGUAY",
			"COUNTRY_CODE_PERU",
			"COUNTRY_CODE_PHILIPPINES",
			"COUNTRY_CODE_POLAND",
			"COUNTRY_CODE_PORTUGAL_INCLUDES_AZORES",
			"COUNTRY_CODE_PUERTO_RICO",
			"COUNTRY_CODE_QATAR",
			"COUNTRY_CODE_REUNION_FRANCE",
			"COUNTRY_CODE_ROMANIA",
			"COUNTRY_CODE_RUSSIA_KAZAKHSTAN",
			"COUNTRY_CODE_RWANDA_RWANDESE_REPUBLIC",
			"COUNTRY_CODE_SAIPAN",
			"COUNTRY_CODE_SAN_MARINO",
			"COUNTRY_CODE_SAO_TOME_AND_PRINCIPE",
			"COUNTRY_CODE_SAUDI_ARABIA",
			"COUNTRY_CODE_SENEGAL",
			"COUNTRY_CODE_SERBIA_AND_MONTENEGRO",
			"COUNTRY_CODE_SEYCHELLES",
			"COUNTRY_CODE_SIERRA_LEONE",
			"COUNTRY_CODE_SINGAPORE",
			"COUNTRY_CODE_SLOVAKIA",
			"COUNTRY_CODE_SLOVENIA",
			"COUNTRY_CODE_SOLOMON_ISLANDS",
			"COUNTRY_CODE_SOMALIA",
			"COUNTRY_CODE_SOUTH_AFRICA",
			"COUNTRY_CODE_SPAIN",
			"COUNTRY_CODE_SRI_LANKA",
			"COUNTRY_CODE_ST_HELENA",
			"COUNTRY_CODE_ST_KITTS_NEVIS",
			"COUNTRY_CODE_ST_PIERRE_ET_MIQUELON_FRANCE",
			"COUNTRY_CODE_SUDAN",
			"COUNTRY_CODE_SURINAME",
			"COUNTRY_CODE_SWAZILAND",
			"COUNTRY_CODE_SWEDEN",
			"COUNTRY_CODE_SWITZERLAND",
			"COUNTRY_CODE_SYRIAN_ARAB_REPUBLIC_SYRIA",
			"COUNTRY_CODE_TAHITI_FRENCH_POLYNESIA",
			"COUNTRY_CODE_TAIWAN",
			"COUNTRY_CODE_TAJIKISTAN",
			"COUNTRY_CODE_TANZANIA_INCLUDES_ZANZIBAR",
			"COUNTRY_CODE_THAILAND",
			"COUNTRY_CODE_TOGO_TOGOLESE_REPUBLIC",
			"COUNTRY_CODE_TOKELAU",
			"COUNTRY_CODE_TONGA",
			"COUNTRY_CODE_TRINIDAD_AND_TOBAGO",
			"COUNTRY_CODE_TUNISIA",
			"COUNTRY_CODE_TURKEY",
			"COUNTRY_CODE_TURKMENISTAN",
			"COUNTRY_CODE_TUVALU_ELLICE_ISLANDS",
			"COUNTRY_CODE_UGANDA",
			"COUNTRY_CODE_UKRAINE",
			"COUNTRY_CODE_UNITED_ARAB_EMIRATES",
			"COUNTRY_CODE_URUGUAY",
			"COUNTRY_CODE_UZBEKISTAN",
			"COUNTRY_CODE_VANUATU_NEW_HEBRIDES",
			"COUNTRY_CODE_VATICAN_CITY",
			"COUNTRY_CODE_VENEZUELA",
			"COUNTRY_CODE_VIET_NAM",
			"COUNTRY_CODE_VIRGIN_ISLANDS",
			"COUNTRY_CODE_WALLIS_AND_FUTUNA",
			"COUNTRY_CODE_WESTERN_SAMOA",
			"COUNTRY_CODE_YEMEN_ARAB_REPUBLIC_NORTH_YEMEN",
			"COUNTRY_CODE_ZAIRE",
			"COUNTRY_CODE_ZAMBIA",
			"COUNTRY_CODE_ZIMBABWE"
		};

		// Rebuilt on every call, replacing the static list that earlier lookups used.
		countryCodes = new ClipList(224);

		countryCodes.add("");
		countryCodes.add("1");
		countryCodes.add("44");
		countryCodes.add("91");
		countryCodes.add("33");
		countryCodes.add("93");
		countryCodes.add("355");
		countryCodes.add("213");
		countryCodes.add("684");
		countryCodes.add("376");
		countryCodes.add("244");
		countryCodes.add("1264");
		countryCodes.add("268");
		countryCodes.add("54");
		countryCodes.add("374");
		countryCodes.add("297");
		countryCodes.add("247");
		countryCodes.add("61");
		countryCodes.add("672");
		countryCodes.add("43");
		countryCodes.add("994");
		countryCodes.add("1242");
		countryCodes.add("973");
		countryCodes.add("880");
		countryCodes.add("246");
		countryCodes.add("375");
		countryCodes.add("32");
		countryCodes.add("501");
		countryCodes.add("229");
		countryCodes.add("1441");
		countryCodes.add("975");
		countryCodes.add("591");
		countryCodes.add("387");
		countryCodes.add("267");
		countryCodes.add("55");
		countryCodes.add("284");
		countryCodes.add("673");
		countryCodes.add("359");
		countryCodes.add("226");
		countryCodes.add("257");
		countryCodes.add("855");
		countryCodes.add("237");
		countryCodes.add("238");
		countryCodes.add("345");
		countryCodes.add("236");
		countryCodes.add("235");
		countryCodes.add("56");
		countryCodes.add("86");
		countryCodes.add("886");
		countryCodes.add("57");
		countryCodes.add("269");
		countryCodes.add("242");
		countryCodes.add("682");
		countryCodes.add("506");
		countryCodes.add("385");
		countryCodes.add("53");
		countryCodes.add("357");
		countryCodes.add("420");
		countryCodes.add("45");
		countryCodes.add("246");
		countryCodes.add("253");
		countryCodes.add("767");
		countryCodes.add("1809");
		countryCodes.add("593");
		countryCodes.add("20");
		countryCodes.add("503");
		countryCodes.add("240");
		countryCodes.add("291");
		countryCodes.add("372");
		countryCodes.add("251");
		countryCodes.add("500");
		countryCodes.add("298");
		countryCodes.add("679");
		countryCodes.add("358");
		countryCodes.add("596");
		countryCodes.add("594");
		countryCodes.add("241");
		countryCodes.add("220");
		countryCodes.add("995");
		countryCodes.add("49");
		countryCodes.add("233");
		countryCodes.add("350");
		countryCodes.add("30");
		countryCodes.add("299");
		countryCodes.add("473");
		countryCodes.add("671");
		countryCodes.add("502");
		countryCodes.add("245");
		countryCodes.add("224");
		countryCodes.add("592");
		countryCodes.add("509");
		countryCodes.add("504");
		countryCodes.add("852");
		countryCodes.add("36");
		countryCodes.add("354");
		countryCodes.add("62");
		countryCodes.add("98");
		countryCodes.add("964");
		countryCodes.add("353");
		countryCodes.add("972");
		countryCodes.add("39");
		countryCodes.add("225");
		countryCodes.add("1876");
		countryCodes.add("81");
		countryCodes.add("962");
		countryCodes.add("254");
		countryCodes.add("686");
		countryCodes.add("82");
		countryCodes.add("965");
		countryCodes.add("996");
		countryCodes.add("856");
		countryCodes.add("371");
		countryCodes.add("961");
		countryCodes.add("266");
		countryCodes.add("231");
		countryCodes.add("218");
		countryCodes.add("423");
		countryCodes.add("370");
		countryCodes.add("352");
		countryCodes.add("853");
		countryCodes.add("389");
		countryCodes.add("261");
		countryCodes.add("265");
		countryCodes.add("60");
		countryCodes.add("960");
		countryCodes.add("223");
		countryCodes.add("356");
		countryCodes.add("692");
		countryCodes.add("596");
		countryCodes.add("222");
		countryCodes.add("230");
		countryCodes.add("269");
		countryCodes.add("52");
		countryCodes.add("691");
		countryCodes.add("373");
		countryCodes.add("33");
		countryCodes.add("976");
		countryCodes.add("473");
		countryCodes.add("212");
		countryCodes.add("258");
		countryCodes.add("95");
		countryCodes.add("264");
		countryCodes.add("674");
		countryCodes.add("977");
		countryCodes.add("599");
		countryCodes.add("31");
		countryCodes.add("687");
		countryCodes.add("64");
		countryCodes.add("505");
		countryCodes.add("227");
		countryCodes.add("234");
		countryCodes.add("683");
		countryCodes.add("850");
		countryCodes.add("1670");
		countryCodes.add("47");
		countryCodes.add("968");
		countryCodes.add("92");
		countryCodes.add("680");
		countryCodes.add("507");
		countryCodes.add("675");
		countryCodes.add("595");
		countryCodes.add("51");
		countryCodes.add("63");
		countryCodes.add("48");
		countryCodes.add("351");
		countryCodes.add("1787");
		countryCodes.add("974");
		countryCodes.add("262");
		countryCodes.add("40");
		countryCodes.add("7");
		countryCodes.add("250");
		countryCodes.add("670");
		countryCodes.add("378");
		countryCodes.add("239");
		countryCodes.add("966");
		countryCodes.add("221");
		countryCodes.add("381");
		countryCodes.add("248");
		countryCodes.add("232");
		countryCodes.add("65");
		countryCodes.add("421");
		countryCodes.add("386");
		countryCodes.add("677");
		countryCodes.add("252");
		countryCodes.add("27");
		countryCodes.add("34");
		countryCodes.add("94");
		countryCodes.add("290");
		countryCodes.add("1869");
		countryCodes.add("508");
		countryCodes.add("249");
		countryCodes.add("597");
		countryCodes.add("268");
		countryCodes.add("46");
		countryCodes.add("41");
		countryCodes.add("963");
		countryCodes.add("689");
		countryCodes.add("886");
		countryCodes.add("992");
		countryCodes.add("255");
		countryCodes.add("66");
		countryCodes.add("228");
		countryCodes.add("690");
		countryCodes.add("676");
		countryCodes.add("1868");
		countryCodes.add("216");
		countryCodes.add("90");
		countryCodes.add("993");
		countryCodes.add("688");
		countryCodes.add("256");
		countryCodes.add("380");
		countryCodes.add("971");
		countryCodes.add("598");
		countryCodes.add("998");
		countryCodes.add("678");
		countryCodes.add("379");
		countryCodes.add("58");
		countryCodes.add("84");
		countryCodes.add("1340");
		countryCodes.add("681");
		countryCodes.add("685");
		countryCodes.add("967");
		countryCodes.add("243");
		countryCodes.add("260");
		countryCodes.add("263");

		// Keyed by the localized name: if two keys localize to the same text, the later prefix
		// wins for both popup entries.
		countryPrefixes = new Hashtable<String, String>(countryCodeKeys.length);

		String[] names = new String[countryCodeKeys.length];

		for (int i = 0; i < countryCodeKeys.length; i++) {
			String countryName = LocalizedStrings.get(countryCodeKeys[i]);

			countryPrefixes.put(countryName, (String) countryCodes.get(i));
			names[i] = countryName;
		}

		return names;
	}

	/**
	 * Takes effect only on the next setMode into REGISTER_MODE.
	 */
	public final void setPresetPhone(String phone, String countryCode) {
		presetPhone = phone;
		presetCountryCode = countryCode;
	}

	static {
		// Runs once when the class loads, before any form exists, so commandAction can log without
		// a null check.
		analytics = UsageLogger.getInstance();
		messages = LocalizedStrings.getInstance();
	}
}
