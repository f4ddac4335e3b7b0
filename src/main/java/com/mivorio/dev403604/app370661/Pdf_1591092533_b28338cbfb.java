/*
 * Copies a bundled PDF asset, named by a string resource, into the app's private files directory
 * and opens it in a viewer through a FileProvider content URI. runIntent runs each step in order:
 * it makes sure a folder exists, copies the asset, builds the URI, and asks PackageManager whether
 * any PDF viewer is installed. It then starts either an open view intent or one pinned to a fixed
 * reader package. If the pinned reader is missing, a yes/no dialog offers a store page via
 * StoreLauncher. No state is kept between calls.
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

public class Pdf_1591092533_b28338cbfb {
    /**
     * Accepts null so the finally block can close streams that never opened; a close failure is
     * only printed.
     */
    private void close(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True if the folder exists or mkdirs creates it, parents included; the PDF itself is copied
     * to the files directory root.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf_1591092533_b28338cbfb");
        if (activityFolder.exists())
            return true;

        return activityFolder.mkdirs();
    }

    /**
     * Returns true only if the asset opened and was fully copied with no IOException; a later
     * close error does not change that.
     */
    private boolean createProviderFile(Context context, String fileName, File providerFile) {
        // Always delete in order to make sure we write over any pre-existing file
        if (providerFile.exists())
            providerFile.delete();

        // Copy the asset into private files
        InputStream inputStream = null;
        OutputStream outputStream = null;
        IOException ioException = null;
        try {
            // open asset file
            inputStream = context.getAssets().open(fileName);

            // open output stream to write to private data
            outputStream = new FileOutputStream(providerFile);

            // Transfer bytes from in to out
            byte[] buffer = new byte[1024];
            int length;
            // read gives the byte count or -1 at end, so a 2500-byte asset is written as 1024,
            // 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, length);
        } catch (IOException e) {
            ioException = e;
        } finally {
            if (ioException != null)
                ioException.printStackTrace();
            close(inputStream);
            close(outputStream);
        }

        return ioException == null;
    }

    /**
     * Used only for the PackageManager query, so it needs no grant flag; CATEGORY_DEFAULT matches
     * what MATCH_DEFAULT_ONLY looks for.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION so the viewer can read the content URI; setFlags
     * replaces any other flags.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one activity matches; false for a null context or an empty result.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean moreThanOneFound = false;

        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> mResolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Any matching reader is enough
            if (mResolveInfo != null && !mResolveInfo.isEmpty())
                moreThanOneFound = true;
        }
        return moreThanOneFound;
    }

    /**
     * setPackage limits resolution to one reader; when it is absent, the yes button opens a store
     * listing and no just closes the dialog.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent adobeIntent = getDataAndTypePDFIntent(uri);
            adobeIntent.setPackage("com.adobe.reader"); // Comment out to get a chooser
            try {
                context.startActivity(adobeIntent);
            } catch(android.content.ActivityNotFoundException ex) {
                // If building or showing the dialog throws ActivityNotFoundException, a short
                // market_not_installed toast appears instead.
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each branch passes a store-scheme URI first and a web URL
                                    // second to StoreLauncher.openStore.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String tstoreUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, tstoreUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        String playStoreUrl = "market://details?id=com.adobe.reader";
                                        String webUrl = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                        StoreLauncher.openStore(context, playStoreUrl, webUrl);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                } catch(android.content.ActivityNotFoundException e) {
                    // IF AN ACTIVITY IS NOT FOUND IT IS BECAUSE GOOGLE PLAY DOES NOT EXIST ON THE PHONE, SO NOTIFY THE USER
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * No package is set, so any viewer can handle the intent; a failure to start falls back to the
     * pinned-reader path.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent adobeIntent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(adobeIntent);
            } catch(ActivityNotFoundException ex) {
                // In case the generic view failed to start, try Adobe
                openUsingAdobe(context, uri);
            }
        }
    }

    /**
     * Any failed step ends the call silently with nothing opened; an empty resource name skips all
     * of it.
     */
    public void runIntent(Context context) {
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf_1591092533_b28338cbfb_pdf);
        if (!pdfName.isEmpty() && createActivityFolder(context)) {
            File providerFile = new File(context.getFilesDir(), pdfName);
            if (createProviderFile(context, pdfName, providerFile)) {
                // The authority must match this app's declared FileProvider, and getUriForFile
                // throws IllegalArgumentException for a file outside its configured paths.
                Uri uriForFile = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", providerFile);
                // At least one viewer selects the open intent; none selects the pinned reader and
                // possibly the store dialog.
                if (isPDFReaderInstalled(context, uriForFile)) {
                    openUsingGenericViewer(context, uriForFile);
                } else {
                    openUsingAdobe(context, uriForFile);
                }
            }
        }
    }
}
