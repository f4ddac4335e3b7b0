/*
 * Copies a PDF shipped as an app asset into internal storage and asks the system to open it.
 * runIntent drives the flow: it reads the asset name from a string resource, checks a per-class
 * folder under the files directory, copies the asset, and wraps the copy in a FileProvider content
 * URI. It then tries any PDF viewer first and one fixed reader package second. When nothing can
 * take the view request, openUsingAdobe offers a dialog that opens an app store chosen through
 * StoreLauncher.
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

public class Pdf69106 {
	/**
	 * Closes without throwing and only logs an IOException, so a failure closing the input stream
	 * in a finally block cannot stop the output stream from being closed.
	 */
	private void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private boolean createActivityFolder(Context context) {
		boolean isCreated = false;
		File activity_dir = new File(context.getFilesDir() + File.separator
				+ "Pdf69106");
		if ((!activity_dir.exists()) && (!activity_dir.mkdirs())) {

		} else {
			isCreated = true;
		}
		return isCreated;
	}
	/**
	 * Returns true only when the whole asset was copied; a missing asset makes open throw, so the
	 * result stays false.
	 */
	private boolean createProviderFile(Context context, String pdf,
			File provider_file) {
		boolean isCreated = false;
		if (provider_file.exists()) {
			provider_file.delete();
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = context.getAssets().open(pdf);
			outputStream = new FileOutputStream(provider_file);
			byte[] mBuffer = new byte[1024];
			int mLength;
			// read returns -1 at the end of the asset, which ends the loop; a 2500-byte asset is
			// written as 1024, 1024 and 452 bytes.
			while ((mLength = inputStream.read(mBuffer)) > 0) {
				outputStream.write(mBuffer, 0, mLength);
			}
			isCreated = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(inputStream);
			close(outputStream);
		}
		return isCreated;
	}
	private Intent getBasePDFIntent(Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/pdf");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent i =  new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/pdf");
		// setFlags replaces any earlier flags; the read grant lets the receiving viewer open the
		// content URI.
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}
	/**
	 * True when at least one activity accepts a default-category view of a PDF; false for a null
	 * context.
	 */
	boolean isPDFReaderInstalled(final Context context, final Uri uri) {
		if (context != null) {
			Intent intent = getBasePDFIntent(uri);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> lri = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			return lri != null && !lri.isEmpty();
		}
		return false;
	}
	void openUsingAdobe(final Context context, final Uri uri) {
		if (context == null && uri == null)
			return;
		Intent target = getDataAndTypePDFIntent(uri);
		target.setPackage("com.adobe.reader");
		try {
			context.startActivity(target);
		} catch (ActivityNotFoundException ane) {
			try {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    		builder.setTitle("Adobe Reader").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
		    				// The store is picked by these StoreLauncher checks in order, and each
		    				// branch passes a store URI plus an http(s) address.
		    				if (StoreLauncher.isAmazonStore()) {
		    					StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
		    				} else if (StoreLauncher.isSamsungStore()) {
		    					String uri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
		    					StoreLauncher.openStore(context, uri, "http://www.samsungapps.com/topApps/search.as?q=PDF");	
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
				builder.create().show();
			} catch (ActivityNotFoundException noMarket) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * If no activity can take the intent, control falls back to the fixed reader path and its
	 * store dialog.
	 */
	void openUsingGenericViewer(final Context context, final Uri uri) {
		if (context == null && uri == null)
			return;
		Intent target = getDataAndTypePDFIntent(uri);
		try {
			context.startActivity(target);
		}  catch (ActivityNotFoundException ane) {
			openUsingAdobe(context, uri);
		}
	}
	public void runIntent(Context context) {
		String pdf = context.getApplicationContext().getResources().getString(R.string.Pdf69106_pdf);
		if (!pdf.equals("") && createActivityFolder(context)) {
			File provider_file  = new File(context.getFilesDir(), pdf);
			if (createProviderFile(context, pdf, provider_file)) {
				// The authority must match a FileProvider declared for the app, with paths
				// covering the files directory, or getUriForFile throws IllegalArgumentException.
				Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", provider_file);
				if (isPDFReaderInstalled(context, uri)){
					openUsingGenericViewer(context, uri);
				} else {
					openUsingAdobe(context, uri);
				}
			}
		}
	}
}
