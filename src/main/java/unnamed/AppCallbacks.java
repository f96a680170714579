package unnamed;

/** Marker interface of the request builders and the main canvas. */
public interface AppCallbacks
{
}
