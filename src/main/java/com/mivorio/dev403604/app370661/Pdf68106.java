/*
 * Copies a single bundled PDF asset into internal storage and opens it through a content URI in a
 * PDF viewer. runIntent runs the whole sequence: it looks up the asset name in a string resource,
 * ensures a "Pdf68106" folder under the files directory, and rewrites the copy from the asset. It
 * then queries the package manager for any default-category PDF viewer. When one is found the
 * unpinned view intent is started; otherwise, or when that start fails, the fixed reader package
 * is tried, and a missing package leads to a yes/no dialog pointing to a store page.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/***
Copies the PDF asset named by a string resource into the app's files folder
and opens it in a PDF viewer, falling back to Adobe Reader or its store page
(Amazon, Samsung or Google Play).
 */

public class Pdf68106 {

    /**
     * Public entry point. If the string resource is empty, nothing happens at all. A failed folder
     * check or copy also ends the run silently for the user.
     */
    public void runIntent(Context context) {
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf68106_pdf);
        if (!"".equals(pdfName))
            if (createActivityFolder(context)) {
                // The target file reuses the asset name unchanged, so the same string drives both
                // the asset lookup and the output path.
                File file = new File(context.getFilesDir(), pdfName);

                if (createProviderFile(context, pdfName, file)) {
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            "com.mivorio.dev403604.app370661",
                            file);

                    // The resolution check uses an intent without the grant flag. Flags are not
                    // part of activity matching, so the answer holds for the flagged intent
                    // started later.
                    if (isPDFReaderInstalled(context, uri))
                        openUsingGenericViewer(context, uri);
                    else
                        openUsingAdobe(context, uri);
                }
            }
    }
    /**
     * True if the folder is already there or mkdirs succeeds. False only when it is absent and
     * cannot be created, and runIntent then stops before copying.
     */
    private boolean createActivityFolder(Context _context) {
        File folder = new File(_context.getFilesDir() + File.separator + "Pdf68106");

        return folder.exists() || folder.mkdirs();
    }

    /**
     * Streams the asset into _file and reports true once every byte is written. An IOException
     * from opening, reading or writing is printed and turns into false. Both streams are released
     * in finally whichever way the method exits.
     */
    private boolean createProviderFile(Context _context, String _asset_item_pdf, File _file) {
        InputStream input = null;
        OutputStream output = null;

        if (_file.exists()) // remove an old copy of the PDF file
            _file.delete();

        try {
            input = _context.getAssets().open(_asset_item_pdf);

            output = new FileOutputStream(_file);
            // Moves data 1024 bytes at a time. A 2500-byte asset takes reads of 1024, 1024 and 452
            // bytes; the next read returns -1, which ends the loop.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // The finally block runs after this return as well, closing both streams before true
            // reaches the caller.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(input);
            close(output);
        }

        return false;
    }

    /**
     * Tolerates a null stream, since opening may have failed before assignment. It only prints a
     * close failure, so the finally block in createProviderFile never throws from here.
     */
    private void close(Closeable _closeable) {
        if (_closeable == null)
            return;

        try {
            _closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only used for the package-manager lookup, so it has no permission flag; it is never started.
     */
    private Intent getBasePDFIntent(Uri _uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(_uri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri _uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(_uri, "application/pdf");
        // setFlags overwrites any flags with only the read grant. The grant lets the receiving
        // viewer read the content URI from this app's private storage.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return pdfIntent;
    }

    /**
     * True when at least one activity resolves the PDF view intent. A null context returns false,
     * and runIntent then goes straight to the fixed-package path.
     */
    boolean isPDFReaderInstalled(Context _context, Uri _uri) {
        if (_context == null)
            return false;

        PackageManager pm = _context.getPackageManager();
        Intent pdfIntent = getBasePDFIntent(_uri);

        // MATCH_DEFAULT_ONLY limits results to activities declaring the default category, which
        // are the ones an implicit startActivity can launch.
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(pdfIntent, flags);
        boolean isAppFound = (resInfoList != null) && !resInfoList.isEmpty();
        return isAppFound;
    }

    /**
     * Attempts the fixed reader package first. Only ActivityNotFoundException from that attempt
     * opens the store dialog. The guard returns early only when both arguments are null.
     */
    void openUsingAdobe(final Context _context, Uri _uri) {
        if (_context == null && _uri == null)
            return;

        final Intent pdfIntent = getDataAndTypePDFIntent(_uri);
        // setPackage pins the intent to one package, so startActivity throws
        // ActivityNotFoundException if that package is not installed.
        pdfIntent.setPackage("com.adobe.reader");
        try {
            _context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            try {
                //install intent
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The store tests run in order, falling through to
                                                // the default market scheme. Every branch hands
                                                // StoreLauncher a store-app URI plus a web URL.
                                                if (StoreLauncher.isAmazonStore()) {
                                                    StoreLauncher.openStore(
                                                            _context,
                                                            "amzn://apps/android?p=com.adobe.reader",
                                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                                }
                                                else if (StoreLauncher.isSamsungStore()) {
                                                    String pkgName = "com.adobe.reader";
                                                    // Here the store-app URI comes from StoreLauncher
                                                    // using the package name, and the web URL is a
                                                    // search page, not the package page.
                                                    String packageName = StoreLauncher.getSamsungStoreUri(pkgName);
                                                    StoreLauncher.openStore(
                                                            _context,
                                                            packageName,
                                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                                }
                                                else {
                                                    StoreLauncher.openStore(
                                                            _context,
                                                            "market://details?id=com.adobe.reader",
                                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                                }
                                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Choosing no just cancels the dialog; the copied file remains
                                // until the next run replaces it.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (android.content.ActivityNotFoundException anfe) {
                // Runs only if ActivityNotFoundException escapes while the dialog is created or
                // shown; a short toast with the market_not_installed string is displayed instead.
                Toast.makeText(_context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Launches the grant-flagged view intent with no package, leaving the choice of viewer to the
     * system or the user. An ActivityNotFoundException at start time hands over to openUsingAdobe.
     */
    void openUsingGenericViewer(final Context _context, Uri _uri) {
        if (_context == null && _uri == null)
            return;

        final Intent pdfIntent = getDataAndTypePDFIntent(_uri);
        try {
            _context.startActivity(pdfIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            openUsingAdobe(_context, _uri);
        }
    }
}
