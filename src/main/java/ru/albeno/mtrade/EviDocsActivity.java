/*
 * Runs a document-scanning screen whose page is a WebView script that reaches Java only through a
 * bridge object registered as "EviDocs". Each bridge call runs on one background executor and is
 * routed by action name in dispatch. Its result or error goes back to the page's
 * window.nativeResult under the caller's id. Scanning keeps a per-owner draft JSON file listing
 * page image names: camera and picker results add pages, and finishScan renders them into a PDF
 * with a matching .job file, then deletes the pages and the draft. While the activity is resumed,
 * a handler sends the page a "refresh" message every 30 seconds.
 */
package ru.albeno.mtrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EviDocsActivity extends Activity {
/**
 * Request codes that let onActivityResult and onRequestPermissionsResult tell camera, picker and
 * permission replies apart.
 */
private static final int CAMERA=7408, PICK=7409, PERMISSION=7410;
/**
 * A single thread runs bridge calls and activity-result processing one at a time in submission
 * order, so changes to draft and the draft file never overlap.
 */
private final ExecutorService executor=Executors.newSingleThreadExecutor();
/**
 * gone is set in onDestroy and read from the bridge and executor threads, hence volatile. draft
 * holds the in-memory scan draft, or null when none is loaded.
 */
private volatile boolean gone=false;private WebView web;JSONObject draft;
/**
 * These name the file the camera app writes to and the callback id awaiting a camera or picker
 * reply. They are saved in instance state because the activity may be recreated while another app
 * is in front.
 */
private String cameraFile="", cameraReply="";
private final Handler handler=new Handler();
/**
 * Sends an empty "refresh" message and reposts itself every 30000 ms until the activity is gone.
 */
private final Runnable poll=new Runnable(){@Override public void run(){
 if(!gone){callback("refresh",new JSONObject(),null);handler.postDelayed(this,30000);}
}};
public void onCreate(Bundle bundle){
 // Configures the WebView with file and content access off, mixed content never allowed and DOM
 // storage disabled.
 super.onCreate(bundle);web=new WebView(this);web.setBackgroundColor(Color.rgb(12,20,36));
 WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setAllowFileAccess(false);
 settings.setAllowContentAccess(false);settings.setAllowFileAccessFromFileURLs(false);
 settings.setAllowUniversalAccessFromFileURLs(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
 settings.setDomStorageEnabled(false);
 // Every navigation is swallowed, and each request passed to shouldInterceptRequest gets an empty
 // text/plain body, so the page reaches native code and the network only through Bridge.
 web.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView view,String url){return true;}
 public WebResourceResponse shouldInterceptRequest(WebView view,String url){return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}});
 web.addJavascriptInterface(new Bridge(),"EviDocs");setContentView(web);
 // Deletes "view-" files that openDocument left for viewers once they are older than 7 days
 // (7L*24*3600*1000 = 604800000 ms; the L keeps the arithmetic in long).
 File[] files=EviDocsCore.root(this).listFiles();if(files!=null)for(File file:files)if(file.getName().startsWith("view-")&&System.currentTimeMillis()-file.lastModified()>7L*24*3600*1000)file.delete();
 // Reads the bundled page through EviDocsCore.read with a limit of 1024*1024 passed as its second
 // argument.
 try{InputStream input=getAssets().open("evi_docs.html");String html=new String(EviDocsCore.read(input,1024*1024),"UTF-8");input.close();
 web.loadDataWithBaseURL("https://evitrade-docs.invalid/",html,"text/html","UTF-8",null);
 // Loads the draft from the file named for the current owner, if that file exists.
 File entry=draftFile();if(entry.exists())draft=EviDocsCore.json(entry);
 if(bundle!=null){cameraFile=bundle.getString("cameraFile","");cameraReply=bundle.getString("cameraReply","");}
 }catch(Exception error){new AlertDialog.Builder(this).setMessage("Не удалось открыть раздел документов").setPositiveButton("Закрыть",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){finish();}}).show();}}
/**
 * Removing the callback before posting keeps repeated resumes from stacking several polls.
 */
