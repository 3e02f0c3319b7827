/*
 * Adapts a Worker to Runnable so run() just calls its execute method.
 */
package app.keystore;

public class CallbackRunner implements Runnable {
  private final Worker handler;

  public CallbackRunner(Worker handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    handler.execute();
  }
}
