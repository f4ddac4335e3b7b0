/*
 * Shows a bundled PDF to the user. The asset named by a string resource is copied into
 * getFilesDir(), and the copy is turned into a FileProvider content URI. The URI then goes to
 * whichever viewer the system can find, with each step in runIntent depending on the last. When
 * the package manager reports a viewer, an implicit view intent is tried first. Otherwise, or when
 * that fails, an intent pinned to one reader package is tried, then a dialog offering a store page
 * through StoreLauncher. The class holds no fields.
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

public class Pdf68997 {

    /**
     * Returns true if the folder named after this class under getFilesDir() already exists or
     * mkdirs() makes it. The PDF copy is not written into it; its path comes from getFilesDir()
     * and the asset name.
     */
    private boolean createActivityFolder(Context mContext)
    {
        File folder = new File(mContext.getFilesDir() + File.separator + "Pdf68997");
        return folder.exists() || folder.mkdirs();
    }


    /**
     * Any IOException, whether from a missing asset, an unopenable target or a failed write, is
     * printed and turns the result into false; true means a complete copy.
     */
    private boolean createProviderFile(Context context, String sourceFile, File targetFile) {
        boolean fileResult = false;
        if (targetFile.exists()) {
            targetFile.delete();
        }

        InputStream inStream = null;
        OutputStream outStream = null;
        byte[] buffer = new byte[1024];
        int length;
        try {
            inStream = context.getAssets().open(sourceFile);
            outStream = new FileOutputStream(targetFile);
            // Writing just the number of bytes read keeps partial chunks exact: a 2500-byte asset
            // goes out as 1024, 1024 and 452 before read signals -1.
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            fileResult = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Executes on success and failure alike; close returns at once for a null, covering a
            // stream that was never opened.
            close(inStream);
            close(outStream);
        }


        return fileResult;
    }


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
     * The query intent has no read grant because it is never launched. CATEGORY_DEFAULT is needed
     * for a match under MATCH_DEFAULT_ONLY.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(uri, "application/pdf");
        // The launched viewer needs this grant to read the FileProvider URI, since other apps have
        // no access to it by default.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    boolean isPDFReaderInstalled(final Context context, final Uri uri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);

            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list != null && !list.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    void openUsingAdobe(final Context context, final Uri uri) {

        if (context != null || uri != null) {

            // Use Adobe
            Intent adobeIntent = getDataAndTypePDFIntent(uri);
            // Limits resolution to this package alone, so startActivity throws
            // ActivityNotFoundException when that app is missing or has no matching activity.
            adobeIntent.setPackage("com.adobe.reader");

            try {
                context.startActivity(adobeIntent);
            } catch (ActivityNotFoundException ex) {
                // User does not have the Adobe Reader app installed
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder
                            .setTitle("Adobe Reader")
                            //prompt the user to go to the store

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                // StoreLauncher decides the branch, and openStore always receives
                                // a store app URI followed by a web address.
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    //Check store and redirect accordingly

                                    if (StoreLauncher.isAmazonStore()) {
//If the user's on amazon...
                                        StoreLauncher.openStore(
                                                context,
                                                "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
//If the user's has Samsung
                                        final String dest = StoreLauncher
                                                .getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(
                                                context,
                                                dest,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF"
                                        );

                                    } else {
//Else redirect to the google play store
                                        StoreLauncher
                                                .openStore(
                                                        context,
                                                        "market://details?id=com.adobe.reader",
                                                        "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }

                                }

                            })

                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }

                            });
                    // show() returns at once, so the method exits while the dialog is still
                    // waiting for the user.
                    builder.create().show();
                } catch (ActivityNotFoundException ex2) {
                    // Only a throw from building or showing the dialog reaches this toast; the yes
                    // button's store launch happens later and outside this try.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            } // end Adobe
        }
    }

    void openUsingGenericViewer(final Context context, Uri uri) {
        if (context != null || uri != null) {


            // Use something else
            Intent dataPDFIntent = getDataAndTypePDFIntent(uri);

            try {
                context.startActivity(dataPDFIntent);
            } catch (ActivityNotFoundException e) {
                // try to use Adobe explicitly
                openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {

        // The same string names the asset and the copy: "guide.pdf" reads assets/guide.pdf and
        // writes files/guide.pdf.
        String strRoot = context.getApplicationContext().getResources().getString(R.string.Pdf68997_pdf);
        if (!strRoot.isEmpty()) {
            if (createActivityFolder(context)) {
                File root = new File(context.getFilesDir(), strRoot);

                if (createProviderFile(context, strRoot, root)) {
                    // Unless the authority belongs to a FileProvider in the manifest whose paths
                    // include this file, getUriForFile throws IllegalArgumentException, which is
                    // not caught here.
                    Uri uri =
                            FileProvider.getUriForFile(context,
                                    "com.mivorio.dev403604.app370661",
                                    root);

                    boolean result = isPDFReaderInstalled(context, uri);

                    // When no viewer matched, the implicit launch is skipped in favour of the
                    // pinned package.
                    if (result) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
