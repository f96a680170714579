/*
 * Holds an integer connection state, starting at 2 (Offline), and maps it to a display name.
 */
package unnamed;

public final class ConnectionStatus implements UiCommands, DownloadListener {
	public int state = 2;
	public int stateVersion = -1;
	public String label;

	public final void setState(final int newState) {
		this.state = newState;
		// Every call resets stateVersion to -1, its initial value, even when newState equals the
		// current state.
		this.stateVersion = -1;
	}

	public final String getStateName() {
		switch (this.state) {
		case 0:
			return ">>>>>";
		case 1:
			return "Online";
		case 2:
			return "Offline";
		// Any state outside 0 to 2 maps to a placeholder name.
		default:
			return "???";
		}
	}

	public final String getLabel() {
		return this.label;
	}
}
