/*
 * Copies a PDF bundled in the app's assets, named by R.string.Pdf69370_pdf, into internal storage
 * and asks Android to show it. runIntent runs the steps in order: ensure a Pdf69370 folder exists,
 * copy the asset, wrap the copy in a FileProvider content URI, then ask the PackageManager for PDF
 * viewers. If one matches, a plain ACTION_VIEW intent is sent. Otherwise, or if that launch fails,
 * the intent is pinned to one reader package, and if that package is also missing a dialog offers
 * to open an app store.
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

public class Pdf69370
{
    /**
     * Each step gates the next, so an empty resource string, a folder that cannot be made or a
     * failed copy ends the call with nothing shown.
     */
    public void runIntent(Context context)
    {
        String pdfPath = context.getApplicationContext().getResources().getString(R.string.Pdf69370_pdf);
        if (!pdfPath.isEmpty())
        {
            if (createActivityFolder(context))
            {
                // The resource string serves both as the asset name and as the file name relative
                // to getFilesDir().
                File outputFile = new File(context.getFilesDir(), pdfPath);
                if (createProviderFile(context, pdfPath, outputFile))
                {
                    // The authority must match a provider declared in the manifest, and the file
                    // must lie under a path that provider shares, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri pdfUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", outputFile);
                    // True when at least one activity matches, whether one or many.
                    boolean testIfMoreThanOneAppInstalled = isPDFReaderInstalled(context, pdfUri);
                    if (testIfMoreThanOneAppInstalled)
                    {
                        openUsingGenericViewer(context, pdfUri);
                    }
                    else
                    {
                        openUsingAdobe(context, pdfUri);
                    }
                }
            }
        }
    }

    /*
     * Methods
     */
    private void close(Closeable closeable)
    {
        // A stream stays null when opening it failed, so the finally block in createProviderFile
        // can pass either stream here.
        if (closeable == null) return;
        try {
            // Close errors are only logged, so a failure closing the input still lets the output
            // be closed.
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context)
    {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf69370");
        // exists() is checked first because mkdirs() returns false for a folder that is already
        // there.
        return folder.exists() || folder.mkdirs();
    }

    // Copies the bundled asset into app storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String pdfPath, File outputFile)
    {
        if (outputFile.exists())
        {
            // Any earlier copy is removed so each run writes the asset afresh.
            outputFile.delete();
        }
        final int BUFFER_SIZE = 1024;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buffer;
        int bytesRead;
        try
        {
            inputStream = context.getAssets().open(pdfPath);
            outputStream = new FileOutputStream(outputFile);
            buffer = new byte[BUFFER_SIZE];
            // For a 2500-byte asset the reads typically return 1024, 1024 and 452, and then -1
            // ends the loop.
            while((bytesRead = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The finally block still closes both streams before this false reaches runIntent.
            return false;
        }
        finally
        {
            close(inputStream);
            close(outputStream);
        }
        return true;
    }

    /**
     * Used only for the viewer lookup, so it carries no permission flag.
     */
    private Intent getBasePDFIntent(Uri pdfUri)
    {
        Intent installedIntent = new Intent(Intent.ACTION_VIEW);
        installedIntent.setDataAndType(pdfUri, "application/pdf");
        installedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return installedIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // Lets the receiving app read this content URI, which it could not otherwise open.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    boolean isPDFReaderInstalled(Context context, Uri pdfUri)
    {
        boolean moreThanOne = false;
        if (context != null)
        {
            Intent pdfIntent = getBasePDFIntent(pdfUri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
            // startActivity can reach.
            List<ResolveInfo> list = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            moreThanOne = (list != null && !list.isEmpty());
        }
        return moreThanOne;
    }

    void openUsingAdobe(final Context context, final Uri pdfUri)
    {
        if (context != null || pdfUri != null)
        {
            Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);
            // Restricts resolution to that single package, so startActivity throws
            // ActivityNotFoundException when it is not installed.
            pdfIntent.setPackage("com.adobe.reader");
            try
            {
                context.startActivity(pdfIntent);
            }
            catch (ActivityNotFoundException e1)
            {
                try
                {
                    // Adobe Reader is missing: offer to get it from the device's app store.
                    AlertDialog.Builder result = new AlertDialog.Builder(context);
                    result.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The StoreLauncher checks run in this order and the first true one
                            // wins; each branch passes a store-app URI and a web URL for the same
                            // package.
                            if (StoreLauncher.isAmazonStore())
                            {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            }
                            else if (StoreLauncher.isSamsungStore())
                            {
                                String marketUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, marketUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            }
                            else
                            {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = result.create();
                    dialog.show();
                }
                catch (ActivityNotFoundException e2)
                {
                    // Shows the market_not_installed string briefly if building or showing the
                    // dialog raises ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    void openUsingGenericViewer(Context context, Uri pdfUri)
    {
        if (context != null || pdfUri != null)
        {
            Intent pdfIntent = getDataAndTypePDFIntent(pdfUri);
            try
            {
                context.startActivity(pdfIntent);
            }
            catch (ActivityNotFoundException e)
            {
                // No activity took the generic intent, so the pinned-package path and its store
                // dialog are tried next.
                openUsingAdobe(context, pdfUri);
            }
        }
    }

}