protected void onResume(){super.onResume();handler.removeCallbacks(poll);handler.postDelayed(poll,30000);}
protected void onPause(){handler.removeCallbacks(poll);super.onPause();}
protected void onSaveInstanceState(Bundle bundle){bundle.putString("cameraFile",cameraFile);bundle.putString("cameraReply",cameraReply);super.onSaveInstanceState(bundle);}
/**
 * gone is set first so queued callbacks and the poll become no-ops. shutdown lets queued tasks
 * finish but rejects new ones, which Bridge.call avoids by checking gone.
 */
protected void onDestroy(){gone=true;handler.removeCallbacks(poll);executor.shutdown();if(web!=null){web.removeJavascriptInterface("EviDocs");web.destroy();}super.onDestroy();}
/**
 * Back is handed to the page's window.back if the page defines one. While the WebView exists, the
 * activity never finishes here; the page closes it through the "close" action.
 */
public void onBackPressed(){if(web!=null)web.evaluateJavascript("window.back&&window.back()",null);else finish();}
/**
 * Wraps a reply as {id, ok, data, error}, with JSONObject.NULL for absent parts, and evaluates it
 * on the UI thread. Replies after destruction are dropped. The JSON text is inserted directly as a
 * JavaScript literal.
 */
private void callback(final String id,final Object data,final String error){runOnUiThread(new Runnable(){public void run(){if(gone||web==null)return;try{JSONObject message=new JSONObject();message.put("id",id);message.put("ok",error==null);message.put("data",data==null?JSONObject.NULL:data);message.put("error",error==null?JSONObject.NULL:error);web.evaluateJavascript("window.nativeResult("+message.toString()+")",null);}catch(Exception ignored){}}});}
/**
 * Looks up FileProvider by reflection under the authority packageName + ".files". Any lookup or
 * invoke failure propagates to the caller.
 */
private Uri uri(File file)throws Exception{Class<?>fileProvider=Class.forName("androidx.core.content.FileProvider");return(Uri)fileProvider.getMethod("getUriForFile",Context.class,String.class,File.class).invoke(null,this,getPackageName()+".files",file);}
/**
 * Rereads the draft from disk on every call and reports it only when its owner matches the current
 * one. Notifications count as enabled below Android N.
 */
