/*
 * Keeps an in-memory list of SdkFile objects from the SdkCore backend, and drives deploy, undeploy
 * and default-flag changes on them. Public operations take a caller's file, check its
 * DeployStatus, and resolve it by equals to the stored instance (findFile). They then set flags on
 * that instance and call pushPendingFiles, which sends every dirty file to the backend.
 * addOrUpdateFile merges sync responses into the list and reacts to the reported status, while
 * reloadFiles replaces the list with the backend's reader list. Several methods hold backendLock
 * while reading or changing the list. Backend SdkDetailedException and the file-package
 * FileException are rethrown as this package's FileException with the same status.
 */
package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.core.SdkDetailedException;
import com.telmerex.mobile.sdk.file.DeployStatus;
import com.telmerex.mobile.sdk.file.FileDefinitionId;
import com.telmerex.mobile.sdk.file.FileName;
import com.telmerex.mobile.sdk.file.SdkFile;
import com.telmerex.mobile.sdk.model.FileRequest;
import com.telmerex.mobile.sdk.model.SyncResponse;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.neonfile.NeonFileConverter;
import com.telmerex.mobile.sdk.types.DefaultMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileManager {
  /**
   * Receives every state change made here and supplies file lists for reloadFiles, getAllFileInfos
   * and getFilesByState.
   */
  private final SdkCore backend;
  /**
   * Raw list of SdkFile; contains, indexOf and the find methods rely on SdkFile.equals, and
   * reloadFiles swaps the whole reference.
   */
  private ArrayList listFile;

  /**
   * Monitor guarding listFile and the backend calls made while it is iterated.
   */
  private final Object backendLock;

  public FileManager(SdkCore backend) {
    this.backend = backend;
    listFile = new ArrayList();
    this.backendLock = new Object();
  }

  private void clearFiles() {
    synchronized (backendLock) {
      listFile.clear();
    }
  }

  /**
   * Calls consumeDirty once per file and sends only those it reports to backend.markFileAdded; a
   * backend failure for one file is caught and the loop continues with the next.
   */
  private void pushPendingFiles() {
    SdkFile file;
    for (final Iterator it = listFile.iterator(); it.hasNext(); ) {
      file = (SdkFile) it.next();
      if (file.consumeDirty()) {
        try {
          backend.markFileAdded(file);
        } catch (SdkDetailedException e) {
        }
      }
    }
  }

  public void clear() {
    clearFiles();
  }

  /**
   * Returns a shallow copy, so callers can change the returned list without touching listFile, but
   * they share the SdkFile objects.
   */
  public List getFiles() throws FileException {
    return new ArrayList(listFile);
  }

  /**
   * Keeps files that are valid and not marked missing SE data; files flagged by activateFile drop
   * out until addOrUpdateFile sees them deployed.
   */
  public List getActiveFiles() {
    synchronized (backendLock) {
      final ArrayList ret = new ArrayList(listFile.size());
      for (final Iterator i = listFile.iterator(); i.hasNext(); ) {
        final SdkFile f = (SdkFile) i.next();
        if (f.isFileValid() && !f.isMissingSeData()) ret.add(f);
      }
      return ret;
    }
  }

  /**
   * Marks the stored instance as missing SE data and reports it to the backend; addOrUpdateFile
   * clears that mark when the file comes back deployed.
   */
  public void activateFile(SdkFile inputfile) throws FileException {
    try {
      SdkFile file = findFile(inputfile);
      file.setMissingSeData(true);
      backend.markFileUpdated(file);
    } catch (SdkDetailedException exception) {
      throw new FileException(exception.getStatus());
    }
  }

  /**
   * Only marks the file dirty; the change reaches the backend on the next pushPendingFiles, run by
   * deployFile, undeployFile and updateDefaultFlags.
   */
  public void updateFile(SdkFile file) {
    file.markDirty();
  }

  /**
   * On failure the exception is thrown before assignment, so the previous list stays in place.
   */
  public void reloadFiles() throws FileException {
    try {
      listFile = backend.getReaderList();
    } catch (SdkDetailedException exception) {
      throw new FileException(exception.getStatus());
    }
  }

  /**
   * Accepts deployed, deploy_in_progress and request_remove; any other status fails with
   * WRONG_FILE_STATE naming the status.
   */
  private void checkStateForRemove(SdkFile file) throws FileException {
    if (!(file.getFileStatus() == DeployStatus.deployed
        || file.getFileStatus() == DeployStatus.deploy_in_progress
        || file.getFileStatus() == DeployStatus.request_remove)) {
      final SdkStatus2 status =
          ErrorFactory.create(
              ErrorCode.WRONG_FILE_STATE, "Wrong state " + file.getFileStatus());
      throw new FileException(status);
    }
  }

  /**
   * Uses the stricter undeploy check, so only deployed or request_remove files pass; the check
   * reads the caller's instance, while the flag is set on the stored one. The backend is told to
   * activate only once it reports itself initialized, but dirty files are pushed either way.
   */
  public void deployFile(SdkFile inputfile) throws FileException {
    try {
      checkStateForUndeploy(inputfile);
      SdkFile file = findFile(inputfile);
      file.setFlagged(true);
      pushPendingFiles();
      if (backend.isInitialized()) backend.activateFile(file);
    } catch (SdkDetailedException exception) {
      throw new FileException(exception.getStatus());
    }
  }

  /**
   * Reads the backend's file list rather than listFile, converting each file with
   * NeonFileConverter.
   */
  public List getAllFileInfos() throws FileException {

    final List ret;

    synchronized (backendLock) {
      try {
        final List files = backend.getAllNeonFiles();
        ret = new ArrayList(files.size());
        for (final Iterator i = files.iterator(); i.hasNext(); ) {
          final SdkFile file = (SdkFile) i.next();
          ret.add(NeonFileConverter.toNeonFile(file));
        }

      } catch (SdkDetailedException exception) {
        throw new FileException(exception.getStatus());
      }
    }
    return ret;
  }

  /**
   * Accepts only deployed and request_remove; used by deployFile and updateDefaultFlags.
   */
  private void checkStateForUndeploy(SdkFile file) throws FileException {
    if (!(file.getFileStatus() == DeployStatus.deployed
        || file.getFileStatus() == DeployStatus.request_remove)) {
      final SdkStatus2 status =
          ErrorFactory.create(ErrorCode.WRONG_FILE_STATE, "Wrong state " + file.getFileStatus());
      throw new FileException(status);
    }
  }

  /** Builds a request for each known file. */
  public List getFileDescriptors() throws FileException {

    // Null entries are skipped, and files for which toRequest returns null are left out, so the
    // result can be shorter than the list.
    try {

      final ArrayList ret = new ArrayList();
      synchronized (backendLock) {
        for (Iterator it = listFile.iterator(); it.hasNext(); ) {

          final SdkFile f = (SdkFile) it.next();

          if (f == null) continue;

          final FileRequest request = SdkFile.toRequest(f);

          if (request != null) ret.add(request);
        }
      }
      return ret;
    } catch (com.telmerex.mobile.sdk.file.FileException e) {
      throw new FileException(e.getStatus());
    }
  }

  /**
   * indexOf uses equals, so the returned object is the stored instance, which may differ from the
   * argument; an absent file gives FILE_NOT_FOUND.
   */
  private SdkFile findFile(SdkFile file) throws FileException {
    try {
      int index = listFile.indexOf(file);
      if (index == -1) {
        final SdkStatus2 status =
            ErrorFactory.create(ErrorCode.FILE_NOT_FOUND, "File not found " + file);
        throw new FileException(status);
      }
      return (SdkFile) listFile.get(index);
    } catch (IndexOutOfBoundsException e) {
      final SdkStatus2 status = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
      throw new FileException(status);
    }
  }

  /**
   * With ignoreState true the status check is skipped entirely; otherwise deploy_in_progress is
   * also accepted, unlike deployFile.
   */
  public void undeployFile(SdkFile inputfile, boolean ignoreState) throws FileException {
    try {
      if (!ignoreState) checkStateForRemove(inputfile);
      SdkFile file = findFile(inputfile);
      file.setFlagged(false);
      pushPendingFiles();
      if (backend.isInitialized()) backend.activateFile(file);
    } catch (SdkDetailedException exception) {
      throw new FileException(exception.getStatus());
    }
  }

  /**
   * Setting a default works on the whole list without findFile. A global default leaves pendingP
   * on only entries equal to the input, while a project default clears pendingQ on other entries
   * with the same project number. For example, with A and B in project 5 and C in project 7,
   * making A the project default sets A true, B false and leaves C as it was. If the input is not
   * in the list, existing defaults are cleared and none is set.
   */
  public void updateDefaultFlags(SdkFile inputfile, DefaultMode mode, boolean isDefault)
      throws FileException {
    synchronized (backendLock) {

      // Runs before any flag changes, so a file in the wrong state leaves all flags untouched.
      checkStateForUndeploy(inputfile);

      SdkFile file;

      if (isDefault) {
        SdkFile file1;
        switch (mode) {
          case GLOBAL_DEFAULT:
            for (Iterator iterator = listFile.iterator(); iterator.hasNext(); ) {
              file1 = (SdkFile) iterator.next();
              if (file1.equals(inputfile)) file1.setPendingP(true);
              else if (file1.isPendingP()) file1.setPendingP(false);
            }
            break;

          case PROJECT_DEFAULT:
            for (Iterator iterator1 = listFile.iterator(); iterator1.hasNext(); ) {
              file1 = (SdkFile) iterator1.next();
              if (file1.equals(inputfile)) file1.setPendingQ(true);
              else if (file1.getProjectNumber() == inputfile.getProjectNumber())
                file1.setPendingQ(false);
            }
            break;
        }
      } else {
        // Clearing a default needs the stored instance, so an unknown file fails here with
        // FILE_NOT_FOUND.
        file = findFile(inputfile);
        switch (mode) {
          case GLOBAL_DEFAULT:
            file.setPendingP(false);
            break;

          case PROJECT_DEFAULT:
            file.setPendingQ(false);
            break;
        }
      }
      // Pushes whatever files are dirty to the backend.
      pushPendingFiles();
  }
  }

  /**
   * Reads the flag from the stored instance, not the argument.
   */
  public boolean isDefaultFor(SdkFile file, DefaultMode mode) throws FileException {

    final SdkFile neonFile = findFile(file);

    switch (mode) {
      case GLOBAL_DEFAULT:
        return neonFile.isPendingP();

      case PROJECT_DEFAULT:
        return neonFile.isPendingQ();

      default:
        {
          final SdkStatus2 status =
              ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "File state mode unknown");
          throw new FileException(status);
        }
    }
  }

  /**
   * Builds an SdkFile from the response. If an equal entry exists, the response is merged into the
   * stored instance; otherwise the new file is reported, appended and marked changed. The
   * resulting status then decides the backend follow-up.
   */
  public void addOrUpdateFile(final SyncResponse response) throws FileException {

    synchronized (backendLock) {

      try {

        final SdkFile fileFromInfo = SdkFile.fromFileInfo(response);

        final SdkFile file;

        if (listFile.contains(fileFromInfo)) {
          file = findFile(fileFromInfo);
          file.mergeFrom(fileFromInfo);
        } else {
          file = fileFromInfo;
          backend.markFileUpdated(fileFromInfo);
          listFile.add(fileFromInfo);
          fileFromInfo.setChanged(true);
        }

        switch (file.getFileStatus()) {

          case deployed:
            {
              // Clears the mark set by activateFile, so the file appears again in getActiveFiles.
              if (file.isMissingSeData()) {
                file.setMissingSeData(false);
              }
              // all good deployed nothing to do
              break;
            }

          case remove_in_progress:
            {
              // A file being removed is reported to the backend again and, if still flagged,
              // undeployed with the state check skipped.
              backend.markFileAdded(file);
              if (file.isFlagged()) {
                backend.undeployFile(file, true);
              }
              break;
            }

          case removed:
            {
              if (file.isFlagged()) {
                backend.undeployFile(file, true);
              }
              // The deleted file is dropped from the list; fileFromInfo equals the stored entry,
              // so indexOf finds it.
              backend.markFileDeleted(file);
              int index = listFile.indexOf(fileFromInfo);
              listFile.remove(index);
              break;
            }

            // all other states are not acted upon
          default:
            {
              break;
            }
        }

        // Removed files were already deleted from the backend, so they are not reported as
        // updated.
        if ((file.getFileStatus() != DeployStatus.removed) && file.isChanged()) {
          backend.markFileUpdated(file);
        }

        // The changed flag is reset before releaseFile, so a later call sees the file as unchanged
        // unless something marks it again.
        if (file.isChanged()) {
          file.setChanged(false);
          backend.releaseFile(file);
        }

      } catch (com.telmerex.mobile.sdk.file.FileException e) {
        throw new FileException(e.getStatus());
      } catch (SdkDetailedException e) {
        throw new FileException(e.getStatus());
      }
    }
  }

  /**
   * Get the converted infos of all files which are in the requested state.
   */
  public java.util.List getFilesByState(DeployStatus wantedState) throws FileException {

    // Reads the backend list, not listFile; statuses are compared with ==, and non-matching files
    // are skipped before conversion.
    final List ret;
    synchronized (backendLock) {
      try {

        final List files = backend.getAllNeonFiles();
        ret = new ArrayList(files.size());

        for (final Iterator i = files.iterator(); i.hasNext(); ) {
          final SdkFile file = (SdkFile) i.next();

          if (file.getFileStatus() != wantedState) continue;

          ret.add(NeonFileConverter.toNeonFile(file));
        }

      } catch (SdkDetailedException exception) {
        throw new FileException(exception.getStatus());
      }
    }
    return ret;
  }

  /**
   * Files without a definition id are skipped; the first file with the same project id and equal
   * name is returned, else FILE_NOT_FOUND.
   */
  public SdkFile findByDefinitionId(final FileDefinitionId theFileDefinitionId)
      throws FileException {
    synchronized (backendLock) {
      for (final Iterator i = listFile.iterator(); i.hasNext(); ) {
        final SdkFile file = (SdkFile) i.next();
        final FileDefinitionId fif = file.getFileDefinitionId();
        if (fif == null) continue;
        if (theFileDefinitionId.getProjectId() == fif.getProjectId()
            && theFileDefinitionId.getName().equals(fif.getName())) {
          return file;
        }
      }
      final SdkStatus2 status =
          ErrorFactory.create(
              ErrorCode.FILE_NOT_FOUND,
              "File for file definition identifier " + theFileDefinitionId + " not found.");
      throw new FileException(status);
    }
  }

  public SdkFile findByFileName(final FileName theFilename) throws FileException {
    synchronized (backendLock) {
      for (final Iterator i = listFile.iterator(); i.hasNext(); ) {
        final SdkFile file = (SdkFile) i.next();
        final FileName fif = file.getFileId();
        if (fif == null) continue;
        // Arrays.equals compares array contents, so two distinct arrays holding the same ids
        // match.
        if (theFilename.getProjectId() == fif.getProjectId()
            && Arrays.equals(theFilename.getFileId(), fif.getFileId())) {
          return file;
        }
      }
      final SdkStatus2 status =
          ErrorFactory.create(
              ErrorCode.FILE_NOT_FOUND, "File for file name " + theFilename + " not found.");
      throw new FileException(status);
    }
  }

  /**
   * Files without a file id are skipped. A file that reports having one but returns null fails the
   * whole search at once instead of moving on.
   */
  public SdkFile findByFileIdentifier(final FileIdentifier theFileIdentifier)
      throws FileException {

    synchronized (backendLock) {
      for (final Iterator i = listFile.iterator(); i.hasNext(); ) {
        final SdkFile file = (SdkFile) i.next();

        if (!file.hasFileId()) continue;

        final FileName fif = file.getFileId();
        if (fif == null) {
          final SdkStatus2 status = ErrorFactory.create(ErrorCode.FILE_NOT_FOUND, "File not found");
          throw new FileException(status);
        }
        if (theFileIdentifier.getProjectId() == fif.getProjectId()
            && Arrays.equals(theFileIdentifier.getFileId(), fif.getFileId())) {
          return file;
        }
      }
      final SdkStatus2 status =
          ErrorFactory.create(
              ErrorCode.FILE_NOT_FOUND, "File for filename " + theFileIdentifier + " not found.");
      throw new FileException(status);
    }
  }
}
