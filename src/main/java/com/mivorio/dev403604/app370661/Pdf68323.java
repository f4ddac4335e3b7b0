/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it in another
 * app through a FileProvider content URI. runIntent runs the steps in order: folder check, asset
 * copy, URI, then a package-manager query for PDF handlers. If a handler exists, a generic view
 * intent starts. Otherwise, or if that start fails, the intent targets one fixed package, and if
 * that also fails a dialog offers the package's store page.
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

public class Pdf68323{
 private boolean createActivityFolder(Context context){
 File folder = new File(context.getFilesDir() + File.separator + "Pdf68323");
 return folder.exists() || folder.mkdirs();
}
private boolean createProviderFile(Context context, String fileName, File f){
 if(f.exists()){
 f.delete();
 }
 InputStream in = null;
 OutputStream out = null;
 try{
 in = context.getAssets().open(fileName);
 out = new FileOutputStream(f);
 byte[] buf = new byte[1024];
 int len;
 // read returns -1 at end of stream, which ends the loop, and each pass writes only the len bytes
 // read, so a 2500-byte asset goes out as 1024, 1024 and 452 bytes.
 while((len = in.read(buf)) > 0){
 out.write(buf, 0, len);
 }
 }catch(IOException e){
 e.printStackTrace();
 // On any IO failure runIntent gets false and opens nothing; the finally block still closes
 // whichever streams were opened.
 return false;
 }finally{
 close(in);
 close(out);
 }
 return true;
}
private void close(Closeable c){
 if(c == null) return;
 try{
 c.close();
 }catch(IOException e){
 e.printStackTrace();
 }
}
private Intent getBasePDFIntent(Uri uri){
 Intent intent = new Intent(Intent.ACTION_VIEW);
 intent.setDataAndType(uri, "application/pdf");
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 return intent;
}
private Intent getDataAndTypePDFIntent(Uri uri){
 Intent intent = new Intent(Intent.ACTION_VIEW);
 intent.setDataAndType(uri, "application/pdf");
 // setFlags replaces all flags with the read grant, so the receiving viewer can open the content
 // URI.
 intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 intent.addCategory(Intent.CATEGORY_DEFAULT);
 return intent;
}
boolean isPDFReaderInstalled(Context context, Uri uri){
 boolean retValue = false;
 if(context != null){
 Intent intent = getBasePDFIntent(uri);
 PackageManager pm = context.getPackageManager();
 // MATCH_DEFAULT_ONLY keeps only activities with the default category, the ones startActivity can
 // pick; a null context yields false.
 List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
 if(resInfos != null && !resInfos.isEmpty()){
 retValue = true;
 }
 }
 return retValue;
}
void openUsingGenericViewer(final Context context, Uri uri){
 if(context == null && uri == null) return;
 final Intent intent = getDataAndTypePDFIntent(uri);
 try{
 context.startActivity(intent);
 }catch(ActivityNotFoundException e){
 // When no activity accepts the intent, this falls back to the fixed-package path.
 openUsingAdobe(context, uri);
 }
}
void openUsingAdobe(final Context context, Uri uri){
 if(context == null && uri == null) return;
 final Intent intent = getDataAndTypePDFIntent(uri);
 intent.setPackage("com.adobe.reader");
 try{
 context.startActivity(intent);
 }catch(ActivityNotFoundException e){
 try{
 final AlertDialog.Builder builder = new AlertDialog.Builder(context);
 builder.setTitle("Adobe Reader")
 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
 @Override
public final void onClick(DialogInterface dialog, int which){
 // The store link depends on StoreLauncher's checks, and each call passes an app-scheme link and a
 // web link.
 if(StoreLauncher.isAmazonStore()){
 StoreLauncher.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
 }else if(StoreLauncher.isSamsungStore()){
 final String link = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
 StoreLauncher.openStore(context, link, "http://www.samsungapps.com/topApps/search.as?q=PDF");
 }else{
 StoreLauncher.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
 }
 }
 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
 @Override
public final void onClick(DialogInterface dialog, int which) {
 dialog.cancel();
 }
 });
 final AlertDialog alert = builder.create();
 alert.show();
 }catch(ActivityNotFoundException ex){
 Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
 }
 }
}
public void runIntent(Context context){
 String fn = context.getApplicationContext().getResources().getString(R.string.Pdf68323_pdf);
 // An empty resource value means there is no PDF, so nothing is done.
 if(!"".equals(fn)){
 if(!createActivityFolder(context)) return;
 final File file = new File(context.getFilesDir(), fn);
// open PDF
 if(createProviderFile(context, fn, file)){
 // The file must lie under a path the provider's configuration covers, or getUriForFile throws
 // IllegalArgumentException.
 final Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev403604.app370661", file);
 if(isPDFReaderInstalled(context, uri)){
 openUsingGenericViewer(context, uri);
 }else{
 openUsingAdobe(context, uri);
 }
 }
 }
}
}