private JSONObject state()throws Exception{File entry=draftFile();draft=entry.exists()?EviDocsCore.json(entry):null;JSONObject result=new JSONObject();result.put("loggedIn",!EviDocsCore.token(this).isEmpty());result.put("name",EviDocsCore.prefs(this).getString("name",""));result.put("owner",EviDocsCore.owner(this));result.put("queue",EviDocsCore.queue(this));result.put("draft",draft!=null&&EviDocsCore.owner(this).equals(draft.optString("owner"))?draft:JSONObject.NULL);result.put("openPackage",getIntent().getStringExtra("package_id"));result.put("notifications",Build.VERSION.SDK_INT<Build.VERSION_CODES.N||((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled());return result;}
/**
 * A name-based UUID of the owner string gives each owner a stable draft file name, so the same
 * owner always reopens the same draft.
 */
private File draftFile()throws Exception{return EviDocsCore.child(this,"draft-"+UUID.nameUUIDFromBytes(EviDocsCore.owner(this).getBytes("UTF-8"))+".json");}
final void saveDraft()throws Exception{EviDocsCore.write(draftFile(),draft);}
/**
 * Rejects page operations when no draft is loaded or the loaded draft belongs to another owner.
 */
private synchronized void ensureDraft()throws Exception{if(draft==null||!EviDocsCore.owner(this).equals(draft.optString("owner")))throw new Exception("Сначала начните сканирование документа");}
/**
 * Returns the reply data, or null when the reply is sent later by the camera or picker flow.
 */
private Object dispatch(final String id,String action,JSONObject body)throws Exception{
 if(action.equals("addressSuggest"))return EviDocsCore.request(this,"/api/mobile/address-suggest","POST",body);
 if(action.equals("packageFields"))return EviDocsCore.request(this,"/api/mobile/package-fields","GET",null);
 // The offset is clamped to 0..100000 (for example -5 becomes 0 and 250000 becomes 100000), and
 // the query is URL-encoded.
 if(action.equals("counterparties"))return EviDocsCore.request(this,"/api/1c/counterparties?limit=30&q="+URLEncoder.encode(body.optString("q",""),"UTF-8")+"&offset="+Math.min(Math.max(body.optInt("offset",0),0),100000),"GET",null);
 if(action.equals("state"))return state();
 if(action.equals("close")){runOnUiThread(new Runnable(){public void run(){finish();}});return new JSONObject();}
 // Errors from EviDocsCore.check are ignored, so a successful login still returns fresh state.
 if(action.equals("login")){EviDocsCore.login(this,(JSONObject)EviDocsCore.request(this,"/api/login","POST",body));try{EviDocsCore.check(this,true);}catch(Exception ignored){}return state();}
 if(action.equals("register"))return EviDocsCore.request(this,"/api/register","POST",body);
 // Server logout errors are ignored, so local credentials are always cleared.
 if(action.equals("logout")){try{EviDocsCore.request(this,"/api/logout","POST",new JSONObject());}catch(Exception ignored){}EviDocsCore.clear(this);return state();}
 // Falls back to the app-details settings screen when the notification settings intent cannot be
 // started.
 if(action.equals("notifications")){runOnUiThread(new Runnable(){public void run(){try{Intent intent=new Intent("android.settings.APP_NOTIFICATION_SETTINGS");intent.putExtra("android.provider.extra.APP_PACKAGE",getPackageName());startActivity(intent);}catch(Exception ignored){startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",Uri.parse("package:"+getPackageName())));}}});return new JSONObject();}
 // Every action below this line requires a non-empty token.
 if(EviDocsCore.token(this).isEmpty())throw new Exception("Войдите в GermesDocs. Сохранённые сканы остаются на телефоне.");
 if(action.equals("list"))return EviDocsCore.list(this,true);if(action.equals("events"))return EviDocsCore.events(this);
 if(action.equals("readPackage")){EviDocsCore.readPackage(this,body.getString("id"));return new JSONObject();}
 if(action.equals("get")){String packageId=body.getString("id");JSONObject result=(JSONObject)EviDocsCore.request(this,"/api/packages/"+packageId,"GET",null);result.put("history",EviDocsCore.request(this,"/api/packages/"+packageId+"/history","GET",null));return result;}
 if(action.equals("update"))return EviDocsCore.request(this,"/api/packages/"+body.getString("id"),"PUT",body.getJSONObject("data"));
 if(action.equals("create"))return EviDocsCore.request(this,"/api/packages","POST",body);
 // Refuses to submit while the owner's on-disk draft targets the same package and still has pages,
 // which must first become a PDF.
 if(action.equals("submit")){String packageId=body.getString("id");File entry=draftFile();JSONObject pending=entry.exists()?EviDocsCore.json(entry):null;if(pending!=null&&packageId.equals(pending.optString("package_id"))&&pending.optJSONArray("pages")!=null&&pending.getJSONArray("pages").length()>0)throw new Exception("Есть незавершённый скан этого пакета. Сначала сохраните его в PDF, затем отправьте пакет.");return EviDocsCore.sendPackage(this,packageId);}
 if(action.equals("deleteDocument"))return EviDocsCore.request(this,"/api/documents/"+body.getString("id"),"DELETE",null);
 if(action.equals("upload"))return EviDocsCore.upload(this,body.getString("id"));
 // Checks the job's owner before deleting both the job file and the PDF it names.
 if(action.equals("discardJob")){File entry=EviDocsCore.child(this,body.getString("id")+".job");JSONObject job=EviDocsCore.json(entry);if(!EviDocsCore.owner(this).equals(job.optString("owner")))throw new Exception("Нет доступа к скану");entry.delete();EviDocsCore.child(this,job.getString("file")).delete();return state();}
 // Refuses while any draft is in memory. Otherwise it copies the request body as the draft, stamps
 // the owner, starts an empty page list and persists it.
 if(action.equals("startScan")){if(draft!=null)throw new Exception("На телефоне есть незавершённый скан. Завершите его или удалите перед новым сканированием.");draft=new JSONObject(body.toString());draft.put("owner",EviDocsCore.owner(this));draft.put("pages",new JSONArray());saveDraft();return state();}
 // Caps a draft at 40 pages. It returns null because capture or onActivityResult sends the reply.
 if(action.equals("camera")){ensureDraft();if(draft.getJSONArray("pages").length()>=40)throw new Exception("Не более 40 страниц в документе");runOnUiThread(new Runnable(){public void run(){capture(id);}});return null;}
 // Remembers the id for onActivityResult and opens a multi-select image picker whose result
 // EviDocsImport.add processes.
 if(action.equals("pick")){ensureDraft();runOnUiThread(new Runnable(){public void run(){cameraReply=id;try{Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.setType("image/*");intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);intent.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(intent,PICK);}catch(Exception ignored){callback(id,null,"Не удалось открыть выбор изображения");}}});return null;}
 // Builds a preview data URL from the page decoded with its long side at most 800 px and
 // recompressed as JPEG at quality 80.
 if(action.equals("page")){ensureDraft();Bitmap bitmap=bitmap(EviDocsCore.child(this,draft.getJSONArray("pages").getString(body.getInt("index"))),800);ByteArrayOutputStream output=new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,80,output);bitmap.recycle();return "data:image/jpeg;base64,"+Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP);}
 // Rebuilds the page list without the given index and deletes that page's file. An out-of-range
 // index removes nothing.
 if(action.equals("removePage")){ensureDraft();JSONArray pages=draft.getJSONArray("pages"),left=new JSONArray();int removed=body.getInt("index");for(int index=0;index<pages.length();index++){String name=pages.getString(index);if(index==removed)EviDocsCore.child(this,name).delete();else left.put(name);}draft.put("pages",left);saveDraft();return state();}
 // Decodes the page (long side at most 1800, EXIF orientation applied), rotates it 90 degrees and
 // writes a .rotate file that is renamed over the original. The rewritten JPEG carries no EXIF
 // orientation, so it is not rotated twice on the next decode.
 if(action.equals("rotatePage")){ensureDraft();File file=EviDocsCore.child(this,draft.getJSONArray("pages").getString(body.getInt("index")));Bitmap input=bitmap(file,1800),output=null;Matrix matrix=new Matrix();matrix.postRotate(90);output=Bitmap.createBitmap(input,0,0,input.getWidth(),input.getHeight(),matrix,true);File temporary=new File(file.getPath()+".rotate");FileOutputStream stream=new FileOutputStream(temporary);try{output.compress(Bitmap.CompressFormat.JPEG,92,stream);stream.getFD().sync();}finally{stream.close();output.recycle();if(output!=input)input.recycle();}if(!temporary.renameTo(file))throw new Exception("Не удалось повернуть страницу");return state();}
 // Deletes every page file and the draft file, and clears the in-memory draft.
 if(action.equals("discardDraft")){ensureDraft();JSONArray pages=draft.getJSONArray("pages");for(int index=0;index<pages.length();index++)EviDocsCore.child(this,pages.getString(index)).delete();draft=null;draftFile().delete();return state();}
 if(action.equals("finishScan")){ensureDraft();return finishScan();}
 if(action.equals("openJob")){JSONObject job=EviDocsCore.json(EviDocsCore.child(this,body.getString("id")+".job"));if(!EviDocsCore.owner(this).equals(job.optString("owner")))throw new Exception("Нет доступа к скану");open(EviDocsCore.child(this,job.getString("file")));return new JSONObject();}
 // On a non-200 status, EviDocsCore.response reads the reply before the generic error. The
 // extension comes from the content type, and downloads over 20 MiB abort. Setting file to null
 // after open keeps the finally block from deleting the handed-off file; otherwise a partial
 // download is removed.
 if(action.equals("openDocument")){HttpURLConnection connection=EviDocsCore.connection(this,"/api/documents/"+body.getString("id")+"/file","GET");File file=null;try{if(connection.getResponseCode()!=200){EviDocsCore.response(this,connection);throw new Exception("Не удалось получить документ");}String content=connection.getContentType();String extension=content!=null&&content.contains("pdf")?"pdf":(content!=null&&content.contains("png")?"png":"jpg");file=EviDocsCore.child(this,"view-"+UUID.randomUUID()+"."+extension);InputStream input=connection.getInputStream();FileOutputStream output=new FileOutputStream(file);try{byte[]buffer=new byte[65536];long total=0;for(int read;(read=input.read(buffer))!=-1;){total+=read;if(total>20L*1024*1024)throw new Exception("Файл больше 20 МБ");output.write(buffer,0,read);}}finally{input.close();output.close();}final File viewFile=file;open(viewFile);file=null;return new JSONObject();}finally{connection.disconnect();if(file!=null)file.delete();}}
 throw new Exception("Неизвестное действие");}
/**
 * Without camera permission, this only requests it, and onRequestPermissionsResult calls capture
 * again with the saved id. Otherwise the camera writes to a fresh page-UUID.jpg through a
 * write-granted content URI.
 */
private void capture(String id){cameraReply=id;try{if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},PERMISSION);return;}cameraFile="page-"+UUID.randomUUID()+".jpg";Uri output=uri(EviDocsCore.child(this,cameraFile));Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);intent.putExtra(MediaStore.EXTRA_OUTPUT,output);intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("scan",output));startActivityForResult(intent,CAMERA);}catch(Exception error){callback(id,null,"Не удалось открыть камеру: "+error.getClass().getSimpleName());}}
/**
 * A denial, or an empty result array when the request is interrupted, reports an error to the
 * waiting id.
 */
