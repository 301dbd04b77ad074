package std;

import java.util.HashMap;

/**
 * State transition diagram: for each state the events it handles, with the next state and the
 * action to run. An event the current state does not handle leaves the state as it is and
 * gives the default action.
 */
public class STD {
	private final HashMap<Integer, Integer>[] next_states;
	private final HashMap<Integer, StateAction>[] actions;
	private final StateAction default_action;
	private final int begin_state;
	private int state;

	@SuppressWarnings("unchecked")
	public STD(int number_of_states, StateAction default_action, int begin_state) {
		next_states=new HashMap[number_of_states];
		actions=new HashMap[number_of_states];
		for (int index=0; index<number_of_states; index++){
			next_states[index]=new HashMap<Integer, Integer>();
			actions[index]=new HashMap<Integer, StateAction>();
		}
		this.default_action=default_action;
		this.begin_state=begin_state;
		state=begin_state;
	}

	public synchronized void AddTransition(int state, int event, int next_state, StateAction action) {
		next_states[state].put(event, next_state);
		actions[state].put(event, action);
	}

	/**
	 * moves to the next state of the event and returns its action
	 */
	public synchronized StateAction LookUp(int event) {
		if (!actions[state].containsKey(event))
			return default_action;
		StateAction action=actions[state].get(event);
		state=next_states[state].get(event);
		return action;
	}

	public synchronized int GetState() {
		return state;
	}

	public synchronized void GotoBeginState() {
		state=begin_state;
	}
}
