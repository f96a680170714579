package unnamed;

/** Marker interface of the program's list items, screens and stores. */
public interface ItemCallback
{
}
