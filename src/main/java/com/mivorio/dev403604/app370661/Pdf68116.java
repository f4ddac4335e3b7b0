/*
 * Copies a PDF from the app's assets into the app's internal files directory and asks the system
 * to open it. The asset's name comes from the string resource Pdf68116_pdf. runIntent is the only
 * public entry point, and it runs these steps in order: check the name is non-empty, make sure a
 * Pdf68116 folder exists under the files directory, copy the asset, wrap the copy in a
 * FileProvider content URI, then pick a viewer. If the package manager reports a default PDF
 * viewer, openUsingGenericViewer launches it. Otherwise, or if that launch fails, openUsingAdobe
 * targets one reader package, and if that package is missing it shows a dialog that opens an app
 * store through StoreLauncher.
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

public class Pdf68116
{
    /**
     * Returns true when the Pdf68116 directory under getFilesDir() already exists or mkdirs()
     * creates it; runIntent stops silently on false. The PDF copy itself is written directly into
     * getFilesDir(), not into this directory.
     */
    private boolean createActivityFolder(Context context)
    {
        File file = new File(context.getFilesDir() + File.separator + "Pdf68116");
        if(file.exists() == true || file.mkdirs() == true)
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the asset named sourceFile byte for byte into destinationFile. Returns true once the
     * end of the asset is reached, and false if opening, reading or writing throws an IOException.
     */
    private boolean createProviderFile(Context context, String sourceFile, File destinationFile)
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            // Removes a copy left by an earlier run before the new one is written.
            if (destinationFile.exists() == true)
            {
                destinationFile.delete();
            }

            inputStream = context.getAssets().open(sourceFile);
            outputStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[1024];
            // data starts at 1 only to enter the loop. Each pass reads up to 1024 bytes and writes
            // exactly the count read; -1 at end of stream returns true. For a 2500-byte asset the
            // reads return 1024, 1024, 452 and then -1.
            for(int data = 1; data > 0;)
            {
                data = inputStream.read(buffer);

                if(data > 0)
                {
                    outputStream.write(buffer, 0, data);
                }
                else
                {
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Runs after the return true as well as after an exception, so both streams are closed
            // on every path. Either stream may still be null if opening the asset or creating the
            // FileOutputStream threw.
            close(inputStream);
            close(outputStream);
        }
        return false;
    }

    private void close(Closeable stream)
    {
        // Null means the stream was never opened. Close errors are only printed, so they do not
        // change the copy's result.
        if(stream == null)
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

    /**
     * Used only for the availability query, so it carries no grant flag. CATEGORY_DEFAULT matches
     * what the MATCH_DEFAULT_ONLY query looks for.
     */
    private Intent getBasePDFIntent(Uri destinationFile)
    {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setDataAndType(destinationFile, "application/pdf");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return myIntent;
    }

    /**
     * Builds the intent that is actually launched. FLAG_GRANT_READ_URI_PERMISSION gives the
     * receiving viewer temporary read access to the FileProvider content URI, which it could not
     * otherwise read.
     */
    private Intent getDataAndTypePDFIntent(Uri destinationFile)
    {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setDataAndType(destinationFile, "application/pdf");
        myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return myIntent;
    }

    /**
     * True when at least one activity handles the PDF view intent as a default choice; a null
     * context gives false without querying.
     */
    boolean isPDFReaderInstalled(Context context, Uri destinationFile)
    {
        if (context != null)
        {
            Intent pdfViewerIntent = getBasePDFIntent(destinationFile);
            final PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(pdfViewerIntent, PackageManager.MATCH_DEFAULT_ONLY);

            return list != null && !list.isEmpty();
        }

        return false;
    }

    void openUsingAdobe(final Context context, Uri destinationFile)
    {
        if (context != null || destinationFile != null)
        {
            Intent adobeIntent = getDataAndTypePDFIntent(destinationFile);
            // Restricts the launch to a single package, so no other viewer can answer it. If that
            // package is not installed, startActivity throws ActivityNotFoundException.
            adobeIntent.setPackage("com.adobe.reader");

            try
            {
                context.startActivity(adobeIntent);
            }
            catch (ActivityNotFoundException ane)
            {
                try
                {
                    // Offer to install Adobe Reader from the store this build targets
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The dialog is only built and shown here; the store is chosen later, when the
                    // positive button is tapped.
                    builder.setTitle("Adobe Reader").setPositiveButton(17039379, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checks run in order: isAmazonStore(), then isSamsungStore(), and the
                            // last openStore call is the default. Each openStore call gets a store
                            // URI plus a web URL.
                            if (StoreLauncher.isAmazonStore()) {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                return;
                            }
                            if (StoreLauncher.isSamsungStore()) {
                                // This branch builds its store URI through getSamsungStoreUri
                                // instead of using a fixed string.
                                String samsungID = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, samsungID, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                return;
                            }
                            StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }).setNegativeButton(17039369, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only dismisses the dialog; the copied PDF stays in the
                            // files directory.
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
                catch (ActivityNotFoundException rnf)
                {
                    // Reached only if building or showing the dialog throws
                    // ActivityNotFoundException; the user then sees the market_not_installed
                    // toast.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri destinationFile)
    {
        if (context != null || destinationFile != null)
        {
            // No package is set here, so the system resolves which viewer handles the URI.
            // runIntent takes this path only after isPDFReaderInstalled found one.
            Intent myIntent = getDataAndTypePDFIntent(destinationFile);
            try
            {
                context.startActivity(myIntent);
            }
            catch (ActivityNotFoundException ane)
            {
                // A viewer that was found may still fail to launch, so this falls back to the
                // single-package path and its store dialog.
                openUsingAdobe(context, destinationFile);
                return;
            }
        }
    }

    public void runIntent(Context context)
    {
        // The application context only reads the resource. The caller's context is kept for the
        // copy, the provider URI, the launch and the dialog.
        Context applicationContext = context.getApplicationContext();
        String pdfName = applicationContext.getResources().getString(R.string.Pdf68116_pdf);

        // An empty resource value means no PDF is configured, so nothing happens.
        if(!"".equals(pdfName))
        {
            if (createActivityFolder(context) == true) {
                // The asset name doubles as the file name under getFilesDir().
                File destinationFile = new File(context.getFilesDir(), pdfName);
                if (createProviderFile(context, pdfName, destinationFile) == true) {
                    // The authority string must match a FileProvider declared by the app.
                    // getUriForFile throws IllegalArgumentException when the file lies outside
                    // that provider's configured paths.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", destinationFile);
                    // If any default PDF viewer exists, the generic path is taken; if none exists,
                    // the single-package path is taken directly.
                    boolean anyOtherPdfReaderInstalled = isPDFReaderInstalled(context, uri);
                    if (anyOtherPdfReaderInstalled == true) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
