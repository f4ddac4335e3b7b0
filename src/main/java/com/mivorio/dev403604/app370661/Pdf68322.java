/*
 * Copies a PDF bundled in the app's assets into internal storage and asks the system to open it.
 * runIntent drives every step: it reads the asset name from a string resource, ensures a folder
 * named after this class exists, copies the asset to a file and turns that file into a content URI
 * through FileProvider. It then queries for PDF viewers: with a match it tries the generic viewer
 * intent, otherwise an intent pinned to one reader package, and if that fails a dialog offers an
 * app store page via StoreLauncher. The class keeps no state, so each call repeats every step.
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
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf68322
{
	/**
	 * Closes a stream opened by createProviderFile. Null is skipped because the finally block runs
	 * even when opening failed, and a close error is only logged, so it cannot change the method's
	 * result.
	 */
	private void closeQuietly(Closeable closeable) {
	    if(closeable == null)
			return;
		
	    try { closeable.close(); } catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Returns true when the folder already exists under the files directory or mkdirs creates it;
	 * runIntent stops on false.
	 */
	private boolean createActivityFolder(Context context) {
		File activityAssetFolder = new File(context.getFilesDir() + File.separator + "Pdf68322");
		return (activityAssetFolder.exists()) || (activityAssetFolder.mkdirs());
	}

	// Copies the bundled asset into app storage so it can be shared through the FileProvider.
	private boolean createProviderFile(Context context, String sourceFile, File destFile)
	{
		// Both start as null so the finally block closes only what was actually opened, for
		// example only in when the output file cannot be created.
		InputStream in = null;
		OutputStream out = null;

		try
		{
			// Any earlier copy is removed first, so each run produces a fresh file from the
			// current asset.
			if (destFile.exists()) 
			{
				destFile.delete();
			}

			in = context.getAssets().open(sourceFile);
			out = new FileOutputStream(destFile);

			// Copies in chunks of up to 1024 bytes. A 2500-byte asset might arrive as 1024, 1024
			// and 452 bytes, and each chunk is written with its exact length, so no stale buffer
			// bytes reach the file.
			byte[] buffer = new byte[1024];
			int read;
			
			// read returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) 
			{
				out.write(buffer, 0, read);
			}

			// The finally block still closes both streams before this true reaches runIntent.
			return true;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(out);
		}
		
		// Reached only after opening, reading or writing threw an IOException, and runIntent then
		// skips opening the document.
		return false;
	}

	/**
	 * Used only to ask the PackageManager which activities could view the URI. It carries no read
	 * grant because nothing is launched with it.
	 */
	private Intent getBasePDFIntent(Uri file)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

	/**
	 * This is the intent actually launched. The read grant lets the receiving app open the
	 * FileProvider content URI, which it could not read otherwise.
	 */
	private Intent getDataAndTypePDFIntent(Uri file)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(file, "application/pdf");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Returns true when at least one activity resolves a PDF view of docUri, and false for a null
	 * context or an empty or null result. runIntent uses it to pick the first launch path.
	 */
	boolean isPDFReaderInstalled(Context context, Uri docUri)
    {
        boolean moreThanOnePDFReaderInstalled = false;
        
        if(context != null)
        {
            final Intent intent = getBasePDFIntent(docUri);
         
            final PackageManager packageManager = context.getPackageManager();
                        
            // MATCH_DEFAULT_ONLY keeps only activities declaring the default category, the same
            // set an implicit startActivity can reach.
            final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            
            if(activities != null && !activities.isEmpty())
            {
                moreThanOnePDFReaderInstalled = true;
            }
        }
    
        return moreThanOnePDFReaderInstalled;
    }
	      
	/**
	 * Tries one fixed reader package and, when it is absent, shows a dialog offering to open a
	 * store page for it.
	 */
	void openUsingAdobe(final Context context, Uri docUri) 
    {
        if(context != null || docUri != null)
        {
        	final Intent marketIntent = getDataAndTypePDFIntent(docUri);
        	// Pinning the package limits resolution to that single app, so startActivity throws
        	// ActivityNotFoundException when it is not installed.
        	marketIntent.setPackage("com.adobe.reader");
        	
        	try
        	{
                context.startActivity(marketIntent);
        	}
        	catch(ActivityNotFoundException e)
        	{
        		// Adobe Reader is missing: offer to open the matching app store.
        		try		
        		{
        			// The dialog is built on the caller's context, so this path needs a context
        			// that can show a window, such as an Activity.
        			AlertDialog.Builder builder = new AlertDialog.Builder(context);
        			builder
                    .setTitle("Adobe Reader")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {                             
                            // The store checks run in order: isAmazonStore first, then
                            // isSamsungStore, with the market: scheme as the default. Each
                            // openStore call gets an app URI and a web address.
                            if (StoreLauncher.isAmazonStore())
                            {
                                StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            }
                            else if (StoreLauncher.isSamsungStore()) 
                            {
                                final String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            }
                            else 
                            {
                                StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                    {																									
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {									
                            dialog.cancel();
                        }									
                    });			
                    // show returns at once. The store is opened later, and only if the user taps
                    // the positive button.
                    builder.create().show();
        		}
        		catch (ActivityNotFoundException anfe) 
        		{
        			Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show(); 
        		}
        	}
        }
	}

	/**
	 * Launches the PDF with whichever viewer the system picks.
	 */
	void openUsingGenericViewer(final Context context, Uri docUri)
	{
        if (context != null || docUri != null)
        {
        	final Intent pdfIntent = getDataAndTypePDFIntent(docUri);

			try
			{
				context.startActivity(pdfIntent);
			}
			catch (ActivityNotFoundException e)
			{
				// No viewer could start, so the pinned-package path runs next, which may end in
				// the store dialog.
				openUsingAdobe(context, docUri);
			}
        }
	}

	/**
	 * Each call re-copies the asset and launches a viewer. A failed step before the launch ends
	 * the call silently.
	 */
	public void runIntent(Context context)
	{
		// The application context is used only to read the resource string. The folder, file, URI
		// and launches all use the context passed in.
		final Context appContext = context.getApplicationContext();
        final Resources appResources = appContext.getResources();

        final String pdfAssetName = appResources.getString(R.string.Pdf68322_pdf);
        
        // An empty resource value means no PDF is configured, so nothing happens.
        if(!"".equals(pdfAssetName))
        {        
        	if(createActivityFolder(context))
        	{		
                // The asset name doubles as the file name inside the files directory.
                final File outputFile = new File(context.getFilesDir(), pdfAssetName);
                
                if(createProviderFile(context, pdfAssetName, outputFile))
                {
                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under one of its configured paths, otherwise getUriForFile
                    // throws IllegalArgumentException.
                    final Uri docUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", outputFile);

                    // With a matching viewer the generic intent is tried first; with none, the
                    // pinned-package intent is tried directly.
                    if(isPDFReaderInstalled(context, docUri))
                    {
                    	openUsingGenericViewer(context, docUri);
                    }
                    else
                    {
                    	openUsingAdobe(context, docUri);		
                    }
                }
			}
        }
	}
}
