/*
 * Opens one bundled PDF for the user. runIntent reads a file name from a string resource, copies
 * the asset of that name into the app's internal files directory, wraps the copy in a FileProvider
 * content URI and asks the package manager whether any activity views PDFs. If one does, a view
 * intent with a read grant is started. Otherwise, or if that launch fails, the code targets one
 * reader package, and when that package is missing too it shows a dialog offering its store
 * listing. The class keeps no state, so each call repeats the whole copy.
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

public class Pdf69053 {

    /**
     * Returns true when the folder named after this class under filesDir already exists or mkdirs
     * creates it. It returns false only when creation fails, and that stops runIntent before any
     * copy.
     */
    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf69053");

        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * Closes quietly: a null argument is ignored and an IOException is printed rather than thrown,
     * so the finally block below can always try both streams.
     */
    private void close(Closeable closable) {
        if (closable == null) return;
        try {
            closable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the target with a fresh copy of the named asset. It returns true only if the
     * whole copy ends without an IOException, and false if the asset is missing or a read or write
     * fails.
     */
    private boolean createProviderFile(Context context, String assetFilePath, File file) {

        if (file.exists()) {
            file.delete();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(assetFilePath);
            os = new FileOutputStream(file);
            // Copies in 1 KB chunks and writes only the len bytes actually read. For example, a
            // 2,500-byte asset goes out as 1024 + 1024 + 452, and then read returns -1, which ends
            // the loop.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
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
     * Plain view intent for the PDF MIME type with no permission grant. isPDFReaderInstalled uses
     * it only to ask who could handle it.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;

    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION so the receiving app may read the FileProvider content
     * URI. setFlags replaces all flags, and the base intent has none.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent pdfIntent = getBasePDFIntent(uri);
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * True when at least one activity accepts the plain PDF view intent under MATCH_DEFAULT_ONLY,
     * which counts only activities that declare the default category. A null context gives false
     * without a query.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list != null && !list.isEmpty();
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {

        if (context == null && uri == null) {
            return;
        }

        final Intent intent = getDataAndTypePDFIntent(uri);
        // setPackage limits resolution to this one package. startActivity then throws
        // ActivityNotFoundException when the package is absent, instead of falling back to other
        // viewers.
        intent.setPackage("com.adobe.reader");


        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Adobe Reader is missing: offer to open its store page
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder
                        .setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                // Checks isAmazonStore first, then isSamsungStore, and otherwise
                                // uses the market scheme. Each branch hands openStore an
                                // app-scheme URI and an http(s) URL for the listing.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    String uriString = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, uriString, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();
            } catch (final ActivityNotFoundException ex) {
                // Runs if building or showing the dialog throws ActivityNotFoundException, and
                // shows the market_not_installed text briefly.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets the system pick any PDF viewer. If none resolves, startActivity throws and control
     * moves on to openUsingAdobe and its store prompt.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        final Intent pdfIntent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(pdfIntent);

        } catch (final ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context context) {
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf69053_pdf);

        // An empty resource string means no document is configured, so nothing happens. With
        // "manual.pdf", the asset manual.pdf becomes filesDir/manual.pdf.
        if (!fileName.isEmpty()) {
            if (createActivityFolder(context)) {
                File file = new File(context.getFilesDir(), fileName);
                if (createProviderFile(context, fileName, file)) {
                    // The authority must match a manifest-declared provider whose paths cover
                    // filesDir, or getUriForFile throws IllegalArgumentException.
                    Uri fileUri = FileProvider.getUriForFile(context,
                            "com.mivorio.dev403604.app370661",
                            file);
                    if (isPDFReaderInstalled(context, fileUri)) {
                        openUsingGenericViewer(context, fileUri);
                    } else {
                        openUsingAdobe(context, fileUri);
                    }

                }

            }
        }
    }
}
