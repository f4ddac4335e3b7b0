/*
 * Copies a PDF asset, named by a string resource, into the app's internal files directory and asks
 * the system to show it in a PDF viewer. runIntent drives the flow: it checks the name and a
 * per-class folder, copies the asset with createProviderFile, turns the copy into a content URI
 * through FileProvider, and then calls openUsingGenericViewer when a handler is found, else
 * openUsingAdobe. A failed generic launch also falls through to openUsingAdobe, which targets one
 * package directly and, if that package is absent, offers a dialog that leads to an app store
 * page.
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

public class Pdf_1591093264_01f5343496 { 
    /**
     * Authority given to FileProvider.getUriForFile; it has to match a provider authority declared
     * in the manifest, or getUriForFile throws IllegalArgumentException.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev403604.app370661";
    private static final String ACTIVITY_NAME = "Pdf_1591093264_01f5343496";
    private static final String ADOBE_MARKET_STORE_PACKAGE = "com.adobe.reader";
    private static final String DIALOG_TITLE = "Adobe Reader";

    /**
     * Closes a stream without letting an IOException escape, so the finally block in
     * createProviderFile still reaches the second close; null is skipped because a stream may
     * never have been opened.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator
        + ACTIVITY_NAME);
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Writes a fresh byte copy of the named asset to providerFile and returns false on any
     * IOException, such as a missing asset, so runIntent then opens nothing.
     */
    private boolean createProviderFile(Context context, String fileName, File
    providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(providerFile);
            // Copies in 1024-byte chunks; a 2500-byte asset takes reads of 1024, 1024 and 452
            // bytes before read returns -1 and the loop ends.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Same view intent as getBasePDFIntent plus FLAG_GRANT_READ_URI_PERMISSION, which lets the
     * receiving app read the FileProvider content URI without the file being exported.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Queries for activities accepting a PDF view intent; MATCH_DEFAULT_ONLY limits results to
     * those with CATEGORY_DEFAULT, the ones startActivity can resolve, and any match gives true.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context == null) {
            return false;
        }
        Intent intent = getBasePDFIntent(uri);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
            intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && !list.isEmpty();
    }

    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        // setPackage restricts resolution to that one package, so startActivity throws
        // ActivityNotFoundException when it is missing, and the store dialog is shown instead.
        intent.setPackage(ADOBE_MARKET_STORE_PACKAGE);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(DIALOG_TITLE)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The store is picked by isAmazonStore, then isSamsungStore, else the market
                            // scheme; each call passes a store URI and a web URL.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(
                                    context,
                                    "amzn://apps/android?p=" + ADOBE_MARKET_STORE_PACKAGE,
                                    "http://www.amazon.com/gp/mas/dl/android?p=" +
                                    ADOBE_MARKET_STORE_PACKAGE);
                            } else if (StoreLauncher.isSamsungStore()) {
                                StoreLauncher.openStore(
                                    context,
                                    StoreLauncher.getSamsungStoreUri(ADOBE_MARKET_STORE_PACKAGE),
                                    "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreLauncher.openStore(
                                    context,
                                    "market://details?id=" + ADOBE_MARKET_STORE_PACKAGE,
                                    "https://play.google.com/store/apps/details?id=" +
                                    ADOBE_MARKET_STORE_PACKAGE);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                builder.create().show();
            } catch (ActivityNotFoundException exception1) {
                Toast.makeText(
                    context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets the system resolve any app for the PDF intent; if nothing resolves, the same URI goes
     * to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(final Context context) {
        String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf_1591093264_01f5343496_pdf);
        // An empty resource string means no PDF is configured, so nothing is copied or launched.
        if (pdfFileName.isEmpty() || !createActivityFolder(context)) {
            return;
        }
        File providerFile = new File(context.getFilesDir(), pdfFileName);
        if (createProviderFile(context, pdfFileName, providerFile)) {
            Uri fileProviderUri = FileProvider.getUriForFile(context, PACKAGE_NAME, providerFile);
            // With a matching handler the generic viewer is used; without one the direct package
            // launch and store dialog follow.
            if (isPDFReaderInstalled(context, fileProviderUri)) {
                openUsingGenericViewer(context, fileProviderUri);
            } else {
                openUsingAdobe(context, fileProviderUri);
            }
        }
    }
}
