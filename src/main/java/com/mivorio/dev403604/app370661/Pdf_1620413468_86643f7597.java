/*
 * Copies a PDF bundled in the app's assets into private storage and opens it in an external viewer
 * through a FileProvider content URI. runIntent runs the steps in order: it reads the asset name
 * from a string resource, checks the folder, copies the asset, creates the URI and then chooses a
 * viewer. If some app resolves a PDF view intent, the generic path runs and falls back to the
 * fixed-package path when launch fails. Otherwise the fixed-package path runs at once, and a
 * dialog offers a store page if that package is absent.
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

public class Pdf_1620413468_86643f7597
{
	/**
	 * Closes a stream quietly: null is skipped and a failing close is only printed, so the finally
	 * block in createProviderFile never raises a second exception.
	 */
	private void close(Closeable closeable)
	{
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the folder under getFilesDir named after this class already exists or
	 * mkdirs creates it with any parents; false stops runIntent early.
	 */
	private boolean createActivityFolder(Context context)
	{
		File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf_1620413468_86643f7597");
		return activityFolder.exists() || activityFolder.mkdirs();
	}

    /**
     * Copies the asset named assetName into dest and returns true only when the whole stream was
     * read without an IOException; an asset that cannot be opened also yields false.
     */
    private boolean createProviderFile(Context context, String assetName, File dest)
    {
		if (dest.exists()) dest.delete();
		
    	InputStream in = null;
    	OutputStream out = null;
		try
		{
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(dest);
			
			byte[] buffer = new byte[1024];
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes actually filled, so a 2500-byte asset is written as 1024, 1024 and 452.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} finally {
            close(in);
            close(out);
		}
		return false;
	}
	
    private Intent getBasePDFIntent(Uri uri)
    {
        Intent result = new Intent(Intent.ACTION_VIEW);
        result.setDataAndType(uri, "application/pdf");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

	private Intent getDataAndTypePDFIntent(Uri uri)
    {
        Intent result = new Intent(Intent.ACTION_VIEW);
		result.setDataAndType(uri, "application/pdf");
		// setFlags replaces all flags with the read grant, letting the receiving viewer open this
		// app's content URI.
		result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }

	/**
	 * Check if at least one installed app can view the PDF
	 */
	boolean isPDFReaderInstalled(Context context, Uri uri)
    {
    	boolean result = false;
    	
		if (context != null)
		{
	    	Intent intent = getBasePDFIntent(uri);
	    	final PackageManager packageManager = context.getPackageManager();
	        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        result = list != null && !list.isEmpty();
		}
    	return result;
    }

    void openUsingAdobe(final Context context, Uri uri)
    {
    	if (context == null && uri == null) return;
    	
		Intent intent = getDataAndTypePDFIntent(uri);
		intent.setPackage("com.adobe.reader");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Not installed, offer to open the store
			try {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// StoreLauncher's checks pick which pair of store-scheme URI and web
							// URI goes to openStore; the last branch runs when neither check is
							// true.
							if (StoreLauncher.isAmazonStore())
							{
								StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader" , "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							}
							else
							if (StoreLauncher.isSamsungStore())
							{
								String samsungUrl = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
								StoreLauncher.openStore(context, samsungUrl , "http://www.samsungapps.com/topApps/search.as?q=PDF");
							}
							else
							{
								StoreLauncher.openStore(context, "market://details?id=com.adobe.reader" , "https://play.google.com/store/apps/details?id=com.adobe.reader");
							}
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				builder.create().show();
			} catch (ActivityNotFoundException e1) {
				// If building or showing the dialog throws ActivityNotFoundException, a short
				// toast with market_not_installed is shown instead.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
    }
    
	void openUsingGenericViewer(Context context, Uri uri)
	{
    	if (context == null && uri == null) return;
		
		Intent genericViewerIntent = getDataAndTypePDFIntent(uri);
		try {
			context.startActivity(genericViewerIntent);
		} catch (ActivityNotFoundException e) {
			openUsingAdobe(context, uri);
		}
	}
	
	/**
	 * Open PDF viewer
	 */
	public void runIntent(Context activity)
	{
		// One resource value is both the asset name and the file name under getFilesDir; for
		// example, if it is guide.pdf, asset guide.pdf is copied to getFilesDir()/guide.pdf.
		String fileName = activity.getApplicationContext().getResources().getString(R.string.Pdf_1620413468_86643f7597_pdf);
		if (fileName.isEmpty()) return;

		// Create folder for activity
		if (!createActivityFolder(activity)) return;

		// Create file for provider
		File dest = new File(activity.getFilesDir(), fileName);
		// A failed copy stops here, before a URI is made for a file that may be incomplete.
		if (!createProviderFile(activity, fileName, dest)) return;

		// Start viewer
		Uri photoURI = FileProvider.getUriForFile(activity, "com.mivorio.dev403604.app370661", dest);
		if (isPDFReaderInstalled(activity, photoURI))
		{
			openUsingGenericViewer(activity, photoURI);
		}
		else
		{
			openUsingAdobe(activity, photoURI);
		}
	}
}
