/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer. runIntent takes the asset name from a string resource, ensures a folder named after this
 * class exists, copies the asset to getFilesDir() and wraps the copy in a FileProvider content
 * URI. If some activity can view PDFs, an unpinned VIEW intent is started. Otherwise, or if that
 * launch fails, an intent pinned to one reader package is tried, and if that also fails a dialog
 * offers to open the package's store page.
 */
package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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

public class Pdf_1590385021_540d384183 {

	/**
	 * Ignores null and logs instead of throwing, so the finally block below can close a stream
	 * that never opened.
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

	/**
	 * True if the folder exists or was just created under getFilesDir(); runIntent stops when this
	 * is false, though the PDF itself is copied to getFilesDir() directly.
	 */
	private boolean createActivityFolder(Context context) {
		File dir = new File(context.getFilesDir() + File.separator + "Pdf_1590385021_540d384183");
		return dir.exists() || dir.mkdirs();
	}

	private boolean createProviderFile(Context context, String fileName, File providerFile) {
		// Removes any earlier copy so the asset is rewritten on every run; the result of delete()
		// is not checked.
		if (providerFile.exists()) {
			providerFile.delete();
		}

		AssetManager assets = context.getAssets();

		InputStream in = null;
		OutputStream out = null;

		try {
			in = assets.open(fileName);
			out = new FileOutputStream(providerFile);

			byte[] buffer = new byte[1024];
			int read;

			// read returns -1 at end of stream; a 2500-byte asset is written in chunks of 1024,
			// 1024 and 452 bytes.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			return true;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs before the return true as well as after an IOException, in which case the
			// method falls through to return false.
			close(in);
			close(out);
		}

		return false;
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(uri, "application/pdf");
		target.addCategory(Intent.CATEGORY_DEFAULT);

		return target;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(uri, "application/pdf");
		// Lets the chosen viewer read the content URI; the query intent above is never launched,
		// so it does without this flag.
		target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		target.addCategory(Intent.CATEGORY_DEFAULT);
		return target;
	}

	/**
	 * Returns true when at least one default-category activity resolves the PDF VIEW intent, and
	 * false for a null context.
	 */
	boolean isPDFReaderInstalled(Context context, Uri uri) {
		boolean mIsThereMoreThanOnePdfReaderInstalled = false;
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			Intent target = getBasePDFIntent(uri);

			final List<ResolveInfo> appsList = pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
			if (appsList != null && !appsList.isEmpty()) {
				mIsThereMoreThanOnePdfReaderInstalled = true;
			}
		}
		return mIsThereMoreThanOnePdfReaderInstalled;
	}

	void openUsingAdobe(final Context context, final Uri uri) {
		if (context == null && uri == null) return;

		Intent target = getDataAndTypePDFIntent(uri);
		// Pinning the package makes startActivity throw ActivityNotFoundException when that app is
		// not installed.
		target.setPackage("com.adobe.reader");
		try {
			context.startActivity(target);
		} catch (ActivityNotFoundException err) {
			try {
				// Adobe Reader is missing: offer to open its store page
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (StoreLauncher.isAmazonStore()) {
                                    StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreLauncher.isSamsungStore()) {
                                    String url = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                    StoreLauncher.openStore(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
								}else{
                                    StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			} catch (ActivityNotFoundException err2) {
				// Shown if creating or showing the dialog throws ActivityNotFoundException.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void openUsingGenericViewer(Context context, Uri uri) {
		if (context == null && uri == null) return;

		Intent target = getDataAndTypePDFIntent(uri);
		try {
			context.startActivity(target);
		} catch (ActivityNotFoundException err) {
			// No activity accepted the unpinned intent, so the pinned reader is tried next.
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(Context context) {
		String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf_1590385021_540d384183_pdf);
		// An empty resource value or a failed folder check ends the flow with no feedback to the
		// user.
		if (!fileName.isEmpty() && createActivityFolder(context)) {
			File providerFile = new File(context.getFilesDir(), fileName);
			if (createProviderFile(context, fileName, providerFile)) {
				// The authority must match a FileProvider declared in the manifest whose paths
				// cover providerFile, or getUriForFile throws IllegalArgumentException.
				Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", providerFile);
				if (isPDFReaderInstalled(context, uri)) {
					openUsingGenericViewer(context, uri);
				} else {
					openUsingAdobe(context, uri);
				}
			}
		}
	}
}
