/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in a viewer app.
 * runIntent drives the flow: it reads the asset name from a string resource, checks the folder,
 * copies the file and wraps it in a FileProvider content URI. It then starts any PDF viewer that
 * resolves, or else the Adobe Reader package. If that reader cannot be started, a dialog offers
 * its app store page.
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

public class Pdf69034 {
	/**
	 * Skips null and only prints an IOException, so createProviderFile's finally block can close
	 * both streams without throwing.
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
		File dir = new File(context.getFilesDir() + File.separator + "Pdf69034");
		return dir.exists() || dir.mkdirs();
	}

	private boolean createProviderFile(Context context, String assetsFileName, File toFile) {
		if (toFile.exists()) {
			// Removes a copy from an earlier run, so each call rewrites the file from the asset.
			toFile.delete();
		}
		boolean result = true;
		InputStream in = null;
		OutputStream out = null;

		try {
			in = context.getAssets().open(assetsFileName);
			out = new FileOutputStream(toFile);
			byte[] buffer = new byte[1024];
			int len;
			// Copies at most 1024 bytes per pass until read returns -1; a 2500-byte asset might go
			// as 1024, 1024 and 452 bytes.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return result;
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent share = new Intent(Intent.ACTION_VIEW);
		share.setDataAndType(uri, "application/pdf");
		share.addCategory(Intent.CATEGORY_DEFAULT);
		return share;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent share = new Intent(Intent.ACTION_VIEW);
		share.setDataAndType(uri, "application/pdf");
		// The read grant lets the receiving app open the FileProvider URI; getBasePDFIntent omits
		// it because it serves only the query.
		share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.addCategory(Intent.CATEGORY_DEFAULT);
		return share;
	}

	boolean isPDFReaderInstalled(Context context, Uri uri) {
		boolean result = false;

		if (context != null) {
			Intent intent = getBasePDFIntent(uri);
			PackageManager packageManager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
			// startActivity can reach for an implicit intent.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if ((list != null) && (!list.isEmpty()))
				result = true;
		}
		return result;
	}

	void openUsingAdobe(final Context context, Uri uri) {
		if ((context == null) && (uri == null)) {
			return;
		}
		try {
			Intent intent = getDataAndTypePDFIntent(uri);
			// Restricting the intent to one package makes startActivity throw
			// ActivityNotFoundException when that package is absent, which leads to the store
			// dialog.
			intent.setPackage("com.adobe.reader");
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				builder.setTitle("Adobe Reader")
						.setPositiveButton(
								android.R.string.yes,
								(new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// Chooses the store from StoreLauncher's checks, in the
										// order Amazon, Samsung, then Google Play, and passes two
										// addresses for each.
										if (StoreLauncher.isAmazonStore())
											StoreLauncher.openStore(context,
													"amzn://apps/android?p=com.adobe.reader",
													"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										else if (StoreLauncher.isSamsungStore()) {
											String uri = StoreLauncher
													.getSamsungStoreUri("com.adobe.reader");
											StoreLauncher.openStore(context, uri,
													"http://www.samsungapps.com/topApps/search.as?q=PDF");
										} else
											StoreLauncher.openStore(context,
													"market://details?id=com.adobe.reader",
													"https://play.google.com/store/apps/details?id=com.adobe.reader");
									}
								})).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
				android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			} catch (ActivityNotFoundException e1) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void openUsingGenericViewer(Context context, Uri uri) {
		if ((context == null) && (uri == null)) {
			return;
		}
		try {
			Intent intent = getDataAndTypePDFIntent(uri);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A failed generic launch falls back to the Adobe path, so the user still reaches the
			// store prompt.
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(Context activity) {
		String fileNameId = activity.getApplicationContext().getResources()
				.getString(R.string.Pdf69034_pdf);
		// An empty resource string or a folder that cannot be created ends the call silently.
		if ((fileNameId.isEmpty()) || (!createActivityFolder(activity)))
			return;

		File providerFile = new File(activity.getFilesDir(), fileNameId);

		if (!createProviderFile(activity, fileNameId, providerFile))
			return;

		// The authority must match a FileProvider the app declares whose paths cover the files
		// directory, or getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(activity, "com.mivorio.dev403604.app370661",
				providerFile);

		if (isPDFReaderInstalled(activity, uri))
			openUsingGenericViewer(activity, uri);
		else
			openUsingAdobe(activity, uri);
	}
}
