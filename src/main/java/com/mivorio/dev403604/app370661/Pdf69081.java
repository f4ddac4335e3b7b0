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

/**
 * Copies a bundled PDF asset into app storage and opens it in an external viewer through a content
 * URI, with a fixed reader package and install prompt as fallback.
 */
public class Pdf69081 {

    // Creates this activity's folder in the application files directory if missing.
    // Returns true if the folder exists afterwards.
    //
    private boolean createActivityFolder(Context context) {

        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf69081");

        // mkdirs returns false for an existing directory, so exists is checked first.
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    // Helper to safely close a Closeable resource
    //
    private void close(Closeable resource) {

        // Streams stay null when opening them threw.
        if (resource == null) {
            return;
        }

        // A close failure is only logged, so the output is still closed after an input failure.
        try {
            resource.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Copies the PDF from assets folder to application local storage.
    // The URI generation requires the file to exist locally.
    // Returns true if copy was successful, false otherwise.
    //
    private boolean createProviderFile(Context context, String fileName, File outputFile) {

        boolean success = false;

        // Delete if the file exists already
        if (outputFile.exists()) {
            // Opening the FileOutputStream below truncates a leftover file even if this delete
            // fails.
            outputFile.delete();
        }

        InputStream input = null;
        OutputStream output = null;
        try {

            // Open input from assets
            input = context.getAssets().open(fileName);

            // Open output to local storage
            output = new FileOutputStream(outputFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end; a 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }

            // Set only after a full copy; any IOException leaves it false and no URI is built.
            success = true;

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            close(input);
            close(output);
        }

        return success;
    }

    // Creates a base intent to be used by other intent creation functions
    // and the compatibility checker.
    // Returns a raw Intent.
    //
    private Intent getBasePDFIntent(Uri source) {

        Intent baseIntent = new Intent(Intent.ACTION_VIEW);
        baseIntent.setDataAndType(source, "application/pdf");
        baseIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return baseIntent;
    }

    // Creates a view intent like the one above that also
    // grants read permission on the URI.
    // Returns a raw Intent.
    //
    private Intent getDataAndTypePDFIntent(Uri source) {

        Intent dataAndTypeIntent = new Intent(Intent.ACTION_VIEW);
        dataAndTypeIntent.setDataAndType(source, "application/pdf");
        // The grant lets the chosen viewer read the content URI; setFlags replaces any earlier
        // flags.
        dataAndTypeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        dataAndTypeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return dataAndTypeIntent;
    }

    // Checks if the device has a PDF reader installed.
    // Returns true if at least one reader is found, false otherwise
    //
    boolean isPDFReaderInstalled(Context context, Uri source) {

        boolean installed = false;

        if (context != null) {

            Intent baseIntent = getBasePDFIntent(source);

            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT; one match
            // already yields true.
            List<ResolveInfo> apps = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (apps != null && !apps.isEmpty()) {
                installed = true;
            }
        }

        return installed;
    }

    // Tries to open the given PDF URI using the Adobe Reader package.
    // If not installed, offer to install it.
    //
    void openUsingAdobe(final Context context, Uri source) {

        if(context != null || source != null) {

            Intent baseIntent = getDataAndTypePDFIntent(source);

            // With the package set, a missing reader makes startActivity throw, which leads to the
            // install prompt.
            baseIntent.setPackage("com.adobe.reader");

            try {

                context.startActivity(baseIntent);

            } catch (ActivityNotFoundException ex) {

                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Adobe Reader")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The first matching device check wins; each call passes a
                                    // store-app URI, then a web URI.
                                    if (StoreLauncher.isAmazonStore()) {
                                        StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");

                                    } else if (StoreLauncher.isSamsungStore()) {
                                        String str = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                        StoreLauncher.openStore(context, str, "http://www.samsungapps.com/topApps/search.as?q=PDF");

                                    } else {
                                        StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dia = alert.create();
                    dia.show();

                } catch (ActivityNotFoundException e) {

                    // An ActivityNotFoundException here ends in a short toast instead of
                    // propagating.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Tries to open the given PDF URI using any available
    // PDF reader application.
    //
    void openUsingGenericViewer(final Context context, Uri source) {

        if(context != null || source != null) {

            Intent baseIntent = getDataAndTypePDFIntent(source);
            try {

                context.startActivity(baseIntent);

            } catch (ActivityNotFoundException ex) {
                //No generic application to open PDF could be found, try Adobe
                openUsingAdobe(context, source);
            }
        }
    }

    public void runIntent(Context context) {

        // Resolve the source asset name.
        //
        String asset = context.getApplicationContext().getResources().getString(R.string.Pdf69081_pdf);
        // An empty resource value ends the call before any file work.
        if(asset.isEmpty())
            return;

        // Copy the asset to local storage and open it with a PDF viewer.
        //
        if(createActivityFolder(context)) {

            // Each run overwrites the copy directly in the files directory under the asset name.
            File outputFile = new File(context.getFilesDir(), asset);
            if (createProviderFile(context, asset, outputFile)) {

                // The authority must match this app's declared FileProvider, whose paths must
                // cover outputFile, or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", outputFile);

                // If a PDF viewer is installed, open with any available viewer.
                //
                // Otherwise, open through Adobe Reader.
                //
                if (isPDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
