/*
 * A unit of work run through execute that reports completion through isFinished.
 */
package app.keystore;

public interface Worker {
  void execute();

  boolean isFinished();
}
