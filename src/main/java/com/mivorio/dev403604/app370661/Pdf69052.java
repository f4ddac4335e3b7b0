package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Displays the PDF file specified using an Intent
 */
public class Pdf69052 {

  // size of Buffer, used to copy data
  static final int BUFFER_SIZE = 1024;

  /**
   * Closes Closeable.
   *
   * @param closeable If null return.
   */
  private void close(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Create the directory (if needed) for the activity files
   * @param context Activity's context
   * @return True if the directory is available
   */
  private boolean createActivityFolder(Context context) {
    File file = new File(context.getFilesDir() + File.separator + "Pdf69052");
    // mkdirs returns false when the directory already exists, so exists() is checked first to
    // report an existing folder as available.
    return (file.exists() || file.mkdirs());
  }

  /**
   * Copy the asset with the given name to the given file
   *
   * @param context     A context
   * @param assetName Path to asset name
   * @param file      Destination file
   * @return Return true if asset's file successfully loaded into file.
   */
  private boolean createProviderFile(Context context, String assetName, File file) {
    if (file.exists()) {
      file.delete();
    }
    InputStream in = null;
    OutputStream out = null;
    try {
      try {
        in = context.getAssets().open(assetName);
        out = new FileOutputStream(file);
        byte[] buffer = new byte[BUFFER_SIZE];
        int readLength;
        // read returns -1 at end of stream, so the loop stops on any non-positive count; a
        // 2500-byte asset is copied as 1024, 1024 and 452 bytes.
        while ((readLength = in.read(buffer)) > 0) {
          out.write(buffer, 0, readLength);
        }
        // The finally block still runs after this return, so both streams close on success as well
        // as failure.
        return true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    } finally {
      // Either stream may still be null if opening failed; close skips nulls and swallows its own
      // errors so the second close always runs.
      close(in);
      close(out);
    }
  }

  /**
   * Returns the base intent data to open a PDF reader
   *
   * @return Intent obtained.
   */
  private Intent getBasePDFIntent(Uri intentUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(intentUri,
        "application/pdf");
    // A query with MATCH_DEFAULT_ONLY lists only activities declaring this category, the same ones
    // startActivity resolves.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * Returns the intent data to open a PDF reader from an uri, granting read permission on the uri
   *
   * @return Intent obtained.
   */
  private Intent getDataAndTypePDFIntent(Uri intentUri) {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(intentUri,
        "application/pdf");
    // The viewer can read this private file's content URI only through this grant. setFlags
    // replaces any earlier flags.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * Indicates if any app reachs an intent to open the PDF file
   *
   * @param context Current application or activity context
   * @return true if at least 1 app has the intent filter
   */
  boolean isPDFReaderInstalled(Context context, Uri intentUri) {
    boolean result = false;
    if (context != null) {
      Intent intent = getBasePDFIntent(intentUri);
      PackageManager packageManager = context.getPackageManager();
      List<ResolveInfo> resolveInfo =
          packageManager.queryIntentActivities(intent,
              PackageManager.MATCH_DEFAULT_ONLY);
      if ((resolveInfo != null) && (resolveInfo.isEmpty() == false)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Open a PDF file using Adobe Reader. If the app is not installed,
   * asks user to install the app
   *
   * @param context  Current application or activity context
   * @param intentUri Uri of the PDF file
   */

  void openUsingAdobe(final Context context, Uri intentUri) {
    if ((context != null) || (intentUri != null)) {
      Intent intent = getDataAndTypePDFIntent(intentUri);
      // Restricting to one package makes startActivity throw ActivityNotFoundException when it is
      // not installed, which leads to the install prompt below.
      intent.setPackage("com.adobe.reader");
      try {
        context.startActivity(intent);
      }
      catch (ActivityNotFoundException exception) {

        try {
          // offer to install Adobe Reader from the device's app store
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
          builder
              .setTitle("Adobe Reader")
              .setPositiveButton(android.R.string.yes,
                  new DialogInterface.OnClickListener()
                  {

                    @Override
                    public void onClick(DialogInterface dialog,
                        int which) {
                      if (StoreLauncher.isAmazonStore() == true) {
                        StoreLauncher.openStore(context,
                            "amzn://apps/android?p=com.adobe.reader",
                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                      }
                      else
                      {
                        if (StoreLauncher.isSamsungStore() == true) {
                          String marketString = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                          StoreLauncher.openStore(context, marketString,
                              "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        }
                        else {
                          StoreLauncher.openStore(context,
                              "market://details?id=com.adobe.reader",
                              "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                      }
                    }

                  })
              .setNegativeButton(android.R.string.no,
                  new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog,
                        int which)
                    {
                      dialog.cancel();
                    }
                  });
          builder.create().show();
        }
        catch (android.content.ActivityNotFoundException ex)
        {
          // if no Market application is available:
          Toast.makeText(context, R.string.market_not_installed,
              Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Open a PDF file using a generic viewer, passing the URI of the file to the
   * viewer. Do not assume the specific app is installed
   *
   * @param context  Current application or activity context
   * @param dataAndTypePDF Uri of the PDF file
   */
  void openUsingGenericViewer(final Context context, Uri dataAndTypePDF) {
    if ((context != null) || (dataAndTypePDF != null)) {
      Intent intent = getDataAndTypePDFIntent(dataAndTypePDF);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // No viewer accepted the granted intent, so fall back to the single-package launch or its
        // install prompt.
        openUsingAdobe(context, dataAndTypePDF);
      }
    }
  }

  public void runIntent(Context context) {
    String filePath = context.getApplicationContext().getResources().getString(R.string.Pdf69052_pdf);
    boolean validFile = false;
    // An empty resource means no PDF is configured; nothing is copied or opened.
    if (!"".equals(filePath)) {
      boolean activityCreated = createActivityFolder(context);
      if (activityCreated) {
        File file = new File(context.getFilesDir(), filePath);
        validFile = createProviderFile(context, filePath, file);
        if (validFile) {
          // The authority must match the FileProvider declared for this app, and the file must lie
          // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
          Uri photoURI = FileProvider.getUriForFile(context,
              "com.mivorio.dev403604.app370661", file);
          // True when at least one activity matches the plain view intent, not only when several
          // do.
          if (isPDFReaderInstalled(context, photoURI)) {
            openUsingGenericViewer(context, photoURI);
          } else {
            openUsingAdobe(context, photoURI);
          }
        }
      }
    }
  }

}
