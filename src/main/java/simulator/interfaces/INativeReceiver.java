package simulator.interfaces;

import simulator.Event;
import simulator.SystemState;

/**
 * Receives the events of a channel from the simulator, after the state they lead to is complete.
 */
public interface INativeReceiver {
	void onReceiveFromModel(Event event, SystemState nextSystemState);
}