public void onRequestPermissionsResult(int request,String[] permissions,int[] results){if(request==PERMISSION){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)capture(cameraReply);else callback(cameraReply,null,"Для сканирования разрешите доступ к камере");}}
/**
 * The id and file name are copied before queuing, because a later capture may overwrite the
 * fields. A camera photo is decoded once as a validity check before being added. A cancelled
 * camera result deletes its file.
 */
protected void onActivityResult(final int request,final int result,final Intent data){super.onActivityResult(request,result,data);if(request==CAMERA||request==PICK){final String id=cameraReply,name=cameraFile;executor.submit(new Runnable(){public void run(){try{ensureDraft();if(result==RESULT_OK){if(request==PICK)EviDocsImport.add(EviDocsActivity.this,data);else{File file=EviDocsCore.child(EviDocsActivity.this,name);bitmap(file,1800).recycle();draft.getJSONArray("pages").put(name);saveDraft();}}else if(request==CAMERA&&!name.isEmpty())EviDocsCore.child(EviDocsActivity.this,name).delete();callback(id,state(),null);}catch(Exception error){callback(id,null,"Не удалось сохранить страницу: "+(error.getMessage()==null?"проверьте изображение":error.getMessage()));}}});}}
/**
 * Doubles inSampleSize until the long side divided by it is at most maximum. For a 4000x3000 image
 * with maximum 1800: 4000 > 1800, 2000 > 1800, 1000 <= 1800, so the sample is 4 and the decode is
 * about 1000x750. EXIF rotation is then applied; an IOException while reading EXIF leaves the
 * image unrotated.
 */
