/*
 * Runnable that calls SessionOwner.runScheduledScan for its owner with one fewer attempt; built
 * with attempt 3, it passes 2.
 */
package app.keystore;

public final class ScanRetryTask implements Runnable {
   public final SessionOwner owner;
   public final int attempt;

   public ScanRetryTask(SessionOwner owner, int attempt) {
      this.owner = owner;
      this.attempt = attempt;
   }

   @Override
   public final void run() {
      SessionOwner.runScheduledScan(this.owner, this.attempt - 1);
   }
}
