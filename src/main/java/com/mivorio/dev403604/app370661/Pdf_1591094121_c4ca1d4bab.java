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

/**
 * Opens one PDF bundled in the assets. It copies the PDF into internal storage and shares it
 * through FileProvider, and a string resource supplies the asset and file name.
 */
@SuppressWarnings("unused")
public class Pdf_1591094121_c4ca1d4bab {
  // helper method to safe close the Closeable object (e.g. streams)
  private void close(Closeable c){
    // Exceptions from close are only logged. Closing the input in the finally block therefore can
    // never stop the output from being closed too.
    if (c == null) return;

    try {
      c.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private boolean createActivityFolder(final Context context) {
    final File dir = new File(context.getFilesDir() + File.separator + "Pdf_1591094121_c4ca1d4bab");
    // Returns true when the path already exists, otherwise the result of mkdirs. False makes
    // runIntent stop before anything is copied.
    return !dir.exists() ? dir.mkdirs() : true;

  }

  // extracts the pdf file from assets and copies the content to the provide server file
  private boolean createProviderFile(final Context context, final String assetsFileName, final File providerFile){

    InputStream _inputStream = null;
    OutputStream _outputStream = null;

    boolean rValue = false;

    // Any earlier copy is removed first. The delete result is ignored, since FileOutputStream
    // truncates a leftover file anyway.
    try {
      // OK so now we need to get the streams to the apk assets pdf
      // and the FileProvider fil and copy the one to the other
      if (providerFile.exists())
        providerFile.delete();

      _inputStream  = context.getAssets().open(assetsFileName);
      _outputStream = new FileOutputStream(providerFile);

      byte[] buf = new byte[1024];
      int len;
      // read returns -1 at end of stream, which ends the loop. A 2500-byte asset is written as
      // 1024, 1024 and 452 bytes.
      while ((len = _inputStream.read(buf)) > 0) {
        _outputStream.write(buf, 0, len);
      }

      // Reached only when opening, creating and every write succeeded. Any IOException leaves the
      // result false.
      rValue = true;

    } catch (IOException e) {
      e.printStackTrace();

    } finally { // always ensure that any resources are freed up
      close(_inputStream);
      close(_outputStream);
    }
    return rValue;
  }

  private Intent getBasePDFIntent(final Uri ocdUri){
    final Intent _intent = new Intent(Intent.ACTION_VIEW);
    _intent.setDataAndType(ocdUri, "application/pdf");
    // Implicit intents passed to startActivity are matched with the default category. This keeps
    // the query below in line with what can actually be started.
    _intent.addCategory(Intent.CATEGORY_DEFAULT);
    return _intent;
  }

  private Intent getDataAndTypePDFIntent(final Uri ocdUri){

    final Intent _intent = getBasePDFIntent(ocdUri);
    // Lets the receiving viewer read the FileProvider content URI. setFlags replaces all flags,
    // and none are set before this.
    _intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return _intent;
  }

  boolean isPDFReaderInstalled(final Context context, final Uri ocdUri){

    if(context == null)
      return false;

    // construct a basic pdf View intent (no flag is set though)
    final Intent basePDFIntent = getBasePDFIntent(ocdUri);
    // grab the package manager
    final PackageManager pm = context.getPackageManager();
    // grab the package infos for that  intent resolver that is able to
    // fulfill the query
    final List<ResolveInfo> resInfos = pm.queryIntentActivities(basePDFIntent, PackageManager.MATCH_DEFAULT_ONLY);
    // True as soon as one activity matches. MATCH_DEFAULT_ONLY limits results to activities
    // declaring the default category.
    return resInfos != null && !resInfos.isEmpty();
  }

  void openUsingAdobe(final Context context, final Uri ocdUri){

    if(context == null && ocdUri == null)
      return;

    // construct a basic pdf View intent (no flag is set though)
    final Intent basePDFIntent = getDataAndTypePDFIntent(ocdUri);
    // try to set the package to the adope one
    basePDFIntent.setPackage("com.adobe.reader");
    // With a package set, only that package may handle the intent. If it is not installed,
    // ActivityNotFoundException leads to the dialog below.
    try{  // try to start the intent witout asking the user for which app to use
      context.startActivity(basePDFIntent);

    } catch(ActivityNotFoundException ex){

      try {
        // if no matching app is available
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("Adobe Reader")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {

                // downlaod adobe from Amazon
                if (StoreLauncher.isAmazonStore()) {
                  StoreLauncher.openStore(context,
                      "amzn://apps/android?p=com.adobe.reader",
                      "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                }
                // download adobe from samsung store
                else if (StoreLauncher.isSamsungStore()){
                  final String storeUri = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                  StoreLauncher.openStore(context,
                      storeUri,
                      "http://www.samsungapps.com/topApps/search.as?q=PDF");
                }
                // download the play store version
                else {
                  StoreLauncher.openStore(context,
                      "market://details?id=com.adobe.reader",
                      "https://play.google.com/store/apps/details?id=com.adobe.reader");
                  }
                }
              })
          // we have no need to download an app -> just close the dialog
          .setNegativeButton(android.R.string.no,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                }
              });

          alertDialogBuilder.create().show();

        } catch (ActivityNotFoundException e) {
          Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
      }
  }
  // Open the pdf using the general pdf viewer settings
  void openUsingGenericViewer(final Context context, final Uri ocdUri){

    if(context == null && ocdUri == null)
      return;

    final Intent intent = getDataAndTypePDFIntent(ocdUri);
    try{
      // A viewer can still be missing here if installed apps changed after the query. The fallback
      // then tries the named package.
      context.startActivity(intent);

    } catch(ActivityNotFoundException ex){
      // if there is no app which is aple to open pdf than recommend the user to download the adobe (if ok)
      openUsingAdobe(context, ocdUri);
    }
  }

  /**
   * The resource string names both the asset and the file created directly in getFilesDir. The
   * authority must match this app's declared provider, and the file must lie under its configured
   * paths, or getUriForFile throws IllegalArgumentException.
   */
  public void runIntent(final Context context) {

    // first step read the pdf name from the string resources
    final String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf_1591094121_c4ca1d4bab_pdf );
    // if we can't do nothing with that no sense to continue
    if (pdfName.isEmpty())
      return;
    // create the container folder where our provider file is written
    if(!createActivityFolder(context))
      return;
    // create the file object
    final File samplePdfProviderFile = new File(context.getFilesDir(), pdfName);
    // copy the pdf from the assets into the file
    if(!createProviderFile(context, pdfName, samplePdfProviderFile))
      return;
    // now that we have everything prepared lets open the pdf viewer
    final Uri provideUri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", samplePdfProviderFile);
    // check whether any app that can view pdf files is installed
    if(!isPDFReaderInstalled(context, provideUri))
      openUsingAdobe(context, provideUri);

    else
      openUsingGenericViewer(context, provideUri);

  }
}