final Bitmap bitmap(File file,int maximum)throws Exception{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),bounds);if(bounds.outWidth<1||bounds.outHeight<1)throw new Exception("Изображение повреждено");bounds.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize>maximum)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;Bitmap result=BitmapFactory.decodeFile(file.getPath(),bounds);if(result==null)throw new Exception("Не удалось открыть изображение");try{int rotation=0;switch(new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)){case ExifInterface.ORIENTATION_ROTATE_90:rotation=90;break;case ExifInterface.ORIENTATION_ROTATE_180:rotation=180;break;case ExifInterface.ORIENTATION_ROTATE_270:rotation=270;break;}
if(rotation!=0){Matrix matrix=new Matrix();matrix.postRotate(rotation);Bitmap oriented=Bitmap.createBitmap(result,0,0,result.getWidth(),result.getHeight(),matrix,true);if(oriented!=result)result.recycle();result=oriented;}}catch(IOException ignored){}
return result;}
/**
 * Each page uses an A4 point size (595x842, swapped for landscape bitmaps), and the image is
 * scaled to fit with 10 pt margins and centred. For example, 1800x1350 gives 842x595 and scale
 * min(822/1800, 575/1350) ≈ 0.426, so it is drawn about 767x575. The output goes to a synced .part
 * file that is deleted on failure.
 */
