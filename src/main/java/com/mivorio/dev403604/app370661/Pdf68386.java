/*
 * Copies a PDF asset into the app's private files directory and hands it to another app for
 * display. The asset name comes from the string resource R.string.Pdf68386_pdf. runIntent drives
 * the whole path: it ensures a storage folder exists, then copies the asset with
 * createProviderFile and wraps the copy in a FileProvider content URI. It then asks the
 * PackageManager whether any PDF viewer resolves. A resolved viewer is launched by
 * openUsingGenericViewer; otherwise, or if that launch fails, openUsingAdobe targets one fixed
 * reader package and offers an app-store install through StoreLauncher. The class keeps no fields,
 * so every call starts fresh.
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

public class Pdf68386 {

    /**
     * Failures while closing are only printed, so they never replace the result that
     * createProviderFile already returned.
     */
    private void close(Closeable closeable) {
        if (closeable == null) return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if the class-named subfolder under getFilesDir() already exists or mkdirs
     * creates it; false makes runIntent stop before copying.
     */
    private boolean createActivityFolder(Context context) {

        File activityStorage = new File(context.getFilesDir() + File.separator + "Pdf68386");

        if (activityStorage.exists()) {
            return true;
        } else {
            return activityStorage.mkdirs();
        }

    }

    /**
     * Returns true only when the asset was read to its end without an IOException.
     */
    private boolean createProviderFile(Context context, String assetSource, File file) {

        InputStream in = null;
        OutputStream out = null;

        // Deleting first means a stale copy cannot survive when the asset later fails to open.
        if(file.exists()) {
            file.delete();
        }

        try {
            in = context.getAssets().open(assetSource);
            out = new FileOutputStream(file);

            // Copies in 1 KB chunks: a 2500-byte asset takes reads of 1024, 1024 and 452, then
            // read returns -1 and the loop stops.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            // Runs on every path; either stream may still be null if opening threw, which close
            // accepts.
            close(in);
            close(out);
        }

    }

    /**
     * Used only to resolve handlers, never started, so it carries no permission flag.
     */
    private Intent getBasePDFIntent(Uri uriPdfPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriPdfPath, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI, which points
     * into this app's private storage.
     */
    private Intent getDataAndTypePDFIntent(Uri uriPdfPath) {
        Intent intent =  new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriPdfPath, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY, the set an
     * implicit startActivity can reach; a null context gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uriPdfPath) {
        boolean pdfReaderInstalled = false;

        if (context != null) {
            Intent intent = getBasePDFIntent(uriPdfPath);

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            pdfReaderInstalled = (list != null && !list.isEmpty());
        }

        return pdfReaderInstalled;
    }

    void openUsingAdobe(final Context context, Uri uriPdfPath) {
        if (context == null && uriPdfPath == null) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(uriPdfPath);

        // Restricting to one package makes startActivity throw ActivityNotFoundException when that
        // package is absent, leading to the install dialog.
        intent.setPackage("com.adobe.reader");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

            // Adobe Reader is missing: offer to install it from the device's store
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The first store check that holds opens its store and returns; if
                                // neither holds, the market URI is used. Each openStore call
                                // receives an app-store URI and a web URL.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    return;
                                }
                                if (StoreLauncher.isSamsungStore()) {
                                    String sStoreUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context,
                                            sStoreUrl,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    return;
                                }
                                StoreLauncher.openStore(context,
                                        "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining only dismisses the dialog; nothing is opened.
                                dialog.cancel();
                            }
                        });
                builder.create().show();

            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * No package is set, so the system may pick any PDF viewer; if none accepts, the fixed reader
     * package is tried next.
     */
    void openUsingGenericViewer(Context context, Uri uriPdfPath) {
        if (context == null && uriPdfPath == null) {
            return;
        }

        Intent target = getDataAndTypePDFIntent(uriPdfPath);

        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uriPdfPath);
        }
    }

    public void runIntent(Context context) {

        // The same string serves as the asset path to read and as the file name under
        // getFilesDir().
        String PackageName = context.getApplicationContext().getResources().getString(R.string.Pdf68386_pdf);

        if (!"".equals(PackageName)) {

            if (createActivityFolder(context)) {

                File copyFile = new File(context.getFilesDir(), PackageName);
                // A failed copy ends the run, so no viewer is launched for a missing or partial
                // file.
                if (!createProviderFile(context, PackageName, copyFile)) {
                    return;
                }

                // The authority must match a FileProvider declared by the app and cover this
                // file's directory, otherwise getUriForFile throws IllegalArgumentException.
                Uri fileProviderURI = FileProvider.getUriForFile(context,
                        "com.mivorio.dev403604.app370661", copyFile);

                if (isPDFReaderInstalled(context, fileProviderURI)) {
                    openUsingGenericViewer(context, fileProviderURI);
                } else {
                    openUsingAdobe(context, fileProviderURI);
                }
            }
        }
    }
}
