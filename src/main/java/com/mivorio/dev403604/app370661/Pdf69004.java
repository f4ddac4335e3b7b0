/*
 * Copies one bundled PDF asset into app-private storage and opens it in another app through a
 * content URI. runIntent drives the whole flow: resource name, folder check, asset copy,
 * FileProvider URI, then a choice of launch path. A generic view launch is used when any PDF
 * handler resolves, and it falls back to a launch limited to one reader package. If that also
 * fails, a yes/no dialog hands off to StoreLauncher. The class has no fields, so each call works
 * only from its arguments.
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

public class Pdf69004 {

    /**
     * Each step must succeed before the next runs; an empty resource string, a failed folder check
     * or a failed copy ends the method with nothing shown. The asset name is reused as the file
     * name, so asset "guide.pdf" becomes getFilesDir()/guide.pdf.
     */
    public void runIntent(Context context) {
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf69004_pdf);
        if (!pdfName.isEmpty()) {
            if (createActivityFolder(context)) {
                File providerFile = new File(context.getFilesDir(), pdfName);
                if (createProviderFile(context, pdfName, providerFile)) {
                    // getUriForFile throws IllegalArgumentException for a file outside the paths
                    // configured for this authority, so the copy target and the provider
                    // configuration must agree.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", providerFile);

                    if (isPDFReaderInstalled(context, uri))
                        openUsingGenericViewer(context, uri);
                    else
                        openUsingAdobe(context, uri);
                }
            }
        }
    }

    /**
     * Returns true if the path already exists or mkdirs creates it; false stops runIntent before
     * any copy.
     */
    private boolean createActivityFolder(Context context) {
        File appFile = new File(context.getFilesDir() + File.separator + "Pdf69004");

        if (!appFile.exists()) {
            return appFile.mkdirs();
        }
        return true;
    }

    /**
     * The old copy is deleted first, so the file always matches the bundled asset. Data moves up
     * to 1024 bytes per read until read returns -1; a 2500-byte asset gives writes of 1024, 1024
     * and 452. An IOException is logged and returns false, which stops runIntent.
     */
    private boolean createProviderFile(Context context, String assetFileName, File fileName) {
        if (fileName.exists())
            fileName.delete();

        InputStream input = null;
        OutputStream output = null;

        try {
            input = context.getAssets().open(assetFileName);
            output = new FileOutputStream(fileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(input);
            close(output);
        }
    }

    /**
     * Swallows and logs a close failure, so a failed input close still lets the output be closed
     * next in the finally block.
     */
    private void close(Closeable target) {
        if (target == null) return;
        try {
            target.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/pdf");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the provider file for this
     * launch; the query intent omits it because no launch happens there.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT; a null context or
     * empty result gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo != null && !resInfo.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * If nothing resolves at launch time, the ActivityNotFoundException is turned into the
     * package-restricted attempt.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }

    void openUsingAdobe(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            // setPackage limits resolution to this one package, so startActivity throws unless it
            // is installed with a matching activity.
            intent.setPackage("com.adobe.reader");

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Adobe Reader is missing: offer to install it from the matching app store
                try {
                    android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    // The listener captures context, so it must stay effectively final. The first
                    // StoreLauncher check that returns true picks the openStore arguments; the
                    // last branch runs when neither does.
                    aBuilder.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            if (StoreLauncher.isAmazonStore())
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            else if (StoreLauncher.isSamsungStore()) {
                                String newUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, newUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    aBuilder.create().show();
                } catch (ActivityNotFoundException e2) {
                    // Reached only if an ActivityNotFoundException is raised while building or
                    // showing the dialog.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
