/*
 * Copies a PDF bundled in the app's assets into internal storage and asks the system to show it.
 * runIntent reads the asset name from a string resource and makes sure a folder named after the
 * class exists under the files directory. It then copies the asset to a file of the same name
 * directly in the files directory and wraps that file in a content Uri through FileProvider. If
 * the PackageManager reports an activity that can view PDFs, a plain view intent is launched.
 * Otherwise, or if that launch fails, the intent is tied to one reader package, and a dialog
 * offers a store page when that package is missing. No state is kept between calls, and each run
 * copies the asset again.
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

public class Pdf_1591092487_4850935ebc {

    /**
     * Only logs an IOException, so a failed close in the finally block of createProviderFile
     * cannot change its result. Null is ignored because either stream may never have been opened.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the folder already exists or mkdirs creates it, along with any missing
     * parents. runIntent stops when this returns false.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf_1591092487_4850935ebc");
        return folder.exists() ? true : folder.mkdirs();
    }

    /**
     * Copies the named asset byte for byte into fileToFill and returns true only when the whole
     * copy ran without an IOException. A missing asset fails at open and returns false.
     */
    private boolean createProviderFile(Context context, String assetName, File fileToFill) {
        // Removes the previous copy so the file is rebuilt from the asset on every run.
        if (fileToFill.exists()) fileToFill.delete();

        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        try {
            is = context.getAssets().open(assetName);
            os = new FileOutputStream(fileToFill);
            // Copies in 1024-byte chunks. A 2500-byte asset is read as 1024, 1024 and 452 bytes,
            // then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) > 0)
                os.write(buffer, 0, length);
            // Set only after the last write, so a failure partway through leaves success false
            // even though part of the file may already be written.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(is);
            close(os);
        }

        return success;
    }

    /**
     * Used only for the resolve query in isPDFReaderInstalled, so it carries no grant flag because
     * nothing is launched with it.
     */
    private Intent getBasePDFIntent(Uri path) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(path, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * This is the intent that gets launched. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
     * read the FileProvider content Uri. setFlags replaces all flags, so any other flag must be
     * added after this call.
     */
    private Intent getDataAndTypePDFIntent(Uri path) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(path, "application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Returns true when at least one activity matching MATCH_DEFAULT_ONLY accepts the view intent.
     * A null context, or a null or empty list, gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri path) {
        boolean pdfAppInstalled = false;
        if (context != null) {
            Intent target = getBasePDFIntent(path);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> applist = pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
            if ((applist != null) && (!applist.isEmpty())) {
                pdfAppInstalled = true;
            }
        }
        return pdfAppInstalled;
    }

    /**
     * Launches the view intent restricted to one reader package. If that package is absent,
     * startActivity throws ActivityNotFoundException and a yes/no dialog is shown instead.
     */
    void openUsingAdobe(final Context context, Uri path) {
        if ((context != null) || (path != null)) {
            Intent target = getDataAndTypePDFIntent(path);
            target.setPackage("com.adobe.reader");
            try {
                context.startActivity(target);
            } catch (ActivityNotFoundException ex) {
                // No application to view, ask to download one (Adobe Pdf)
                try {
                    // The surrounding catch covers only building and showing the dialog. The store
                    // launch in onClick runs later, after this method has returned.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Checks the StoreLauncher store tests in order and passes
                                // openStore a store-specific URI plus a web address as its second
                                // argument.
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    // Launch apps market place for downloading Adobe Reader App
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String packageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, packageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // The "no" button only dismisses the dialog.
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (ActivityNotFoundException e) {
                    // Display warning that Market is not installed
                    Toast toast = Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * Tries any default PDF viewer first and falls back to openUsingAdobe only when no activity
     * accepts the intent.
     */
    void openUsingGenericViewer(final Context context, Uri path) {
        if ((context != null) || (path != null)) {
            Intent target = getDataAndTypePDFIntent(path);
            try {
                context.startActivity(target);
            } catch (ActivityNotFoundException ex) {
                openUsingAdobe(context, path);
            }
        }
    }

    public void runIntent(Context context) {
        // The resource string is both the asset name and the name of the copied file.
        String activityName = context.getApplicationContext().getResources().getString(R.string.Pdf_1591092487_4850935ebc_pdf);
        // The && short-circuits, so an empty name stops here and no folder or file is created.
        if (!activityName.isEmpty() && createActivityFolder(context)) {
            File fileToFill = new File(context.getFilesDir(), activityName);

            if (createProviderFile(context, activityName, fileToFill)) {
                // Turns the copied file into a content Uri under this authority. FileProvider
                // throws IllegalArgumentException if the file is not under a path configured for
                // it.
                Uri path = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", fileToFill);
                // The query decides the route up front: the generic viewer when something matches,
                // otherwise the reader package and its store dialog directly.
                if (isPDFReaderInstalled(context, path)) {
                    openUsingGenericViewer(context, path);
                } else {
                    openUsingAdobe(context, path);
                }
            }
        }
    }
}
