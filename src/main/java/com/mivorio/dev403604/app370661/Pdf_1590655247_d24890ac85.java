/*
 * Copies a PDF asset named by a string resource into the app's files directory and opens it in an
 * external viewer. runIntent checks that a folder named after this class exists, copies the asset
 * byte for byte, and wraps the file in a FileProvider content URI. A package-manager query then
 * chooses the route: a general view intent when any PDF handler exists, or otherwise one fixed
 * reader package. If that package is missing, a yes/no dialog offers its store page through
 * StoreLauncher. No fields hold state between calls.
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

public class Pdf_1590655247_d24890ac85
{
    /* Safely close Closeable */
    private void close(Closeable closeable)
    {
        // A null stream is skipped so the finally block in createProviderFile can pass a stream
        // that was never opened, for example when opening the asset throws.
        if(closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch(IOException ex)
        {
            // Close failures are only logged and never change the caller's result.
            ex.printStackTrace();
        }
    }
    /* Create activity folder in the app files directory */
    private boolean createActivityFolder(Context context)
    {
        // runIntent uses only the boolean result of this method; the copied file itself is placed
        // at getFilesDir() plus the asset name.
        File activityFolder = new File(context.getFilesDir()+ File.separator+"Pdf_1590655247_d24890ac85");
        // True when the folder already exists or mkdirs creates it; false stops runIntent before
        // any copy.
        return  activityFolder.exists() || activityFolder.mkdirs();
    }
    /* Create file to share with provider */
    private boolean createProviderFile(Context context, String asset, File scanFile)
    {
        // Any earlier copy is removed before the asset is written again, so each run starts from
        // fresh asset bytes.
        if(scanFile.exists())
        {
            scanFile.delete();
        }

        // Both streams start null so the finally block can close whichever ones were actually
        // opened.
        InputStream in = null;
        OutputStream out = null;
        try{
            in = context.getAssets().open(asset);
            // Opened after the asset, so a missing asset throws before the target file is created.
            out = new FileOutputStream(scanFile);
            // The asset is copied in 1024-byte chunks. A 2500-byte asset is read as 1024, 1024 and
            // 452 bytes, and each chunk is written with its exact length until read returns -1.
            byte[] buffer = new byte[1024];
            int read = 0;
            while((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            // The finally block still runs after this return, so both streams are closed before
            // the caller gets true.
            return true;
        }
        catch(IOException ioex)
        {
            // Any open, read or write failure lands here and falls through to return false, so
            // runIntent opens nothing.
            ioex.printStackTrace();
        }
        finally{
            // Input is closed before output, and each close catches its own IOException, so one
            // failure cannot skip the other.
            close(in);
            close(out);
        }

        return false;
    }
    /* Get basic intent for pdf file */
    private Intent getBasePDFIntent(Uri data)
    {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(data, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }
    /* Get pdf intent with read permission */
    private Intent getDataAndTypePDFIntent(Uri data)
    {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(data, "application/pdf");
        // setFlags replaces all flags with the read grant alone, which lets the receiving app read
        // the FileProvider URI.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }
    /* Check if at least one pdf reader is installed */
    boolean isPDFReaderInstalled(Context context, Uri data)
    {
        // A null context counts as no reader found, which sends runIntent to openUsingAdobe.
        if(context != null)
        {
            Intent fileIntent = getBasePDFIntent(data);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which matches
            // what startActivity resolves for the same intent.
            List<ResolveInfo> acceptedPackages =
                    packageManager.queryIntentActivities(fileIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return acceptedPackages != null && !acceptedPackages.isEmpty();
        }

        return false;
    }
    /* Start adobe reader for pdf file */
    void openUsingAdobe(final Context context, Uri data)
    {
        // The early return happens only when both arguments are null.
        if(context == null && data == null)
        {
            return;
        }

        Intent pdfIntent = getDataAndTypePDFIntent(data);
        // Pinning one package makes startActivity throw ActivityNotFoundException when that
        // package is absent, and that exception is what brings up the store dialog.
        pdfIntent.setPackage("com.adobe.reader");

        try
        {
            context.startActivity(pdfIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            try
            {
                android.support.v7.app.AlertDialog.Builder ab =
                        new android.support.v7.app.AlertDialog.Builder(context);
                ab.setTitle("Adobe Reader")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // The store checks run in order: the first one that holds picks
                                // the store URI and http URI passed to openStore, and the last
                                // branch is used when neither holds.
                                if(StoreLauncher.isAmazonStore())
                                {
                                    StoreLauncher.openStore(context,"amzn://apps/android?p=com.adobe.reader","http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");

                                }
                                else if(StoreLauncher.isSamsungStore())
                                {
                                    String storeId = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context,storeId,"http://www.samsungapps.com/topApps/search.as?q=PDF");
                                }
                                else
                                {
                                    StoreLauncher.openStore(context,"market://details?id=com.adobe.reader","https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                ab.create().show();
            }
            catch (ActivityNotFoundException innerEx)
            {
                // Reached if an ActivityNotFoundException escapes while the dialog is built or
                // shown; the user then sees only a short toast.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /* Start generic pdf reader */
    void openUsingGenericViewer(Context context, Uri data)
    {
        if(context == null && data == null)
        {
            return;
        }

        // No package is set here, so the system chooses among all apps that match.
        Intent pdfIntent = getDataAndTypePDFIntent(data);

        try
        {
            context.startActivity(pdfIntent);
        }
        catch(ActivityNotFoundException e)
        {
            // If no viewer starts even though the earlier query found one, the fixed-package path
            // and its store prompt are tried.
            openUsingAdobe(context, data);
        }
    }
    /* Execute intent */
    public void runIntent(Context context)
    {
        // The same string is both the asset path and the file name under getFilesDir(); an empty
        // value skips the whole flow.
        String pdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf_1590655247_d24890ac85_pdf);
        if(!"".equals(pdfFile))
        {
            if(createActivityFolder(context))
            {
                // getUriForFile throws IllegalArgumentException unless the provider's configured
                // paths cover this directory.
                File scanFile = new File(context.getFilesDir(), pdfFile);
                if(createProviderFile(context, pdfFile, scanFile))
                {
                    // The authority must match the app's declared FileProvider; other apps receive
                    // this content URI, never the raw file path.
                    Uri data = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", scanFile);

                    // The result of the handler query picks the branch: any match goes to the
                    // generic viewer, and no match goes straight to the fixed package.
                    if(isPDFReaderInstalled(context, data))
                    {
                        openUsingGenericViewer(context, data);
                    }
                    else
                    {
                        openUsingAdobe(context, data);
                    }
                }
            }
        }
    }
}
