package unnamed;

import javax.microedition.lcdui.TextField;

import unnamed.ClientApp.AppHost;
import unnamed.ScreenView.FormScreen;

/**
 * Form to get phone number from user to add user to buddies list.
 */
public final class BuddyNumberForm extends FormScreen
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
	public BuddyNumberForm(Handler controller, AppHost app)
	{
		super(1, "");
        // Starts empty, holds at most 15 characters; constraint 3 is TextField.PHONENUMBER.
        numberField = new TextField("Your buddy's mobile number", null, 15, 3);
		append(numberField);
	}

	public static TextField getNumberField(BuddyNumberForm o)
	{
		// Static accessor; a null argument throws NullPointerException.
		return o.numberField;
	}
}
