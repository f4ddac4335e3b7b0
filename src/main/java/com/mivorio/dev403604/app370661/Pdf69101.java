/*
 * Copies an asset PDF into internal storage and launches a viewer for it. runIntent gets the asset
 * name from a string resource, makes sure a folder exists, writes the copy with
 * createProviderFile, and exposes it as a FileProvider content URI. If the package manager reports
 * a default PDF activity, openUsingGenericViewer starts a view intent. Otherwise openUsingAdobe
 * targets a single package, and when that package is absent it shows a dialog that can open an app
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

public class Pdf69101
{
	/**
	 * Prints and swallows close errors and ignores null, so both streams can be closed in a
	 * finally block without extra handling.
	 */
	private void close(Closeable resource)
	{
		if(resource == null)
            return;

        try
        {
            resource.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
	}

	private boolean createActivityFolder(Context context)
	{
		// Returns true if the per-class folder already exists or mkdirs succeeds; runIntent does
		// nothing further on false.
		File dir = new File(context.getFilesDir() + File.separator + "Pdf69101");
        if(dir.exists())
            return true;
        else
            return dir.mkdirs();
	}

	private boolean createProviderFile(Context context, String assetName, File file)
	{
		// Any older copy is deleted first; the outcome of delete is not checked.
		if (file.exists())
            file.delete();

		InputStream input = null;
        OutputStream output = null;

        try
        {
            input = context.getAssets().open(assetName);
            output = new FileOutputStream(file);

            // 1024 bytes per pass: a 2048-byte asset takes two full reads, then read returns -1
            // and the loop exits.
            byte[] buffer = new byte[1024];
            int read = input.read(buffer);
            while(read > 0)
            {
                output.write(buffer, 0, read);
                read = input.read(buffer);
            }

			// The finally block closes both streams before the return; an IOException during open,
			// read or write reaches the catch and the method returns false.
			return true;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            close(input);
            close(output);
        }

		return false;
	}

	private Intent getBasePDFIntent(Uri uri)
	{
		// Only used to query installed activities, so it needs no grant flag.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// The read grant lets the launched app open the content URI; setFlags replaces any flags
		// already present.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	boolean isPDFReaderInstalled(Context context, Uri uri)
	{
		boolean isPDFViewerAvailableOnNonPrivilegedMode = false;

		if (context != null)
		{
			Intent viewPdfIntent = getBasePDFIntent(uri);
			PackageManager packageManager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, the set an
			// implicit startActivity chooses from.
			List<ResolveInfo> allResolveInfo = packageManager.queryIntentActivities(viewPdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// True as soon as one activity matches; a null context, null list or empty list
			// returns false.
			isPDFViewerAvailableOnNonPrivilegedMode = !((allResolveInfo == null) || (allResolveInfo.isEmpty()));
		}

		return isPDFViewerAvailableOnNonPrivilegedMode;
	}

	void openUsingAdobe(Context context, Uri uri)
	{
		if(context == null && uri == null)
			return;

		Intent intent = getDataAndTypePDFIntent(uri);
		// With a fixed package, a missing app causes ActivityNotFoundException and the install
		// dialog follows.
		intent.setPackage("com.adobe.reader");
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(context);

				confirmDialogBuilder
						.setTitle("Adobe Reader")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Send the user to the device's app store to install Adobe Reader
										if (StoreLauncher.isAmazonStore())
										{
											// Checks run in order and the first true one decides;
											// every branch gives StoreLauncher.openStore a store
											// URI and a web URL.
											StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader",
													"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										}
										else if (StoreLauncher.isSamsungStore())
										{
											String storeUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");

											StoreLauncher.openStore(context, storeUri,
													"http://www.samsungapps.com/topApps/search.as?q=PDF");
										}
										else
										{
											StoreLauncher.openStore(context, "market://details?id=" +
													"com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
										}
									}
								}
						)
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Declining only closes the dialog.
								dialog.cancel();
							}
						});

				AlertDialog confirmAlert = confirmDialogBuilder.create();

				confirmAlert.show();
			}
			catch (ActivityNotFoundException e1)
			{
				// Catches only what dialog creation or display throws; the store launch in onClick
				// runs after this try has finished.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void openUsingGenericViewer(Context context, Uri uri)
	{
		if(context == null && uri == null)
			return;

		Intent intent = getDataAndTypePDFIntent(uri);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// A failed generic launch falls back to the single-package path.
			openUsingAdobe(context,uri);
		}
	}

	public void runIntent(Context context)
	{
		// The resource text is both the asset name and the output file name; an empty value ends
		// the method.
		String pdf = context.getApplicationContext().getResources().getString(R.string.Pdf69101_pdf);
		if(!pdf.isEmpty())
		{
			if(createActivityFolder(context))
			{
				// The file goes straight into getFilesDir(), not into the folder created above.
				File destFile = new File(context.getFilesDir(), pdf);
				if(createProviderFile(context, pdf, destFile))
				{
					// getUriForFile throws IllegalArgumentException unless the authority matches a
					// manifest FileProvider whose paths contain this file.
					Uri uri = FileProvider.getUriForFile(context,
							"com.mivorio.dev403604.app370661", destFile);

					// The query result chooses between the two openers.
					if(isPDFReaderInstalled(context, uri))
						openUsingGenericViewer(context,uri);
					else
						openUsingAdobe(context, uri);
		}}}
	}
}
