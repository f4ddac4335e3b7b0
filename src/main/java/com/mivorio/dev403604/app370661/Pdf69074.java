/*
 * Opens a PDF bundled in the app's assets. runIntent takes the asset name from a string resource,
 * ensures a Pdf69074 folder exists under the files directory, copies the asset into the files
 * directory and wraps it in a FileProvider content URI. If the PackageManager finds any PDF
 * viewer, it launches a generic view intent. Otherwise it targets one fixed reader package, and if
 * that package is missing too, a dialog offers a store page for it.
 */
package com.mivorio.dev403604.app370661;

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

public class Pdf69074 {

  /**
   * True when the folder already exists or mkdirs creates it; false makes runIntent stop before
   * any copying.
   */
  private boolean createActivityFolder( Context context ) {
    String para = context.getFilesDir().toString() + File.separator;
    String gFolder = para + "Pdf69074";
    File newFolder = new File(gFolder);
    if (!newFolder.exists()) {
      if (newFolder.mkdirs()) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }


  private void close(Closeable stream) {
    if(stream == null) return;
    try {
      stream.close();
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }

  // Copies the bundled asset into the files dir so it can be shared through the FileProvider.
  private boolean createProviderFile(Context context, String assetFileName, File file) {
    if (file.exists()) {
      file.delete();
    }

    InputStream is = null;
    OutputStream os = null;
    try {
      is = context.getAssets().open(assetFileName);

      os = new FileOutputStream(file);
      // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written as
      // 1024, 1024 and 452 bytes.
      byte[] buffer = new byte[1024];
      int length;
      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
      return true;
    } catch (IOException e) {
      // Any failure to open, read or write ends up here, so the method returns false and runIntent
      // opens nothing.
      e.printStackTrace();
    }finally{
      close(is);
      close(os);
    }
    return false;
  }

  /**
   * Carries no permission flag; it only feeds the resolver query in isPDFReaderInstalled.
   */
  private Intent getBasePDFIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private Intent getDataAndTypePDFIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    // setFlags replaces all flags with the read grant, letting the chosen viewer read the content
    // URI.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
  boolean isPDFReaderInstalled(Context context, Uri uri) {

    if(context != null) {
      Intent intent = getBasePDFIntent(uri);

      PackageManager manager = context.getPackageManager();
      // True only when at least one activity resolves the intent; a null context gives false.
      List<ResolveInfo> info = manager.queryIntentActivities(intent, 0x10000);
      return (info != null && !info.isEmpty());
    }

    return false;
  }
  void openUsingAdobe(final Context context, Uri uri) {
    if(context == null && uri == null) return;

    final Intent intent = getDataAndTypePDFIntent(uri);
    // setPackage limits resolution to this one package, so startActivity throws
    // ActivityNotFoundException when it is absent.
    intent.setPackage("com.adobe.reader");

    try {
      context.startActivity(intent);
    } catch (android.content.ActivityNotFoundException anfe) {

      try {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Adobe Reader")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The store is chosen by StoreLauncher's checks in order; each branch passes an
                // app-scheme link and a web link.
                if(StoreLauncher.isAmazonStore()) {
                  StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                }
                else if(StoreLauncher.isSamsungStore()) {
                  String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                  StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                }
                else {
                  StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                }
              }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
        builder.create().show();
      } catch (android.content.ActivityNotFoundException anfe2) {
        // Shown instead of the dialog if the exception escapes building or showing it.
        Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  void openUsingGenericViewer(Context context, Uri uri) {
    if(context == null && uri == null) return;

    Intent intent = getDataAndTypePDFIntent(uri);
    try {
      // No chooser is used; if nothing resolves, control falls back to openUsingAdobe.
      context.startActivity(intent);
    } catch (android.content.ActivityNotFoundException anfe) {
      openUsingAdobe(context, uri);
    }
  }

  public void runIntent(final Context context) {

    String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf69074_pdf);
    // An empty resource value means no PDF is configured, so nothing is copied or opened.
    if(fileName.isEmpty()) return;

    if(!createActivityFolder(context)) return;

    final File file = new File(context.getFilesDir(), fileName);

    if(createProviderFile(context, fileName, file)) {
      // Throws IllegalArgumentException unless the authority matches a declared provider whose
      // paths cover the file.
      final Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", file);

      boolean many = isPDFReaderInstalled(context, uri);

      if (many) {
        openUsingGenericViewer(context, uri);
      } else {
        openUsingAdobe(context, uri);
      }
    }

  }
}
