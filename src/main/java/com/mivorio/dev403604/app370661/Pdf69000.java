/*
 * Copies a PDF bundled in the app's assets, named by the string resource Pdf69000_pdf, into the
 * app's internal files directory and asks another app to show it. runIntent drives the steps in
 * order: check the name, make a subfolder named after the class, copy the asset over any earlier
 * copy, and turn the file into a content URI through FileProvider. It then picks a route: when
 * PackageManager reports any activity for a PDF view intent, a generic viewer is started;
 * otherwise one fixed reader package is targeted. If that package is missing, a dialog offers to
 * open its store listing through StoreLauncher. The class keeps no state between calls.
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

public class Pdf69000 {

    /**
     * Closes a stream while keeping any IOException inside, so the finally block in
     * createProviderFile still reaches the second close if the first one fails; a null argument,
     * left when opening a stream threw, is skipped.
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

    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf69000");

        // Returns false only when the folder is missing and mkdirs cannot create it; a folder that
        // already exists counts as success.
        if (!(dir.exists()) && !(dir.mkdirs())) {
            return false;
        }

        return true;
    }

    /**
     * Returns true once the whole asset has been copied; an IOException while opening, reading or
     * writing is printed and turned into false, which makes runIntent stop without opening
     * anything.
     */
    private boolean createProviderFile(final Context context, String inputFilename, final File outputFile) {
        // Copy the asset into the app's files directory so it can be shared through the FileProvider
        if (outputFile.exists()) {
            // Removes a copy left by an earlier run so the asset is written afresh.
            outputFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(inputFilename);

            out = new FileOutputStream(outputFile);
            // Copies in chunks of up to 1024 bytes: a 2500-byte asset takes reads of 1024, 1024
            // and 452, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure, so both streams are released either way.
            close(in);
            close(out);
        }

        return true;
    }

    /**
     * Used only for the installed-viewer query, so it carries no read-permission flag; it is never
     * started.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider content URI,
     * which it could not open otherwise; setFlags replaces the flags rather than adding to them.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, the ones
     * startActivity could reach; a null context or a null or empty list gives false.
     */
    boolean isPDFReaderInstalled(final Context context, final Uri uri) {
        if (context != null) {
            // Create intent with uri information
            Intent intent = getBasePDFIntent(uri);

            // Look for activities that can handle the PDF
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> availableActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (availableActivities != null && !availableActivities.isEmpty()) {
                return true;
            }
        }

        return false;
    }
    /**
     * Starts the view intent limited to one reader package; when nothing in that package handles
     * it, shows a yes/no dialog whose positive button opens that package's store listing and whose
     * negative button just closes the dialog.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            // Create intent with uri information
            Intent intent = getDataAndTypePDFIntent(uri);

            // Check if Adobe is installed
            intent.setPackage("com.adobe.reader");
            try {
                // Throws ActivityNotFoundException when the package is absent or has no matching
                // activity, which leads to the dialog.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                try {
                    // Show dialog that user don't have Adobe
                    AlertDialog.Builder adobeDialog = new AlertDialog.Builder(context);
                    adobeDialog.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // StoreLauncher decides which store applies; each branch passes
                                // openStore a store-specific URI and a web URL for the same
                                // package.
                                public final void onClick(DialogInterface dialog, int id) {
                                    // Open Adobe Reader in the app store
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String samsungID = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, samsungID, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            // Cancel dialog
                            dialog.cancel();
                        }
                    });
                    // AlertDialog needs a context that can host a window, such as an activity.
                    adobeDialog.create().show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * No package is set, so the system may pick any app that views PDFs; ActivityNotFoundException
     * falls back to openUsingAdobe.
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if (context != null || uri != null) {
            // Create intent with uri information
            Intent intent = getDataAndTypePDFIntent(uri);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Ask for install Adobe Reader
                openUsingAdobe(context, uri);
            }
        }
    }

    /**
     * Each step gates the next and a failure stops silently, so an empty name, a folder that
     * cannot be made or a failed copy opens nothing.
     */
    public void runIntent(final Context context) {
        // The same string is both the asset path and the output file name: a value of "guide.pdf"
        // is read from assets/guide.pdf and written to filesDir/guide.pdf.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf69000_pdf);

        if (!fileName.isEmpty()) {
            if (createActivityFolder(context)) {
                final File pdfFile = new File(context.getFilesDir(), fileName);
                if (createProviderFile(context, fileName, pdfFile)) {
                    // The authority must match the FileProvider declared in the manifest and the
                    // file must lie under a path it exposes, or getUriForFile throws
                    // IllegalArgumentException.
                    final Uri pdfFileUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", pdfFile);
                    // The query only chooses the first route; if it finds a viewer but starting it
                    // still fails, openUsingGenericViewer moves on to the reader package too.
                    if (isPDFReaderInstalled(context, pdfFileUri)) {
                        openUsingGenericViewer(context, pdfFileUri);
                    } else {
                        openUsingAdobe(context, pdfFileUri);
                    }
                }
            }
        }
    }
}
