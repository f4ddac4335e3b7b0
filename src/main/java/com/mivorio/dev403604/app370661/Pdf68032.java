/*
 * Copies a PDF named by a string resource from the app's assets into internal storage, exposes it
 * through FileProvider, and asks the system to open it. runIntent drives the flow: it makes sure a
 * folder exists, copies the asset, builds a content URI, then checks whether any activity handles
 * PDFs. If one does, openUsingGenericViewer launches it and falls back to openUsingAdobe if the
 * launch fails. Otherwise openUsingAdobe is tried directly, which can end in a dialog offering a
 * store page. The class has no fields, so each call works only from its Context argument.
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

public class Pdf68032 {

    /**
     * A null argument is ignored, and an IOException from close is printed rather than thrown, so
     * the finally block in createProviderFile still closes both streams.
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
     * Returns true if the folder "Pdf68032" under getFilesDir already exists or mkdirs creates it.
     * A false result stops runIntent before any copy.
     */
    private boolean createActivityFolder(final Context context) {
        File activity_folder = new File(context.getFilesDir() + File.separator + "Pdf68032");
        return activity_folder.exists() || activity_folder.mkdirs();
    }

    /**
     * Returns true only when the whole asset was copied without an IOException. A missing asset or
     * a write error returns false after both streams are closed.
     */
    private boolean createProviderFile(final Context contex, final String pdf_name, final File pdf_file) {
        if (pdf_file.exists()) {
            pdf_file.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = contex.getAssets().open(pdf_name);
            out = new FileOutputStream(pdf_file);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop. A 2500-byte asset
            // takes passes of 1024, 1024 and 452 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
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

    /**
     * Probe intent without the read grant, used only to ask the package manager which activities
     * accept a PDF view.
     */
    private Intent getBasePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without this grant, the receiving app could not read the FileProvider content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A null context gives false, which makes runIntent use openUsingAdobe.
     */
    boolean isPDFReaderInstalled(final Context context, final Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            List<ResolveInfo> infos  = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (infos != null && !infos.isEmpty());
        }
        return false;
    }

    /**
     * setPackage limits the launch to one reader package. If that package is absent, startActivity
     * throws and a yes/no dialog offers its store page.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            final Intent intent = getDataAndTypePDFIntent(uri);
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
                    alertDialog.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // StoreLauncher's checks choose which store URI and web URL reach
                                // openStore. The final branch is taken when neither check is true.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");

                                } else if (StoreLauncher.isSamsungStore()) {
                                    final String samsungAppId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, samsungAppId,
                                        "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                    alertDialog.create().show();
                } catch (ActivityNotFoundException exe) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT)
                        .show();
                }
            }
        }
    }

    void openUsingGenericViewer(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            final Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // This fallback runs if the launch throws even though the earlier probe found a
                // handler.
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(final Context context) {
        // pdf_name serves as both the asset name and the file name under getFilesDir. An empty
        // string skips everything.
        final String pdf_name = context.getApplicationContext().getResources().getString(R.string.Pdf68032_pdf);
        if (!pdf_name.isEmpty() && createActivityFolder(context)) {
            final File pdf_file = new File(context.getFilesDir(), pdf_name);
            if (createProviderFile(context, pdf_name, pdf_file)) {
                // The authority must match a FileProvider declared in the manifest, and pdf_file
                // must lie in a path that provider shares, or getUriForFile cannot build the URI.
                final Uri fileProvider = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", pdf_file);
                if (isPDFReaderInstalled(context, fileProvider)) {
                    openUsingGenericViewer(context, fileProvider);
                } else {
                    openUsingAdobe(context, fileProvider);
                }
            }
        }
    }
}
