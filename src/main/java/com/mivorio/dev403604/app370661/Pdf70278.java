/*
 * Opens a PDF bundled as an app asset. runIntent reads the asset name from a string resource,
 * copies the asset into the files directory, wraps the copy in a FileProvider content URI and
 * starts a view intent for it. A PackageManager query picks between any PDF viewer and one pinned
 * reader package. A yes/no dialog offers a store page when no activity accepts the intent.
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

@SuppressWarnings("ALL")
public class Pdf70278 {
	
	/**
	 * Skips null so the finally block can pass a stream that never opened. A close failure is only
	 * printed and never changes the return value.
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
	 * True if a subfolder of getFilesDir named Pdf70278 exists or mkdirs makes it. runIntent uses
	 * this only as a gate, since the copy goes directly into getFilesDir.
	 */
	private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf70278");
        return folder.exists() || folder.mkdirs();
    }
	
    // Copies the bundled asset into app storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String AssetpdfFile, File fileToCreate) {
        // Each call rewrites the copy from the asset, and the delete result is not checked.
        if (fileToCreate.exists()) {
            fileToCreate.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(AssetpdfFile);
            out = new FileOutputStream(fileToCreate);
            // A 2500-byte asset is copied as reads of 1024, 1024 and 452 bytes; then read returns
            // -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset or a write error yields false, so runIntent opens nothing.
            return false;
        } finally {
            close(in);
            close(out);
        }
    }
	
	private Intent getBasePDFIntent(Uri copiedUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(copiedUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri copiedUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(copiedUri, "application/pdf");
        // Lets the receiving app read the FileProvider content URI; the query intent from
        // getBasePDFIntent needs no such grant.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones startActivity
     * can reach. A null context returns false.
     */
    boolean  isPDFReaderInstalled(Context context, Uri copiedUri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(copiedUri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * setPackage pins the intent to one package. If it has no matching activity, startActivity
     * throws ActivityNotFoundException and a dialog offers a store page.
     */
    void openUsingAdobe(final Context context, Uri copiedUri) {
        if (context != null || copiedUri != null) {
            Intent intent = getDataAndTypePDFIntent(copiedUri);
            intent.setPackage("com.adobe.reader");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // StoreLauncher checks run in order, and each branch gives openStore a
                            // store URI first and a web URL second.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreLauncher.isSamsungStore()) {
                                String packageName = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, packageName, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader",
                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * No package is set, so any PDF viewer may take the intent; if none does, the pinned-package
     * path runs.
     */
    void openUsingGenericViewer(Context context, Uri copiedUri) {
        if (context != null || copiedUri != null) {
            Intent intent = getDataAndTypePDFIntent(copiedUri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, copiedUri);
            }
        }
    }
    
    public void runIntent(Context context) {
        String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf70278_pdf);
        if (!pdfFileName.isEmpty() && createActivityFolder(context)) {
            File fileToCreate = new File(context.getFilesDir(), pdfFileName);
            if (createProviderFile(context, pdfFileName, fileToCreate)) {
                // Throws IllegalArgumentException unless a provider with this authority exposes a
                // path covering getFilesDir.
                Uri copiedUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", fileToCreate);
                // With no matching viewer, the pinned package is tried directly, and the store
                // dialog follows if it is absent too.
                if (isPDFReaderInstalled(context, copiedUri)) {
                    openUsingGenericViewer(context, copiedUri);
                } else {
                    openUsingAdobe(context, copiedUri);
                }
            }
        }
    }
}
