/*
 * Holds one InteractManager for the whole process, created when the class loads.
 */
package app.interact;

public final class InteractHolder {

	public static final InteractManager instance = new InteractManager();

	public static InteractManager getInstance() {
		return instance;
	}

}
