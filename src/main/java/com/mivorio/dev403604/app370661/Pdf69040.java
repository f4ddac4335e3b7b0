/*
 * Copies a PDF bundled as an app asset into internal storage and opens it in a viewer app.
 * runIntent resolves the asset name from a string resource, ensures a class-named folder exists,
 * copies the asset, and exposes the copy through a FileProvider content URI. It then queries
 * PackageManager for any activity that views PDFs. If one exists, openUsingGenericViewer launches
 * it. Otherwise, or if that launch fails, openUsingAdobe aims at one fixed viewer package and, if
 * that package is missing, offers a store link through StoreLauncher.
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

public class Pdf69040 {

    /**
     * Null-tolerant close that swallows IOException after printing it, so both streams in
     * createProviderFile's finally block get their close call.
     */
    private void close(Closeable cb) {
        if (cb == null) {
            return;
        }
        try {
            cb.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Succeeds if the class-named folder under getFilesDir() is already present or mkdirs creates
     * it; on false, runIntent stops.
     */
    private boolean createActivityFolder(Context context) {
        final File externalFilesDir = new File(context.getFilesDir() + File.separator + "Pdf69040");
        return externalFilesDir.exists() || externalFilesDir.mkdirs();
    }

    /**
     * Overwrites dst with the asset's bytes. Returns true only after the loop reaches end of
     * stream; an IOException while opening or copying returns false.
     */
    private boolean createProviderFile(Context context, String srcAsset, File dst) {
        if (dst.exists()) {
            dst.delete();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(srcAsset);
            os = new FileOutputStream(dst);
            // Only length bytes of each 1024-byte read are written; for a 1500-byte asset that is
            // 1024 and then 476.
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at end of stream.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            // The finally block still closes both streams before the method returns true.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(is);
            close(os);
        }
        return false;
    }
    /**
     * Query-only intent; it has no permission grant since it is never passed to startActivity.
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
        // Grants the launched viewer read access to the FileProvider URI. setFlags discards
        // earlier flags, so further flags must use addFlags.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Reports whether any default-category activity matches an application/pdf view of the URI; a
     * null context or an empty list gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY filters to the same activities an implicit startActivity could
            // reach.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result = list != null && !list.isEmpty();
        }
        return result;
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent adobeIntent = getDataAndTypePDFIntent(uri);
        // With the package fixed, a missing app surfaces as ActivityNotFoundException, which leads
        // to the dialog below.
        adobeIntent.setPackage("com.adobe.reader");
        try {
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                // Store checks run in order, and the first true one decides; each openStore call
                // gets a store-app URI followed by a web URL.
                builder.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Send the user to the store matching this build
                                        if (StoreLauncher.isAmazonStore()) {
                                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                            // The return keeps the later branches from opening
                                            // another store.
                                            return;
                                        }
                                        if (StoreLauncher.isSamsungStore()) {
                                            // Here StoreLauncher builds the store URI from the
                                            // package id.
                                            String realPackageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                            StoreLauncher.openStore(context, realPackageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                            return;
                                        }
                                        // Reached only when both store checks are false.
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                // If an ActivityNotFoundException escapes, a short toast with the
                // market_not_installed string replaces the dialog.
                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implicit launch of any PDF viewer; if no activity is found at launch, it falls back to
     * openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        String srcPdf = context.getApplicationContext().getResources().getString(R.string.Pdf69040_pdf);
        if (!srcPdf.isEmpty() && createActivityFolder(context)) {
            // Example: for "notes.pdf" the target is getFilesDir()/notes.pdf, outside the class
            // subfolder; it must fall inside the FileProvider's configured paths.
            File dstFile = new File(context.getFilesDir(), srcPdf);
            if (createProviderFile(context, srcPdf, dstFile)) {
                // The authority must match the app's declared FileProvider, or getUriForFile
                // throws IllegalArgumentException.
                final Uri uri = FileProvider.getUriForFile(context,
                        "com.mivorio.dev403604.app370661", dstFile);
                // If the query finds no handler, the generic launch is skipped in favour of the
                // fixed-package path and its store dialog.
                if (isPDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
