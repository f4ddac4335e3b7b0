/*
 * Copies a PDF from the app's assets into internal storage and asks another app to display it. The
 * asset name comes from a string resource. runIntent drives the chain: it reads that name, ensures
 * a folder for this class exists under the files directory, streams the asset into a file, and
 * wraps the file in a FileProvider content URI. If the package manager lists any activity for a
 * PDF view intent, the generic viewer is launched. Otherwise, or when that launch fails, a launch
 * limited to one hard-coded reader package is tried. If that also fails, a dialog offers to open
 * an app store. The class holds no fields, so each call repeats the whole sequence.
 */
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

public class Pdf69024 {

    /**
     * Logs close failures instead of throwing, so the finally block in createProviderFile still
     * closes the second stream. A null argument is skipped because a stream stays null when
     * opening it threw.
     */
    private void close(Closeable closeable) {
        if (closeable == null) { return; }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the path as the files directory plus "Pdf69024". Returns true if the path already
     * exists or mkdirs created it; false makes runIntent stop before copying anything.
     */
    private boolean createActivityFolder(Context context) {
        String folderName = "Pdf69024";
        File folder = new File(context.getFilesDir() + File.separator + folderName);
        if (!folder.exists()) {
            return folder.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * Returns true only after the asset stream has been copied to its end into providerFile.
     * Returns false on any IOException, for example when no asset has the given name.
     */
    private boolean createProviderFile(Context context, String assetsFileName, File providerFile) {
        // If there is an existing file delete it
        if (providerFile.exists()) {providerFile.delete();}

        // Stream the asset out to provider file
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(assetsFileName);
            outputStream = new FileOutputStream(providerFile);
            byte[] buffer = new byte[1024];    // tweak depending on your needs
            int count = 0;
            // Copies chunks of up to 1024 bytes until read reports end of stream. For example, a
            // 2500-byte asset is written as chunks summing to 2500, such as 1024, 1024 and 452.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
            // The finally block still runs after this return, so both streams are closed on
            // success as well as on failure.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return false;
    }

    /**
     * Used only for querying, so it carries no permission flag. CATEGORY_DEFAULT is added because
     * MATCH_DEFAULT_ONLY lists only activities that declare that category.
     */
    private Intent getBasePDFIntent(Uri contentUri) {
        Intent intent = new  Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri contentUri) {
        Intent intent = new  Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        // The read grant lets the receiving app open the content URI. setFlags replaces any
        // earlier flags rather than adding to them.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // True when at least one activity can view the PDF
    boolean isPDFReaderInstalled(Context context, Uri contentUri) {
        // A null context leaves this false without querying the package manager.
        boolean isMoreThanOneApp = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(contentUri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infoList != null && !infoList.isEmpty()) {
                isMoreThanOneApp = true;
            }
        }
        return isMoreThanOneApp;
    }

        /**
         * context is final so the anonymous listeners below can capture it. If the named package
         * has no matching activity, startActivity throws ActivityNotFoundException, and a yes/no
         * dialog is shown instead.
         */
        void openUsingAdobe(final Context context, Uri contentUri) {
            if (context == null && contentUri == null) {return;}
            Intent intent = getDataAndTypePDFIntent(contentUri);
            // setPackage limits resolution to this single package, so no chooser and no other
            // viewer can receive the intent.
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // So there is no Adobe installed.
                try {
                    // The builder needs a context that can host a dialog, typically an Activity.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The first StoreLauncher check that matches wins, and the last
                                // branch is the default. Each branch passes openStore a store URI
                                // plus a web address for the same listing.
                                public void onClick(DialogInterface dialog, int id) {
                                    // Try the most likely Android store
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (ActivityNotFoundException anfe2) {
                    // Unable to open the marketplace.
                    Toast.makeText(context,
                            R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        /**
         * Tries any viewer for the URI with read permission. If none resolves, it falls back to
         * the single-package attempt in openUsingAdobe.
         */
        void openUsingGenericViewer(Context context, Uri uri) {
            if (context == null && uri == null) {return;}
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                openUsingAdobe(context, uri);
            }
        }

  /**
   * Call this on the UI thread, because the fallback paths show a dialog and a toast.
   */
  public void runIntent(Context context) {
    // Do I need to look for an asset here
    String assetsFileName = context.getApplicationContext().getResources().getString(R.string.Pdf69024_pdf);
    // An empty resource value means no asset is configured, so nothing is copied or opened.
    if ("".equals(assetsFileName)) {
      return;
    }
    // Make sure the folder exists in the provider directory (files)
    if (!createActivityFolder(context)) {
      return;
    }

    // Copy of the asset in the files directory
    File providerFile = new File(context.getFilesDir(), assetsFileName );
    // The copy goes straight into the files directory under the asset's own name. Each run
    // replaces it, and a failed copy stops before any URI is built.
    if (!createProviderFile(context, assetsFileName, providerFile)) {
      return;
    }

    // The authority must match a FileProvider this app declares. getUriForFile throws
    // IllegalArgumentException if it does not, or if the file lies outside that provider's
    // configured paths.
    String authority = "com.mivorio.dev403604.app370661";
    // Get a content uri for this file
    Uri contentUri = FileProvider.getUriForFile(context, authority, providerFile);

    // If any PDF reader is installed let the user choose one,
    // otherwise fall back to Adobe Reader.
    if (isPDFReaderInstalled(context, contentUri)) {
        // Readers available, use the generic viewer.
        openUsingGenericViewer(context, contentUri);
    } else {
        // No reader found, try Adobe Reader.
        openUsingAdobe(context, contentUri);
    }
    }
}
