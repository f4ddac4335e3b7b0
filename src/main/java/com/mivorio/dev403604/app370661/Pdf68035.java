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

/**
 * Copies one bundled PDF asset to internal storage and opens it through a FileProvider Uri. The
 * sibling classes differ only in string resource and folder name.
 */
public class Pdf68035
{
    /**
     * Close failures are only logged, so they cannot change the copy result. Null is skipped
     * because a stream may never have been opened.
     */
    private void close(final Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (final IOException e)
        {
            // Something went wrong here.
            e.printStackTrace();
        }
    }

    /**
     * True if the folder named after this class already exists or was just created. False stops
     * runIntent.
     */
    private boolean createActivityFolder(final Context context)
    {
        final File runningFolder = new File(context.getFilesDir() + File.separator + "Pdf68035");
        return runningFolder.exists() || runningFolder.mkdirs();
    }

    /**
     * True only after the whole asset is copied. A missing asset or any I/O failure gives false
     * and may leave a partial file behind.
     */
    private boolean createProviderFile(final Context context, final String assetLocation, final File targetLocation)
    {
        // Setup the streams
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean bCompleted = false;

        try
        {
            // Delete existing file if it is there
            if (targetLocation.exists())
            {
                targetLocation.delete();
            }

            // Create new stream objects
            inputStream = context.getAssets().open(assetLocation);
            outputStream = new FileOutputStream(targetLocation);

            final byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream. A 2500-byte asset copies as 1024, 1024 and 452
            // bytes.
            while ((length = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, length); // Write to target location
            }

            bCompleted = true;
        }
        catch (final IOException e)
        {
            // Something went wrong here...
            e.printStackTrace();
        }
        finally
        {
            // Close the streams
            close(inputStream);
            close(outputStream);
        }

        return bCompleted;
    }

    /**
     * Carries no Uri grant. It is used for the resolver query and the package-specific launch.
     */
    private Intent getBasePDFIntent(final Uri pdfUri)
    {
        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(final Uri pdfUri)
    {
        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces any earlier flags, so add further flags with addFlags. The read grant
        // lets the receiving viewer open the content Uri.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    // True when at least one activity can view the PDF
    boolean isPDFReaderInstalled(final Context context, final Uri pdfUri)
    {
        if (context != null)
        {
            final Intent pdfIntent = getBasePDFIntent(pdfUri);
            final PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the set
            // startActivity can launch. A null or empty list both mean none.
            final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo == null || resInfo.isEmpty())
            {
                return false;
            }
            return true;
        }

        return false;
    }

    void openUsingAdobe(final Context context, final Uri pdfUri)
    {
        // open in Adobe Reader
        if (context == null && pdfUri == null)
        {
            return;
        }
        final Intent adobeReader = getDataAndTypePDFIntent(pdfUri);
        // With a package set, startActivity throws ActivityNotFoundException when that package is
        // absent, which leads to the dialog below.
        adobeReader.setPackage("com.adobe.reader");
        try
        {
            context.startActivity(adobeReader);
        }
        catch (final ActivityNotFoundException e)
        {
            try
            {
                final android.support.v7.app.AlertDialog.Builder aDialog = new android.support.v7.app.AlertDialog.Builder(context);
                aDialog.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // isAmazonStore is tested before isSamsungStore, so it wins if both hold. Each store
                        // call gets an app link and a web fallback.
                        if (StoreLauncher.isAmazonStore())
                        {
                            StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        }
                        else
                        {
                            if (StoreLauncher.isSamsungStore())
                            {
                                final String marketLink = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, marketLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            }
                            else
                            {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                aDialog.create().show();
            }
            catch (final ActivityNotFoundException ex)
            {
                // The Market application is not available, so display a toast message.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(final Context context, final Uri pdfUri)
    {
        if (context == null && pdfUri == null)
        {
            return;
        }
        // The viewer gets read access to the provider Uri
        final Intent pdfViewerIntent = getDataAndTypePDFIntent(pdfUri);
        try
        {
            context.startActivity(pdfViewerIntent);
        }
        catch (final ActivityNotFoundException e)
        {
            // Can't start it, so resort to Adobe as the default. If it isn't installed, then it will likely prompt the user to install.
            openUsingAdobe(context, pdfUri);
        }
    }

    // Main launcher. Sets up and extracts the file, extracts the URI, checks for right program, and calls it.
    public void runIntent(final Context context)
    {
        // Get the app context and resources, then get the PDF file name and set the target location on the disk
        final Context appContext = context.getApplicationContext();
        // Only resources come from the application context. startActivity and the dialog use the
        // passed context, and no intent sets FLAG_ACTIVITY_NEW_TASK, so pass an Activity.
        final Resources resources = appContext.getResources();
        // The value is both asset path and file name: "guide.pdf" copies assets/guide.pdf to
        // getFilesDir()/guide.pdf. An empty value ends the call silently.
        final String assetFileName = resources.getString(R.string.Pdf68035_pdf);

        // Check to make sure we have a PDF file selected
        if (assetFileName.isEmpty())
        {
            return; // no file selected
        }

        // Create the running folder here if not already there
        if (!createActivityFolder(context))
        {
            return;
        }

        // Extract the file to the private storage area so we can pass the Uri to the view
        final File targetLocation = new File(context.getFilesDir(), assetFileName);
        // The asset is re-copied on every call. The target must lie in a path exposed by the
        // provider for this authority, or getUriForFile throws IllegalArgumentException.
        if (!createProviderFile(context, assetFileName, targetLocation))
        {
            return;
        }

        // Get a provider Uri for the viewers, then determine whether a PDF reader is installed and launch what you need
        final Uri pdfUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", targetLocation);
        if (isPDFReaderInstalled(context, pdfUri))
        {
            // A PDF viewer is available, so hand the file to it.
            openUsingGenericViewer(context, pdfUri);
            return;
        }
        // No viewer found, so try Adobe. If that is not installed, prompt for installation
        openUsingAdobe(context, pdfUri);
    }
}
