/*
 * Tracks a revision number and the last server sync time, handing the date out as a copy.
 */
package app.keystore;

import java.util.Date;

public class SyncState {
  private Date lastSyncDate;
  private int revision;

  public Date getLastServerSyncDate() {
    return lastSyncDate != null ? new Date(lastSyncDate.getTime()) : null;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  public void setLastSyncDate(long timeMillis) {
    // -1 means no time: it leaves any earlier date unchanged.
    if (timeMillis != -1L) {
      this.lastSyncDate = new Date(timeMillis);
    }
  }

  public int getRevision() {
    return revision;
  }
}
