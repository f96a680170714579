/*
 * Form screen that shows one block of text, used for help and intros.
 */
package unnamed;

import javax.microedition.lcdui.Form;

public final class InfoForm extends FormScreen
{
    public InfoForm(HomeScreen home, String contents)
    {
        super(1, "");
        append(contents);
    }
}
