package app.keystore;

/**
 * Interface for algorithms that can be switched on and off.
 */
public interface Switchable 
{
	boolean isEnabled(boolean encryption);
	
	/**
	 * Only the direction flag is passed, with no separate on or off value.
	 */
	void setEnabled(boolean encryption);
}
