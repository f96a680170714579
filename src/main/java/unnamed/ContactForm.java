package unnamed;

import unnamed.ClientApp.AppHost;
import unnamed.ScreenView.FormScreen;

/**
 * A form showing a text together with an index.
 */
public final class ContactForm extends FormScreen
{
    /**
     * Index identifying the shown entry.
     */
    private int index;

    /**
     * Creates instance.
     * 
     * @param controller Parent
     * @param app Application host
     * @param title Title
     * @param text Text
     * @param index Index identifying the shown entry
     */
	public ContactForm(Handler controller, AppHost app, String title, String text, int index)
	{
		super(1, title);
        this.index = index;
        // Only the text is added to the form; the index is kept for callers through getIndex.
        append(text);
    }

    /**
     * Returns the index identifying the shown entry.
     * 
     * @return Index
     */
	public static int getIndex(ContactForm form)
	{
		// Static accessor taking the instance explicitly; a null argument throws
		// NullPointerException.
		return form.index;
	}
}
