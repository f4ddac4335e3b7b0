/*
 * Copies a PDF, whose asset name comes from a string resource, out of the app's assets into
 * internal storage, turns it into a FileProvider content URI and asks the system to display it.
 * runIntent drives the whole sequence: resolve the name, make sure a folder named Pdf69042 exists
 * under getFilesDir, copy the asset over any earlier copy, then build the URI. If PackageManager
 * reports an activity that can view application/pdf, a read-permitted ACTION_VIEW intent goes to
 * the system's choice. Otherwise, or if that launch fails, the intent is pinned to one reader
 * package, and if that is missing a yes/no dialog offers store links through StoreLauncher. The
 * class holds no fields, so each call starts fresh.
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

/**
 * Copies a bundled PDF asset into internal storage and opens it in a PDF reader.
 */
public class Pdf69042 {
    /**
     * A null argument is ignored and an IOException on close is printed rather than thrown, so the
     * finally block in createProviderFile can close both streams without one failure skipping the
     * other.
     */
    private void close(Closeable stream)
    {
        if (null == stream)
        {
            return;
        }

        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context)
    {
        // Resolves to the files directory plus separator plus "Pdf69042", for example <files
        // dir>/Pdf69042.
        String myActivityFolderPath = context.getFilesDir() + File.separator + "Pdf69042";
        File myActivityFolder = new File(myActivityFolderPath);
        // True when the folder already exists or mkdirs creates it; false makes runIntent stop
        // before any copy is attempted.
        boolean ret = myActivityFolder.exists() ? true : myActivityFolder.mkdirs();

        return ret;
    }

    /**
     * Returns true only when the whole read/write loop finishes without an IOException; a missing
     * asset or a write error returns false and runIntent then opens nothing.
     */
    private boolean createProviderFile(Context context, String providerFileName, File file)
    {
        boolean ret = false;

        // Removes any copy left by an earlier call before the new bytes are written.
        if (file.exists()) file.delete();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open(providerFileName);

            outputStream = new FileOutputStream(file);
            // Copies in 1024-byte chunks and stops on the first non-positive read; for example, a
            // 2500-byte asset could come through as 1024, 1024 and 452 bytes before read returns
            // -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0){
                outputStream.write(buffer, 0, length);
            }

            // Reached only after the loop ends without an exception, so a copy interrupted by an
            // IOException is reported as failure.
            ret = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Both closes run on success and on failure; either stream may still be null when
            // opening the asset or creating the FileOutputStream threw.
            close(inputStream);
            close(outputStream);
        }

        return ret;
    }


    /**
     * Used only for the PackageManager query, so it carries no permission flag.
     */
    private Intent getBasePDFIntent(Uri pathToPdf) {
        Intent ret = new Intent(Intent.ACTION_VIEW);
        ret.setDataAndType(pathToPdf, "application/pdf");
        ret.addCategory(Intent.CATEGORY_DEFAULT);

        return ret;
    }

    /**
     * Launch intent: FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider
     * content URI. setFlags replaces all flags, so it must not be moved after other flag changes.
     */
    private Intent getDataAndTypePDFIntent(Uri pathToPdf) {
        Intent ret = new Intent(Intent.ACTION_VIEW);
        ret.setDataAndType(pathToPdf, "application/pdf");
        ret.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ret.addCategory(Intent.CATEGORY_DEFAULT);

        return ret;
    }

    boolean isPDFReaderInstalled(Context context, Uri pathToPdf)
    {
        boolean ret = false;

        if (context != null) {

            Intent intent = getBasePDFIntent(pathToPdf);

            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY counts only activities that declare CATEGORY_DEFAULT, the same
            // ones startActivity can reach with an implicit intent; a null context skips the query
            // and yields false.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && !list.isEmpty())
                ret = true;
        }

        return ret;
    }

    /**
     * Launches the PDF in the single package set by setPackage; if that package cannot take it, a
     * dialog lets the user choose to visit a store or cancel.
     */
    void openUsingAdobe(final Context context, Uri pathToPdf)
    {
        if ((context == null) && (pathToPdf == null))
            return;

        Intent adobeIntent = getDataAndTypePDFIntent(pathToPdf);
        adobeIntent.setPackage("com.adobe.reader");

        try {
            // Throws ActivityNotFoundException when the package is absent or has no matching
            // activity, which sends control to the dialog.
            context.startActivity(adobeIntent);
        }
        catch (ActivityNotFoundException e) {
            try {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                alertDialogBuilder
                        .setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The store checks run in order and the first match returns, so
                                // the last openStore call is the default when neither check holds;
                                // each call passes an app-scheme URI first and a web URI second.
                                if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    return;
                                }
                                if (StoreLauncher.isSamsungStore()) {
                                    String href = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, href, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    return;
                                }
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        })
                        .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.create().show();
            }
            catch (ActivityNotFoundException ex) {
                // Covers an ActivityNotFoundException raised while the dialog is built and shown,
                // answering with a short toast from R.string.market_not_installed.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Lets the system pick any app for application/pdf, and falls back to openUsingAdobe when no
     * activity accepts the intent.
     */
    void openUsingGenericViewer(Context context, Uri pathToPdf)
    {
        if ((context == null) && (pathToPdf == null))
            return;

        Intent genericViewerIntent = getDataAndTypePDFIntent(pathToPdf);

        try {
            context.startActivity(genericViewerIntent);
        }
        catch (ActivityNotFoundException e) {
            openUsingAdobe(context, pathToPdf);
        }
    }


    /**
     * Entry point: the three nested checks must pass in order (non-empty asset name, folder ready,
     * copy done), and any failure ends silently with nothing shown.
     */
    public void runIntent(Context Context)
    {
        String providerFileName = Context.getApplicationContext().getResources().getString(R.string.Pdf69042_pdf);
        // An empty resource string means there is no PDF for this class, so nothing happens.
        if (!"".equals(providerFileName)) {
            if (createActivityFolder(Context)) {
                // The copy is placed directly in getFilesDir under the same name as the asset.
                File file = new File(Context.getFilesDir(), providerFileName);
                if (createProviderFile(Context,providerFileName,file)) {

                    // The authority must match a FileProvider declared for the app and the file
                    // must lie under one of its configured paths, otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri photoURI = FileProvider.getUriForFile(Context, "com.mivorio.dev403604.app370661", file);

                    // A found viewer takes the generic path; none found goes straight to the
                    // pinned reader and its store dialog.
                    if (isPDFReaderInstalled(Context, photoURI)) {
                        openUsingGenericViewer(Context, photoURI);
                    } else {
                        openUsingAdobe(Context, photoURI);
                    }
                }
            }
        }
    }
}
