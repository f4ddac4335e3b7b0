/*
 * Opens the PDF asset named by R.string.Pdf68065_pdf by copying it into internal storage and
 * firing a view intent at it. runIntent sequences the work: it ensures a folder, copies the asset,
 * turns the copy into a FileProvider URI, checks that some activity handles PDFs, then launches. A
 * generic launch falls back to one named reader package, and when that package is absent a yes/no
 * dialog passes store-specific URIs to StoreLauncher. The class holds no fields, so calls are
 * independent and each one copies again.
 */
package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf68065 {


    /**
     * Closes one stream and prints rather than rethrows an IOException, so both finally-block
     * closes always run. A null argument is skipped because opening may have failed before that
     * stream existed.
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
     * Gives true if this class's folder already exists under getFilesDir or mkdirs creates it, and
     * runIntent copies nothing otherwise. The exists test comes first because mkdirs returns false
     * for an existing folder.
     */
    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf68065");

        if (dir.exists())
            return true;
        boolean fizzy = dir.mkdirs();
        return fizzy;
    }

    /**
     * Returns true only when opening the asset, opening the output and the whole copy loop
     * complete with no IOException. The first IOException stops copying and the method returns
     * false.
     */
    private boolean createProviderFile(Context context, String fname, File file) {
        boolean success = true;

        // replace any earlier copy of the asset
        if (file.exists()) {
            file.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fname);
            out = new FileOutputStream(file);
            // Reads into a 1024-byte buffer until read gives -1. Passing len to write matters on
            // the last pass: a 5000-byte asset ends with a 904-byte read, and only those 904 bytes
            // are written.
            byte buf[] = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            close(in);
            close(out);
        }

        return success;
    }

    /**
     * Builds the intent used only for the resolver query. It sets no permission flag because it is
     * never started.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // set data and type must be done on the same method call
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * Builds the intent that is started. FLAG_GRANT_READ_URI_PERMISSION gives the chosen app
     * temporary read access to the content URI, and setFlags clears any earlier flags, so later
     * flags must go through addFlags.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // set data and type must be done on the same method call
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * True when queryIntentActivities returns at least one PDF handler. MATCH_DEFAULT_ONLY
     * restricts the query to activities that accept CATEGORY_DEFAULT, like startActivity does. A
     * null context short-circuits to false.
     */
    boolean isPDFReaderInstalled(final Context context, Uri uri) {
        boolean success = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();

            Intent intent = getBasePDFIntent(uri);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean result = (apps != null && !apps.isEmpty());
            success = result;
        }
        return success;
    }

    /**
     * Sends the intent to one specific package. ActivityNotFoundException means that package is
     * not installed, and the user is then asked whether to open its store listing.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            // With a package set, the intent cannot resolve to any other viewer.
            intent.setPackage("com.adobe.reader");

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The StoreLauncher checks run in this order, and the first
                                    // one that matches picks the store. Each branch passes an app
                                    // URI and then a web URL.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String bestMarket = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, bestMarket, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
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
     * Lets the system pick any PDF viewer. If none exists, the ActivityNotFoundException is turned
     * into the single-package attempt with its store dialog.
     */
    void openUsingGenericViewer(final Context context, Uri uri) {

        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }

    /**
     * Entry point. The asset name is also used as the output file name directly in getFilesDir, so
     * the resource must hold a plain relative asset path.
     */
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String pdf_assetname = res.getString(R.string.Pdf68065_pdf);
        Uri uri = null;
        String fname = "";

        // Skips all work when the resource gives an empty asset name.
        if (!fname.equals(pdf_assetname)) {
            if (createActivityFolder(context)) {
                File newFile = new File(context.getFilesDir(), pdf_assetname);
                if (createProviderFile(context, pdf_assetname, newFile)) {
                    // getUriForFile throws IllegalArgumentException unless this authority matches
                    // a manifest FileProvider whose paths include getFilesDir.
                    uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", newFile);
                    // The query result picks the path: a resolvable viewer leads to the generic
                    // launch, and none leads to the single-package route.
                    boolean ok = isPDFReaderInstalled(context, uri);
                    if (ok)
                        openUsingGenericViewer(context, uri);
                    else
                        openUsingAdobe(context, uri);
                }
            }
        }
    }
}
