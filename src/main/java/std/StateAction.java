package std;

/**
 * The action that the state machine returns for an event; it is run on a STD_Timer.
 */
public abstract class StateAction extends STD_TimerTask {
}