private JSONObject finishScan()throws Exception{JSONArray pages=draft.getJSONArray("pages");if(pages.length()==0)throw new Exception("Добавьте хотя бы одну страницу");String id=UUID.randomUUID().toString();File pdf=EviDocsCore.child(this,id+".pdf");File partial=EviDocsCore.child(this,id+".part");PdfDocument document=new PdfDocument();try{for(int index=0;index<pages.length();index++){Bitmap bitmap=bitmap(EviDocsCore.child(this,pages.getString(index)),1800);boolean landscape=bitmap.getWidth()>bitmap.getHeight();int width=landscape?842:595,height=landscape?595:842;PdfDocument.Page page=document.startPage(new PdfDocument.PageInfo.Builder(width,height,index+1).create());Canvas canvas=page.getCanvas();canvas.drawColor(Color.WHITE);float scale=Math.min((width-20f)/bitmap.getWidth(),(height-20f)/bitmap.getHeight());float outW=bitmap.getWidth()*scale,outH=bitmap.getHeight()*scale;canvas.drawBitmap(bitmap,null,new RectF((width-outW)/2,(height-outH)/2,(width+outW)/2,(height+outH)/2),new Paint(Paint.FILTER_BITMAP_FLAG));document.finishPage(page);bitmap.recycle();}FileOutputStream stream=new FileOutputStream(partial);try{document.writeTo(stream);stream.getFD().sync();}finally{stream.close();}}catch(Exception error){partial.delete();throw error;}finally{document.close();}
 // PDFs over 20 MiB are discarded so the user can split the scan.
 if(partial.length()>20L*1024*1024){partial.delete();throw new Exception("PDF больше 20 МБ. Разделите скан на несколько документов.");}
 if(!partial.renameTo(pdf))throw new Exception("Не удалось сохранить PDF");
 // The job copies the draft without its page list and adds id, file name and creation time. If
 // writing it fails, the PDF is deleted so no unlisted PDF remains.
 JSONObject job=new JSONObject(draft.toString());job.remove("pages");job.put("id",id);job.put("file",pdf.getName());job.put("created",System.currentTimeMillis());try{EviDocsCore.write(EviDocsCore.child(this,id+".job"),job);}catch(Exception error){pdf.delete();throw error;}
 // Only after the job is saved are the page images and the draft removed.
 for(int index=0;index<pages.length();index++)EviDocsCore.child(this,pages.getString(index)).delete();draft=null;draftFile().delete();return state();}
/**
 * Picks the MIME type from the file extension and grants read access to the viewer. If no app can
 * open it, a dialog says the scan is kept.
 */
private void open(final File file){runOnUiThread(new Runnable(){public void run(){try{String type=file.getName().endsWith(".pdf")?"application/pdf":(file.getName().endsWith(".png")?"image/png":"image/jpeg");Uri source=uri(file);Intent intent=new Intent(Intent.ACTION_VIEW);intent.setDataAndType(source,type);intent.setClipData(ClipData.newRawUri("document",source));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivity(intent);}catch(Exception error){new AlertDialog.Builder(EviDocsActivity.this).setMessage("Для просмотра установите приложение, которое открывает PDF или изображения. Скан сохранён.").setPositiveButton("Понятно",null).show();}}});}
/**
 * Silently drops calls after destruction, ids over 80 characters and payloads over 65536
 * characters. OutOfMemoryError and IOException map to fixed messages; other errors pass their own
 * message, or a generic one when it is null.
 */
public final class Bridge{@JavascriptInterface public void call(final String id,final String action,final String payload){if(gone||id.length()>80||payload.length()>65536)return;executor.submit(new Runnable(){public void run(){try{Object result=dispatch(id,action,new JSONObject(payload));if(result!=null)callback(id,result,null);}catch(OutOfMemoryError error){callback(id,null,"Недостаточно памяти для обработки. Разделите документ на несколько сканов. Сохранённые страницы остаются на телефоне.");}catch(Exception error){callback(id,null,error instanceof IOException?"Нет связи с сервисом. Скан сохранён, повторите отправку позже.":(error.getMessage()==null?"Не удалось выполнить действие":error.getMessage()));}}});}}
}
