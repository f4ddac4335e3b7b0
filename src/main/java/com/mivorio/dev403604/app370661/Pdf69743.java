/*
 * Copies a PDF asset, named by a string resource, into the app's files directory, wraps it in a
 * FileProvider content URI and asks the system to show it. runIntent runs these steps in order and
 * stops at the first one that fails. If the package manager finds a default PDF viewer, it
 * launches a generic view intent. Otherwise, or if that launch fails, it targets one fixed package
 * and, failing that, offers a dialog that links to a store through StoreLauncher.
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

public class Pdf69743 {

  /**
   * Returns true if this folder under getFilesDir() already exists or mkdirs() creates it; false
   * makes runIntent stop before any copy.
   */
  private boolean createActivityFolder(Context context) {
    File act_ds = new File(context.getFilesDir() + File.separator + "Pdf69743");
    if (act_ds.exists()) return true;
    return act_ds.mkdirs();
  }

  /**
   * Deletes any earlier copy so the asset is written fresh. Returns true only after the whole
   * stream is copied, and false after a logged IOException, such as an unknown asset name.
   */
  private boolean createProviderFile(Context context, String srcPath, File dstPath) {
    if (dstPath.exists()) {
      dstPath.delete();
    }
    InputStream in = null;
    OutputStream out = null;
    try {
      in = context.getAssets().open(srcPath);
      out = new FileOutputStream(dstPath);
      // Copies in 1024-byte chunks until read() returns -1 at end of stream; a 2500-byte asset is
      // written as 1024, 1024 and 452 bytes.
      byte[] buffer = new byte[1024];
      int read = in.read(buffer);
      while (read > 0) {
        out.write(buffer, 0, read);
        read = in.read(buffer);
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      close(in);
      close(out);
    }
    return false;
  }

  private void close(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private Intent getBasePDFIntent(Uri uri) {
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private Intent getDataAndTypePDFIntent(Uri uri) {
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/pdf");
    // Lets the receiving app read the content URI, which it could not open otherwise; setFlags
    // replaces any earlier flags.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    return intent;
  }

  boolean isPDFReaderInstalled(Context context, Uri uri) {
    if(context == null) return false;
    Intent intent = getBasePDFIntent(uri);
    PackageManager pm = context.getPackageManager();
    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an implicit
    // startActivity can reach.
    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list != null && !list.isEmpty();
  }

  void openUsingAdobe(final Context context, Uri uri) {
    if(context == null && uri == null) return;
    Intent intent = getDataAndTypePDFIntent(uri);
    // Limits resolution to this one package, so startActivity throws ActivityNotFoundException
    // when that package is absent.
    intent.setPackage("com.adobe.reader");
    try {
      context.startActivity(intent);
    } catch (android.content.ActivityNotFoundException anfe) {
      try {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Adobe Reader")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            // Chooses the store from StoreLauncher's checks and passes a store URI and a web URI
            // for the same listing.
            if(StoreLauncher.isAmazonStore()) StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
            else if(StoreLauncher.isSamsungStore()) StoreLauncher.openStore(context, StoreLauncher.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
            else StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        builder.create().show();
      } catch (android.content.ActivityNotFoundException noStoreException) {
        // Shows a short toast when an ActivityNotFoundException is thrown while the dialog is
        // built or shown.
        Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  void openUsingGenericViewer(Context context, Uri uri) {
    if(context == null && uri == null) return;
    Intent intent = getDataAndTypePDFIntent(uri);
    try {
      // When no activity takes the intent, it falls back to the fixed-package path, which can end
      // in the store dialog.
      context.startActivity(intent);
    } catch (android.content.ActivityNotFoundException anfe) {
      openUsingAdobe(context, uri);
    }
  }

  /** Opens a Pdf*/
  public void runIntent(Context context) {
    Context app_ctx = context.getApplicationContext();
    String ds = app_ctx.getResources().getString(R.string.Pdf69743_pdf);
    if (ds.isEmpty()) return;

    if(!createActivityFolder(context)) return;

    // The same resource string serves as the asset path and as the file name under getFilesDir().
    File des = new File(context.getFilesDir(), ds);
    if(!createProviderFile(context, ds, des)) return;

    // The authority must match a FileProvider declared for the app, and the file must lie under
    // one of its configured paths, or getUriForFile throws IllegalArgumentException.
    Uri contentUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", des);

    if (isPDFReaderInstalled(context, contentUri)) {
      openUsingGenericViewer(context, contentUri);
    } else {
      openUsingAdobe(context, contentUri);
    }
  }
}
