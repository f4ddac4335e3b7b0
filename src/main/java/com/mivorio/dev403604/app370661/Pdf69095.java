/*
 * Ships a PDF from the assets folder to an outside viewer by first copying it into the app's
 * internal storage. runIntent reads the asset name from the Pdf69095_pdf resource, makes sure a
 * Pdf69095 folder exists under getFilesDir(), copies the asset, builds a content URI with
 * FileProvider and then opens that URI. The route depends on isPDFReaderInstalled: a positive
 * answer goes through openUsingGenericViewer, a negative one through openUsingAdobe, which pins
 * one reader package and shows a store dialog if it is missing. Nothing is cached, so each run
 * repeats the copy and builds fresh intents.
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
import java.util.List;

public class Pdf69095 {
    /**
     * The boolean result reflects only IOExceptions from opening, reading or writing; whether the
     * old file was deleted is ignored, and close failures are printed but keep the result true.
     */
    private boolean createProviderFile(Context context, String strFile,File toFile)
    {
        boolean bResult = true;

        // delete the old file if it exist
        if ( toFile.exists())
        {
            toFile.delete();
        }

        // copy new file
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            // An unknown asset name makes open throw here, while the output stream is still null,
            // so false comes back after the earlier copy was already deleted.
            inputStream = context.getAssets().open(strFile);

            outputStream = new FileOutputStream(toFile);

            int read;
            byte[] bytes = new byte[1024];
            // The copy ends when read reports -1 for end of stream; with a 1024-byte buffer a
            // 1500-byte asset goes out as 1024 and then 476 bytes.
            while ((read = inputStream.read(bytes)) >0 )
            {
                outputStream.write(bytes,0,read);
            }

        }
        catch(IOException ioEx)
        {
            ioEx.printStackTrace();
            bResult = false;
        }
        finally
        {
            // Both streams are closed in finally, after success or failure alike, and close does
            // nothing for one that was never opened.
            close(inputStream);
            close(outputStream);
        }

        return bResult;
    }

    /**
     * Reports success if the folder exists already or mkdirs makes it; only a failed mkdirs gives
     * false, and an existing plain file under that name also passes the exists() check.
     */
    private boolean createActivityFolder(Context context)
    {
        boolean bResult = true;

        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf69095");
        if ( activityFolder.exists() == false )
        {
            if (activityFolder.mkdirs() == false)
            {
                bResult = false;
            }
        }
        return bResult;
    }

    private void close(Closeable closable)
    {
        if (closable==null)
            return;
        try
        {
            closable.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    private Intent getBasePDFIntent(Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri)
    {
        // A FileProvider content URI is unreadable to other apps without this read grant; setFlags
        // replaces rather than adds flags, which drops nothing because the base intent has none.
        Intent intent = getBasePDFIntent(uri);
		/*Grant the viewer read access to the uri
		 */
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Gives true only when the query returns a non-null, non-empty list of default-category
     * activities; a null context skips the query and gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri)
    {
        boolean bResult = false;
        if ( context != null)
        {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if ( list != null && list.isEmpty() == false )
            {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * The final modifier on context lets the anonymous dialog listeners use it.
     */
    void  openUsingAdobe(final Context context, Uri uri)
    {
        if ( context != null  || uri != null)
        {
            // create intent
            Intent adobeIntent = getDataAndTypePDFIntent(uri);
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that package is absent, instead of resolving to
            // another viewer.
            adobeIntent.setPackage("com.adobe.reader");

            try
            {
                context.startActivity(adobeIntent);
            }
            catch (ActivityNotFoundException e1)
            {
                try
                {
                    // Adobe Reader is not installed, so offer to download it from the store
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final String downloadAdobeReaderMessage = "Adobe Reader";
                    builder
                            .setTitle(downloadAdobeReaderMessage)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public final void onClick(
                                                DialogInterface dialog, int which)
                                        {
                                            if (StoreLauncher.isAmazonStore())
                                            {
                                                StoreLauncher.openStore(
                                                        context,
                                                        "amzn://apps/android?p=com.adobe.reader",
                                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                            }
                                            else if (StoreLauncher.isSamsungStore())
                                            {
                                                String pname = "com.adobe.reader";
                                                String newpname = StoreLauncher
                                                        .getSamsungStoreUri(pname);
                                                StoreLauncher
                                                        .openStore(context,
                                                                newpname,
                                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                            }
                                            else
                                            {
                                                StoreLauncher
                                                        .openStore(context,
                                                                "market://details?id=com.adobe.reader",
                                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                            }
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public final void onClick(
                                                DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                        }
                                    });

                    // Showing an AlertDialog requires a window, so this path expects the caller's
                    // context to be an Activity rather than the application context.
                    AlertDialog mDownloadAdobeReaderDialog = builder.create();
                    mDownloadAdobeReaderDialog.show();

                }
                catch (ActivityNotFoundException e2)
                {
                    // Adobe Reader NOT installed and Market/store is NOT installed

                    Toast.makeText(context, R.string.market_not_installed,Toast.LENGTH_SHORT).show();

                }
            }

        }

    }

    /**
     * Leaves the choice of viewer to the platform, so the user may see a chooser or the default
     * app; only an ActivityNotFoundException sends it on to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uri)
    {
        if (context != null  || uri != null)
        {
            // Setup the intent
            Intent intent = getDataAndTypePDFIntent(uri);

            // try to open the pdf
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // we weren't able to find the app necessary to open the pdf, so fall back to Adobe Reader
                openUsingAdobe(context,uri);
            }
        }
    }

    /**
     * Any failed step ends the call without feedback: an empty resource string, a folder that
     * cannot be created or a failed copy all return quietly.
     */
    public void runIntent(Context context)
    {
        // get the PDF file name
        String strPDFFile = context.getApplicationContext().getResources().getString(R.string.Pdf69095_pdf);

        if (!"".equals(strPDFFile) && (createActivityFolder(context) == true))
        {

            // copy the PDF file to the activity folder
            File vFile = new File(context.getFilesDir(),strPDFFile);
            // The target file sits directly in getFilesDir() under the asset's own name, e.g.
            // "report.pdf" becomes files/report.pdf, rewritten on every call.
            if ( createProviderFile(context,strPDFFile,vFile) == true )
            {

                // The authority must name a FileProvider declared in the manifest whose paths
                // cover the file's directory, otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri vUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", vFile);

                //  if any PDF capable app is installed, just open it using generic pdf viewer provided by the OS
                if (isPDFReaderInstalled(context,vUri) == true)
                {
                    openUsingGenericViewer(context,vUri);
                }
                else
                {
                    // With no viewer found by the query, the fixed reader package is tried
                    // directly, which brings up the store dialog when it is not installed.
                    openUsingAdobe(context,vUri);
                }

            }

        }
    }
}
