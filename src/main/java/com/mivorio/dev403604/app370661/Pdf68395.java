/*
 * Copies a PDF asset named by R.string.Pdf68395_pdf into the app's files directory and asks the
 * system to display it. runIntent drives every step: a folder check, a byte copy, a FileProvider
 * content URI, then a query for any default-category PDF viewer. With a match,
 * openUsingGenericViewer lets the system choose the viewer. Otherwise, or if that launch fails,
 * openUsingAdobe targets one fixed reader package and, if it is absent, offers a dialog that opens
 * a store listing through StoreLauncher.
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

public class Pdf68395 {

    /**
     * True when the folder exists or mkdirs creates it, and runIntent stops on false. The asset
     * copy is written to getFilesDir() itself, not into this folder.
     */
    private boolean createActivityFolder(Context context) {
        File f = new File(context.getFilesDir() + File.separator + "Pdf68395");
        if ((f.exists()) || (f.mkdirs())) {
            return true;
        }
        return false;
    }

    /**
     * Tolerates null so the finally block in createProviderFile can close streams that never
     * opened; close errors are only logged.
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
     * Returns true once the whole asset is written and the finally block has closed both streams.
     * Any IOException, such as a missing asset, returns false and leaves the bytes already written
     * on disk.
     */
    private boolean createProviderFile(Context context, String assetName, File fileToCreate) {
        if (fileToCreate.exists()) {
            fileToCreate.delete();
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(fileToCreate);

            byte[] buffer = new byte[1024];
            int read;
            // Stops when read returns 0 or -1. A 2500-byte asset might arrive as 1024, 1024 and
            // 452 bytes, each written with its own count so stale buffer bytes never reach the
            // file.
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
     * Has no read-permission flag, since this intent only feeds the package query and is never
     * launched.
     */
    private Intent getBasePDFIntent(Uri imageUri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(imageUri, "application/pdf");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    private Intent getDataAndTypePDFIntent(Uri imageUri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(imageUri, "application/pdf");
        // Grants the launched activity temporary read access to the content URI.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    // True when at least one activity can view the PDF
    boolean isPDFReaderInstalled(Context c, Uri imageUri) {
        if (c != null) {
            PackageManager pm = c.getPackageManager();
            Intent i = getBasePDFIntent(imageUri);
            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach.
            List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if ((activities != null) && (!activities.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri imageUri) {
        if ((context != null) || (imageUri != null)) {

            Intent i = getDataAndTypePDFIntent(imageUri);
            // Pinning one package makes startActivity throw ActivityNotFoundException when that
            // package is not installed, which leads to the store dialog.
            i.setPackage("com.adobe.reader");
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Send the user to the Adobe Reader page of the device's app store
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        // This branch falls back to a store search for PDF rather
                                        // than the reader's own page.
                                        String fallbackPageUrl = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                        String storeId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, storeId, fallbackPageUrl);
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    AlertDialog itemDialog = builder.create();
                    itemDialog.show();
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri imageUri) {
        if ((context != null) || (imageUri != null)) {
            Intent i = getDataAndTypePDFIntent(imageUri);
            try {
                // No package is set, so any matching viewer may handle it; if none launches,
                // openUsingAdobe takes over.
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                openUsingAdobe(context, imageUri);
            }
        }
    }

    public void runIntent(Context context) {
        // The string is both the asset name and the copy's file name. An empty value, or a false
        // result from the folder or copy step, ends the call with nothing shown.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf68395_pdf);
        if (!fileName.isEmpty()) {
            if (createActivityFolder(context)) {
                File fileToCreate = new File(context.getFilesDir(), fileName);
                if (createProviderFile(context, fileName, fileToCreate)) {
                    // The authority must match a FileProvider this app declares; other apps
                    // receive this content URI, not a file path.
                    Uri imageUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", fileToCreate);
                    if (isPDFReaderInstalled(context, imageUri)) {
                        openUsingGenericViewer(context, imageUri);
                    } else {
                        openUsingAdobe(context, imageUri);
                    }
                }
            }
        }
    }
}
