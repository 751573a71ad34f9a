package simulator;

/**
 * The state of a data transfer channel in a system state. Channels keep nothing yet; a system
 * state only copies their states.
 */
public class ChannelState implements Cloneable {

	@Override
	public ChannelState clone() {
		return new ChannelState();
	}
}
