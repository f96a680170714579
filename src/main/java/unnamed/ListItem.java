/*
 * A list entry holding a connection state, a status and a label; loading the class initialises
 * LocalizedStrings.
 */
package unnamed;

public final class ListItem implements ItemCallback, FriendListener
{
     public int connectionState = 2;

     public int status = -1;
    
    public String label = null;

    public ListItem() {} 

    public final String getLabel()
    {
        return label;
    }
   
    static
    {
        LocalizedStrings.getInstance();
    }
}
