package unnamed;

import javax.microedition.lcdui.TextField;

import unnamed.ScreenView.FormScreen;

/**
 * Form holding a single text field.
 */
public final class TextInputForm extends FormScreen
{
	private TextField

	input;

	public static TextField getInput(TextInputForm form)
	{
		// Static accessor; a null argument throws NullPointerException.
		return form.input;
	}
}
