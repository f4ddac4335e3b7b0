/*
 * Copies one PDF from the app's assets into internal storage and passes it to another app for
 * viewing. runIntent runs the steps in a fixed order. It makes sure a Pdf69418 folder exists,
 * writes a fresh copy of the asset and wraps that copy in a FileProvider content URI. It then asks
 * the PackageManager whether any activity views PDFs. If one does, a generic view intent is
 * started; otherwise, or if that start fails, openUsingAdobe targets one fixed package and, when
 * that package is missing, offers a store dialog through StoreLauncher.
 */
package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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

@SuppressWarnings("all")
public class Pdf69418{

        /**
         * Copies the bundled PDF asset into internal storage and opens it.
         * If any PDF reader can handle the file, it is opened with a generic viewer,
         * otherwise Adobe Reader is tried (offering to install it if missing).
         * */
        public void runIntent(Context context) {
           // The string resource must name a file in assets; an empty value ends the call before
           // anything is created or opened.
           String providerFileNameWithExtension = context.getApplicationContext().getResources().getString(R.string.Pdf69418_pdf);
            if (!providerFileNameWithExtension.isEmpty()) {
                if (createActivityFolder(context)) {
                    File storageFile = new File(context.getFilesDir(), providerFileNameWithExtension);
                    // A false copy result, from a missing asset or a write error, stops the flow
                    // so no viewer is sent a partial or absent file.
                    if (createProviderFile(context, providerFileNameWithExtension, storageFile)) {
                        // The authority must match a provider declared in the manifest whose paths
                        // cover getFilesDir(), or getUriForFile throws IllegalArgumentException.
                        Uri bookUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", storageFile);
                        if (isPDFReaderInstalled(context, bookUri)) {
                            openUsingGenericViewer(context, bookUri);
                        } else {
                            openUsingAdobe(context, bookUri);
                        }

                    }
                }
            }
        }

    /**
     * IOExceptions on close are printed and swallowed; null is allowed because a stream that
     * failed to open is still null when the finally block runs.
     */
    private void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException igloo) {
            igloo.printStackTrace();
        }

    }

    /**
     * This intent is used only for the PackageManager query, so it carries no URI permission flag.
     */
    private Intent getBasePDFIntent(Uri bookUri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(bookUri, "application/pdf");
        openIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return openIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri bookUri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(bookUri, "application/pdf");
        //Grant read permission on the content URI
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return openIntent;
    }

    /**
     * exists() is checked first because mkdirs returns false for a folder that is already there,
     * which would otherwise block every call after the first.
     */
    private boolean createActivityFolder(Context context) {
        boolean folderCreatedStatus = false;
        File file = new File(context.getFilesDir() + File.separator + "Pdf69418");
        if ((file.exists()) || (file.mkdirs())) {
            folderCreatedStatus = true;
        }

        return folderCreatedStatus;
    }

    private boolean createProviderFile(Context context, String fileNameWithExtension, File providerFile) {
        boolean fileCreateStatus = false;
        // Removing any old copy means each call writes the current asset content.
        if (providerFile.exists()) {
            providerFile.delete();
        }
        AssetManager assetsMGR = context.getAssets();
        InputStream input = null;
        OutputStream output = null;
        try {

            input = assetsMGR.open(fileNameWithExtension);
            output = new FileOutputStream(providerFile);
            // For a 2500-byte asset the loop writes 1024, 1024 and 452 bytes, then read returns -1
            // and the loop ends; only the bytes actually read are written.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // An IOException from open, read or write skips this line and returns false, possibly
            // leaving a partial file behind.
            fileCreateStatus = true;
        } catch (IOException igloo) {
            igloo.printStackTrace();

        } finally {
            close(input);
            close(output);
        }

        return fileCreateStatus;
    }

    /**
     * Returns true when at least one activity matches, whatever the flag's name says; a null
     * context, a null list or an empty list all give false.
     */
    boolean isPDFReaderInstalled(Context context, Uri bookUri) {
        boolean moreThanOnePDFReaderFlag = false;
        if (context != null) {
            Intent openIntent = getBasePDFIntent(bookUri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> pdfReaders = pm.queryIntentActivities(
                    openIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (pdfReaders != null) {
                if (!pdfReaders.isEmpty()) {
                    moreThanOnePDFReaderFlag = true;
                }

            }
        }
        return moreThanOnePDFReaderFlag;
    }


    void openUsingAdobe(final Context context, Uri bookUri) {
        if (context != null && bookUri != null) {
            Intent openIntent = getDataAndTypePDFIntent(bookUri);
            // With the package set, startActivity throws ActivityNotFoundException if that app is
            // absent instead of picking another viewer.
            openIntent.setPackage("com.adobe.reader");
            try {
                context.startActivity(openIntent);
            } catch (ActivityNotFoundException igloo) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    // Only the positive button leads to a store; StoreLauncher's checks are tried
                    // in order, and the last branch supplies the default pair of URIs.
                    builder.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {

                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context,"amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader" );

                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String pdf_market = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, pdf_market, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",  "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }
                    ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    // Declining closes the dialog and makes no further attempt to
                                    // open the file.
                                    dialog.cancel();
                                }
                            }
                    );
                    builder.create().show();
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }


            }
        }
    }

    void openUsingGenericViewer(Context context, Uri bookUri) {
        //Checking for the Nullity.
        if (context != null && bookUri != null) {
            //Preparing an Intent using given data and type.
            Intent dataType = getDataAndTypePDFIntent(bookUri);
            try {
                // If no activity can be started, openUsingAdobe's fixed-package path is tried
                // next.
                context.startActivity(dataType);
            } catch (ActivityNotFoundException activityNotFoundExp) {
                //No viewer found: try Adobe Reader, which offers to install it.
                openUsingAdobe(context,bookUri);
            }
        }
    }


}
