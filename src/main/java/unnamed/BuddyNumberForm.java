package unnamed;

import javax.microedition.lcdui.TextField;

import unnamed.Screen.BaseScreen;

/**
 * Form to get phone number from user to add user to buddies list.
 */
public final class BuddyNumberForm extends BaseScreen
{
    /**
     * Phone number to enter.
     */
	private TextField

	numberField = null;

    /**
     * Creates instance.
     * 
     * @param controller Parent
     * @param app Application host
     */
	public BuddyNumberForm(DisplayProvider controller, Navigator app)
	{
		super(1, "");
        // Starts empty, holds at most 15 characters.
        numberField = new TextField("Your buddy's mobile number", null, 15, TextField.PHONENUMBER);
		append(numberField);
	}

	public static TextField getNumberField(BuddyNumberForm form)
	{
		// Static accessor; a null argument throws NullPointerException.
		return form.numberField;
	}
}
