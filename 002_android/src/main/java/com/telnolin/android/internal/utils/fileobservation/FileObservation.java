/*
 * Watches the public download directory, any Download folder under the possible external storage
 * directories, and every mount reported by ExternalMounts, and passes each file event with its
 * full path to the registered FileObserverImplementation instances. The first addObserver call
 * runs init, which stores the context, registers a receiver for media mount, removal and eject
 * broadcasts, and starts the watches. Each such broadcast runs restart, which stops and drops the
 * current watches, re-reads the mounts and creates new watches. The single instance holds the
 * watch, mount and listener lists.
 */
package com.telnolin.android.internal.utils.fileobservation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.FileObserver;

import com.telnolin.android.internal.utils.ExternalMounts;
import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Transparently observes the user's download directory by putting inotify watches on all interesting
 * directories.</p>
 * 
 */
public final class FileObservation {
  
  private final static String DOWNLOAD_DIRECTORY =
                                Environment.getExternalStoragePublicDirectory(
                                  Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
  
  private static final FileObservation instance = new FileObservation();
  
  private final List<FileObserver> observers = new ArrayList<FileObserver>();
  
  /**
   * Copy-on-write because addObserver locks the class while notifyObservers locks the instance, so
   * listeners can be added while the loop runs over a snapshot.
   */
  private final List<FileObserverImplementation> observerImplementations =
                                                     new CopyOnWriteArrayList<FileObserverImplementation>();
  
  /**
   * Refilled by each start and also read by getObservedDirectories; it stays empty until init has
   * run.
   */
  private final List<String> mounts = new ArrayList<String>();
  
  private final BroadcastReceiver externalStorageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      
      
      Log.i("Receiving intent for URI " + intent.getData());
      
      try {
        // Exceptions are logged here rather than propagated out of the broadcast callback.
        restart(context);
      } catch (final Exception ex) {
        Log.e("onReceive failed", ex);
      }
    }
  };
 
  private static Context fileContext;
  
  private static void registerReceiver(final Context context) {
    final IntentFilter intentFilter = new IntentFilter();
    
    intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
    intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    // Media broadcasts carry a file URI for the mount point, and an intent with data only matches
    // a filter that names its scheme.
    intentFilter.addDataScheme("file");
    
    try {
      // Registered on the application context so the registration does not depend on the caller's
      // context.
      context.getApplicationContext().registerReceiver(instance.externalStorageReceiver, intentFilter);
    } catch (final IllegalArgumentException ex) {
      Log.e("registerReceiver failed", ex);
    }
  }
  
  private FileObservation() {
    // do nothing
  }
  
  private synchronized void restart(final Context context) {
    for (final FileObserver observer : observers) {
      observer.stopWatching();
    }
    
    // Without clearing, stopped observers would pile up and each restart would add a full new set.
    observers.clear();
    
    start(context);
  }
  
  private synchronized void start(final Context context) {
    mounts.clear();
    mounts.addAll(ExternalMounts.get(context));
    
    // If the download directory is also a mount, the same folder will be
    // observed twice.
    if (mounts.contains(DOWNLOAD_DIRECTORY)) {
      Log.w("Download directory is also mounted directory");
    }
    
    createAndStartObservers();
  }
  
  private synchronized void notifyObservers(final int event, final String fullPath) {
    for (final FileObserverImplementation implementation : observerImplementations) {
      
      implementation.execute(event, fullPath);
    }
  }
  
  
  private synchronized void handleSystemEvent(final int event, final String directoryPath, final String fileName) {
    assert directoryPath != null : "directory path cannot be null";
    
    if (fileName == null) {
      return;
    }
    
    // For example, directory "/sdcard/Download" and name "a.pdf" give "/sdcard/Download/a.pdf".
    final String fullPath = directoryPath + File.separatorChar + fileName;
    
    notifyObservers(event, fullPath);
  }
  
  private void createAndStartObserver(final String pathOfDirectoryToBeObserved) {
    assert pathOfDirectoryToBeObserved != null : "path of directory to be observed cannot be null";
    
    final FileObserver observer = new FileObserver(pathOfDirectoryToBeObserved) {
      @Override
      public void onEvent(final int event, final String path) {
        // Runs on FileObserver's own event thread, so handleSystemEvent synchronizes on the
        // instance.
        handleSystemEvent(event, pathOfDirectoryToBeObserved, path);
      }
    };
    
    observer.startWatching();
    
    // Holding the reference lets restart stop the watch and keeps the observer from being garbage
    // collected, which would end its events.
    observers.add(observer);
  }
  
  private static List<File> getExternalDownloadDirectories() {
    final List<File> externalDownloadDirs = new ArrayList<File>();
    // Relies on the context that init stored in fileContext.
    final List<String> possibleExternalDirectories = ExternalMounts.getPossibleExternalDirectories(fileContext);
    for (final String dir : possibleExternalDirectories) {
      // Only candidates with an existing Download subfolder are kept.
      final File file = new File(dir + "/Download/");
      if (file.exists()) {
        externalDownloadDirs.add(file);
      }
    }
    
    return externalDownloadDirs;
  }
  
  private synchronized void createAndStartObservers() {
    createAndStartObserver(DOWNLOAD_DIRECTORY);

    final List<File> externalDownloadDirs = getExternalDownloadDirectories();
    
    for (final File directory : externalDownloadDirs) {
      // Skips a folder whose path equals the public download directory so it is not watched twice;
      // mounts below get no such check.
      if (!DOWNLOAD_DIRECTORY.equals(directory.getAbsolutePath()) && directory.exists()) {
        createAndStartObserver(directory.getAbsolutePath());
        Log.i("Starting observation of external Downloads folder");
      }
    }
    
    for (final String mount : mounts) {
      createAndStartObserver(mount);
    }
  }
  
  private static boolean isInitialized = false;
  
  /**
   * The flag makes repeated calls, such as one per addObserver, return at once; it is set only
   * after start has finished.
   */
  static synchronized void init(final Context context) {
    if (isInitialized) {
      return;
    }
    
    fileContext = context;
    
    registerReceiver(context);
    
    instance.start(context);
    
    isInitialized = true;
  }
  
  /**
   * <p>Adds an observer that registers interest in observing changes to the observed directories.</p>
   * 
   * @param context
   * the context object (cannot be null)
   * @param observerImplementation
   * the implementation of the observer (cannot be null)
   */
  public static synchronized void addObserver(final Context context,
                                  final FileObserverImplementation observerImplementation) {
    assert context != null : "context cannot be null";
    assert observerImplementation != null : "observer implementation cannot be null";
    
    // Guarantees the receiver and the watches exist before the first listener is stored.
    init(context);
    
    instance.observerImplementations.add(observerImplementation);
  }
  
  /**
   * <p>Returns the list of directories that will be observed.</p>
   * 
   * @return the list of observed directories
   */
  public static synchronized List<String> getObservedDirectories() {
    // Rebuilt on each call with the same rules createAndStartObservers applies, except that
    // duplicates are checked against the whole list.
    final List<String> directories = new ArrayList<String>();
    directories.add(DOWNLOAD_DIRECTORY);

    final List<File> externalDownloadDirs = getExternalDownloadDirectories();
    
    for (final File directory : externalDownloadDirs) {
      if (!directories.contains(directory.getAbsolutePath()) && directory.exists()) {
        directories.add(directory.getAbsolutePath());
      }
    }
    
    // Mounts reflect the last start or restart, not a fresh query.
    directories.addAll(instance.mounts);
    
    return directories;
  }
}
