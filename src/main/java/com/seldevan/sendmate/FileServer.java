/*
 * Serves the phone's external storage, and a removable card when one is found, over HTTP on port
 * 8888. It lets a browser list folders as an HTML page built from the template asset, download
 * files, upload files into the folder last shown, delete selected files and fetch thumbnails or
 * type icons. serve() takes each request: it checks that storage is mounted and that the client
 * may connect, handles a POST upload, then acts on the decoded URI path. currentDir, atPhoneRoot
 * and inSdCard are set by navigation and read by the listing, breadcrumb and upload code, and all
 * clients share this one state. start() must run before requests arrive, and stop() forgets known
 * clients and releases the tone.
 */
package com.seldevan.sendmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;
import com.seldevan.sendmate.paid.BuildConfig;
import com.seldevan.sendmate.paid.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class FileServer extends NanoHTTPD {
  private Context context;
  /**
   * Remote IPs seen since the last stop(). Its size lets serve() turn away a second client when
   * multiple users are off.
   */
  private HashSet<String> newUsers = new HashSet<String>();
  /**
   * Reused buffer that loadTemplate() refills before every page is built.
   */
  private StringBuilder template = new StringBuilder();
  /**
   * Folder shown last. Uploads are written here, and /delete redraws it.
   */
  private File currentDir;
  private File sdRoot;
  private File phoneRoot;
  /**
   * With inSdCard, selects the breadcrumb form. With atPhoneRoot and show_all_folders_switch off,
   * the listing is cut down to the public folders.
   */
  private boolean atPhoneRoot;
  private boolean inSdCard;
  private MainActivity activity;
  /**
   * Non-null only from a start() with sounds enabled until stop().
   */
  private ToneGenerator tone;

  public FileServer(Context context, MainActivity activity) {
    super(8888);
    this.context = context;
    this.activity = activity;
    this.atPhoneRoot = true;
    this.inSdCard = false;

    // Checks if there's an sdcard
    File[] dirs = androidx.core.a.a_2.a(this.context);
    // The second returned entry counts as the card only if it exists, is readable and is writable;
    // otherwise sdRoot stays null, which hides the SD button and makes /raizSD an error.
    if (dirs.length > 1 && dirs[1] != null && dirs[1].exists() && dirs[1].canRead() && dirs[1].canWrite()) {
      String currentExtSd = dirs[1].getPath();
      int index = currentExtSd.indexOf("Android/data");

      // The path is cut at "Android/data" to get the card root, e.g.
      // "/storage/1234-ABCD/Android/data/app/files" gives "/storage/1234-ABCD/". index > 0 keeps
      // the prefix non-empty.
      if (index > 0) {
        this.sdRoot = new File(dirs[1].getPath().substring(0, index));
        this.sdRoot.setWritable(true, false);
      }
    }

    // Browsing starts at the phone root, matching atPhoneRoot = true.
    this.phoneRoot = Environment.getExternalStorageDirectory();
    this.currentDir = this.phoneRoot;
  }

  /**
   * Returns the response if the path is file or directory, null otherwise
   */
  private Response respondToPath(File file, IHTTPSession session) throws FileNotFoundException {
    Response res = null;
    FileInputStream fis = null;

    // A directory is rendered as a listing page. A file is streamed as a download. A path that is
    // neither, such as a missing one, leaves res null for the caller to return.
    if (file.isDirectory()) {
      // Storing the folder here makes later uploads and /delete redraws target it.
      this.currentDir = file;

      ArrayList<File> list = this.listCurrentFiles();
      res = newFixedLengthResponse(this.buildPage(list));
    } else if (file.isFile()) {
      // Only notifies when the request carries no parameters
      if (session.getParameters().isEmpty())
        this.activity.appendInfo(context.getString(R.string.downloading), file.getName());

      fis = new FileInputStream(file);
      // Giving the file length makes this a fixed-length reply. The stream is handed to the
      // response and not closed here.
      res = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", fis, file.length());
    }

    return res;
  }

  private Response errorResponse(String error, Exception e) {
    // e may be null, as for the 002 and 003 codes, which leaves the detail box empty.
    String errText = e != null ? e.toString() : "";
    this.activity.appendInfo("Error: ", error);

    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", this.buildErrorPage(error, errText));
  }

  private String buildErrorPage(String errorCode, String errorData) {
    // The stylesheet is inlined because the page is self-contained. Only errorData is
    // HTML-encoded.
    return "<!DOCTYPE HTML><html><head><style>" + readAsset("style.css") + "</style></head><body>Error " + errorCode + "<br><br>" +
            "<div class=\"divError\">" + TextUtils.htmlEncode(errorData) + "</div></body></html>";
  }

  private String buildPage(ArrayList<File> listaArchivos) {
    String appName = context.getString(R.string.app_name);
    // The template is reread from assets on every listing. If the read fails, the template holds
    // the 001 error page, and these replaces change nothing where a placeholder is absent.
    loadTemplate();

    return this.template.toString()
            .replace("{titulo}", appName)
            .replace("{urlPaid}", context.getString(R.string.gPlayUrlAppPaid))
            .replace("{dispositivo}", deviceName())
            .replace("{ruta}", buildBreadcrumb())
            .replace("{estilos1}", readAsset("normalize.css"))
            .replace("{estilos2}", readAsset("skeleton.css"))
            .replace("{estilos3}", readAsset("style.css"))
            .replace("{scripts}", readAsset("script.js"))
            .replace("{uploadButton}", context.getString(R.string.htmlUploadButton))
            .replace("{grilla}", buildFileGrid(listaArchivos))
            .replace("{txtMargen1}", context.getString(R.string.txtMargen1))
            .replace("{txtMargen2}", context.getString(R.string.txtMargen2))
            .replace("{txtMargen3}", context.getString(R.string.txtMargen3))
            .replace("{gplayRateApp}", context.getString(R.string.gPlayRateApp))
            .replace("{botMemoria}", buildMemoryButton())
            .replace("{botBorrar}", buildDeleteButton());
  }

  private Response serveResource(String path) {
    Response res = null;
    // Text after the last dot, lowercased, e.g. "/DCIM/a.JPG?icon" arrives as "/DCIM/a.JPG" and
    // gives "jpg". With no dot, the whole path is used.
    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    // Used only for the raw-resource icon below. Thumbnails go out as octet-stream.
    String mimeType = "image/svg+xml";

    switch (ext) {
      case "jpg":
      case "png":
      case "jpeg":
      case "bmp":
      case "gif":
      case "svg":
        // check settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean showThumbnails = prefs.getBoolean("show_thumbnails_switch", true);

        File img = new File(path);

        // A real thumbnail is sent only when the setting is on and the canonical path lies under a
        // storage root. Otherwise the type icon is used.
        if (showThumbnails && this.isInsideStorage(img)) {
          try {
            // A file that cannot be opened leaves res null, so the generic icon path below still
            // answers.
            res = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new BufferedInputStream(new FileInputStream(img)), img.length());
          } catch (FileNotFoundException ignored) {
          }
        }

        break;
    }

    if (res == null) {
      InputStream inputStream;
      // Looks up a raw resource named after the extension, e.g. "pdf" finds raw/pdf. 0 means none
      // exists, so generico is sent instead.
      int resource = context.getResources().getIdentifier(ext, "raw", this.context.getPackageName());

      if (resource == 0)
        inputStream = new BufferedInputStream(this.context.getResources().openRawResource(R.raw.generico));
      else
        inputStream = new BufferedInputStream(context.getResources().openRawResource(resource));

      res = newChunkedResponse(Response.Status.OK, mimeType, inputStream);
    }

    return res;
  }

  /**
   * Builds one tile per non-hidden entry, in the given order. Folders get the icon path ".folder",
   * whose "?icon" request resolves to the raw resource "folder". Files use their own path, so
   * image files can come back as thumbnails.
   */
  private static String buildFileGrid(ArrayList<File> fileList) {
    int maxCharLength = 12;
    StringBuffer sb = new StringBuffer();

    sb.append("<div class=\"row\">");

    for (File file : fileList) {
      if (!file.isHidden()) {
        String icon;

        String extension = "";
        String separator = "";
        String onclick = "";
        String filename = file.getName();

        if (file.isDirectory()) icon = ".folder";
        else {
          icon = file.getPath();
          int dotIndex = file.getName().lastIndexOf('.');

          // dotIndex > 0 keeps names like ".nomedia" whole, with no extension shown.
          if (dotIndex > 0) {
            extension = (file.getName().substring(dotIndex + 1)).toUpperCase();
            filename = file.getName().substring(0, dotIndex);
            separator = "&nbsp;-&nbsp;";
          }

          // The path goes into a single-quoted JavaScript string inside an HTML attribute.
          // Backslashes are doubled before quotes are escaped, so the added escapes are not
          // doubled again, and only then is the result HTML-encoded.
          onclick = "<input type=\"checkbox\" onclick=\"setBorrable('"
                  + TextUtils.htmlEncode(file.getPath().replace("\\", "\\\\").replace("'", "\\'")) + "')\" style=\"margin:0\" />&nbsp;";
        }

        // Truncation uses the name without its extension, e.g. "quarterly_report_final.pdf" shows
        // "quarterly_re...".
        if (filename.length() > maxCharLength)
          filename = filename.substring(0, maxCharLength) + "...";

        // Uses the device's default locale and time zone.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));

        sb.append("<div class=\"columns miniatura\">")
                .append(onclick)
                .append(TextUtils.htmlEncode(filename))
                .append("<br>")
                .append(TextUtils.htmlEncode(extension))
                .append(separator)
                .append(formatSize(file))
                .append("<br>")
                .append("<a href=\"").append(TextUtils.htmlEncode(file.getPath()))
                .append("\" title=\"").append(TextUtils.htmlEncode(file.getName())).append(" (").append(formattedDate).append(")\">")
                .append("<img src=\"").append(TextUtils.htmlEncode(icon)).append("?icon\" width=\"100%\" height=\"75%\" /></a>")
                .append("</div>");
      }
    }

    sb.append("</div>");
    return sb.toString();
  }

  private boolean isInsideStorage(File file) {
    return isInsideBase(file, this.phoneRoot) || isInsideBase(file, this.sdRoot);
  }

  /**
   * Canonical paths resolve ".." and symlinks before comparing. A null base (no card) or an
   * IOException counts as outside.
   */
  private static boolean isInsideBase(File file, File base) {
    if (base == null) {
      return false;
    }

    try {
      String basePath = base.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The trailing separator stops sibling prefixes from matching, e.g. base
      // "/storage/emulated/0" must not accept "/storage/emulated/01/x". equals() covers the base
      // itself.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

      return path.equals(basePath) || path.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private static String formatSize(File file) {
    if (file.isDirectory()) {
      return "";
    }

    long fileSize = file.length();
    String sizeString;

    // Decimal units with integer division and strict comparisons, e.g. 2,500,000 bytes gives "2Mb"
    // and exactly 1000 bytes gives "1000by".
    if (fileSize > 1000000) sizeString = fileSize / 1000000 + "Mb";
    else if (fileSize > 1000) sizeString = fileSize / 1000 + "Kb";
    else sizeString = fileSize + "by";

    return sizeString;
  }

  private static String urlDecode(String url) {
    try {
      // URLDecoder also turns '+' into a space. A malformed %-escape throws
      // IllegalArgumentException, which the callers in serve() catch. The unsupported-encoding
      // branch returns the input unchanged.
      return URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return url;
  }

  /**
   * Returns directories first, then files. Hidden directories are dropped here, while hidden files
   * are dropped later, when the grid is built.
   */
  private ArrayList<File> listCurrentFiles() {
    File[] fileList = this.currentDir.listFiles();
    // listFiles() returns null for an unreadable folder or a non-directory.
    if (fileList == null) fileList = new File[0]; // not readable: an empty listing
    ArrayList<File> finalList = new ArrayList<File>();
    ArrayList<File> listadoDir = new ArrayList<File>();
    ArrayList<File> listadoArch = new ArrayList<File>();

    // separate dirs from files
    for (File file : fileList) {
      if (file.isDirectory()) {
        if (file != null && !file.isHidden() && file.exists() && file.canRead())
          listadoDir.add(file); // add dir
      } else
        listadoArch.add(file); // add file
    }

    // check settings
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    boolean showAllFolders = prefs.getBoolean("show_all_folders_switch", true);

    // At the phone root with the setting off, the real subfolders are replaced by the standard
    // public folders, each kept only if it exists, is readable and is writable.
    if (this.atPhoneRoot && !showAllFolders) {
      // show only some folders
      listadoDir.clear();

      // DIRECTORY_DOCUMENTS exists only from KitKat on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
          listadoDir.add(dir);
      }

      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
        listadoDir.add(dir);
      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

      if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
        listadoDir.add(dir);

      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

      if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
        listadoDir.add(dir);

      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

      if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
        listadoDir.add(dir);

      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

      if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
        listadoDir.add(dir);

      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

      if (dir != null && dir.exists() && dir.canRead() && dir.canWrite())
        listadoDir.add(dir);
    }

    // sort dirs alphabetically
    Collections.sort(listadoDir, this.nameComparator());
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
    // The preference holds a string. Any value other than "1", "2" or "3" leaves sortMode at -1
    // and comparator null, so files keep the listFiles() order.
    String sortSetting = sharedPref.getString("files_order_list", "1");
    int sortMode = -1;

    switch (sortSetting) {
      case "1":
        sortMode = 0; // by name
        break;
      case "2":
        sortMode = 1; // by extension
        break;
      case "3":
        sortMode = 2; // by date
        break;
    }

    // sort files
    Comparator<File> comparator = null;

    switch (sortMode) {
      case 0:
        comparator = this.nameComparator();
        break;
      case 1:
        comparator = this.extensionComparator();
        break;
      case 2:
        comparator = this.dateComparator();
        break;
    }

    if (comparator != null) {
      Collections.sort(listadoArch, comparator);
    }

    // Directories always come first, sorted by name, whatever the file sort mode.
    listadoDir.addAll(listadoArch);
    finalList.addAll(listadoDir);

    return finalList;
  }

  // sort by name alphabetically (a-z)
  private Comparator<File> nameComparator() {
    return new Comparator<File>() {
      public int compare(File file1, File file2) {
        String fn1 = file1.getName().toLowerCase();
        // getName() already drops the parent path, so this normally keeps the whole name.
        // Lowercasing makes the order case-insensitive.
        fn1 = fn1.substring(fn1.lastIndexOf('/') + 1);
        String fn2 = file2.getName().toLowerCase();
        fn2 = fn2.substring(fn2.lastIndexOf('/') + 1);

        return fn1.compareTo(fn2);
      }
    };
  }

  // sort by extension
  private Comparator<File> extensionComparator() {
    return new Comparator<File>() {
      public int compare(File file1, File file2) {
        String fn1 = file1.getName().toLowerCase();
        String fn2 = file2.getName().toLowerCase();
        int dot1 = fn1.lastIndexOf('.');
        int dot2 = fn2.lastIndexOf('.');

        // True when both names have a dot or both lack one. With no dot, dot+1 is 0, so the
        // "extension" is the full name. Example: "x.zip" and "a.pdf" compare "zip" with "pdf", so
        // a.pdf comes first. For equal extensions, full names decide.
        if ((dot1 == -1) == (dot2 == -1)) {
          String partialExt1 = fn1.substring(dot1 + 1);
          String partialExt2 = fn2.substring(dot2 + 1);

          if (partialExt1.equalsIgnoreCase(partialExt2)) {
            return fn1.compareTo(fn2);
          }

          return partialExt1.compareTo(partialExt2);
        }

        // if one of the files has extension and another not: file without extension goes first
        if (dot1 == -1) {
          return -1;
        }

        return 1;
      }
    };
  }

  // sort by date (newest at top)
  private Comparator<File> dateComparator() {
    return new Comparator<File>() {
      public int compare(File file1, File file2) {
        // Arguments are swapped so larger timestamps, the newer files, sort first.
        return Long.compare(file2.lastModified(), file1.lastModified());
      }
    };
  }

  private void loadTemplate() {
    this.template.setLength(0); // clean the StringBuilder
    String line;
    // Lines are joined without breaks outside debug builds. A template line ending in a "//"
    // script comment would then swallow the lines after it.
    String newLine = BuildConfig.BUILD_TYPE.contentEquals("debug") ? "\n" : "";

    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(this.context.getAssets().open("template.html")));

      while ((line = br.readLine()) != null) {
        // skip comments
        if (!(line.trim().startsWith("<!--"))) {
          this.template.append(line).append(newLine);
        }
      }
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
      // The partial template is discarded so buildPage() renders an error page with code 001.
      this.template.setLength(0);
      this.template.append(this.buildErrorPage("001", e.toString()));
    }
  }

  private String readAsset(String asset) {
    StringBuffer sb = new StringBuffer();

    String line;
    try {
      // A missing asset yields "", so its placeholder becomes empty. Lines are rejoined with "\n".
      BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(asset)));
      while ((line = br.readLine()) != null)
        sb.append(line).append("\n");
      br.close();
    } catch (IOException e) {
      return "";
    }

    return sb.toString();
  }

  private static String deviceName() {
    String manufacturer = Build.MANUFACTURER.toUpperCase();
    String model = Build.MODEL;

    // Skips the manufacturer when the model already starts with it. The comparison is
    // case-sensitive against the uppercased manufacturer. The result starts with a space for the
    // page text.
    if (model.startsWith(manufacturer)) {
      return " " + model;
    }

    return " " + manufacturer + " " + model;
  }

  private String buildBreadcrumb() {
    StringBuffer path = new StringBuffer();
    path.append(context.getString(R.string.ubicacionActual));
    String link;

    if (this.atPhoneRoot) // root
      path.append("&nbsp;").append(context.getString(R.string.phoneMemory));
    else if (this.inSdCard)
      path.append("&nbsp;").append(context.getString(R.string.sdMemory));
    else {
      // Walks up from currentDir and collects each folder until a storage root is reached, then
      // links that root. Example: with phoneRoot "/storage/emulated/0" and currentDir
      // ".../0/DCIM/Camera", it collects Camera and DCIM, reversed to "/DCIM /Camera" after the
      // phone-memory link. If no root matches, the walk runs up to "/".
      ArrayList<File> parentesco = new ArrayList<File>();
      File padre = this.currentDir;
      parentesco.add(padre); // me lo agrego a mi mismo

      while (padre.getParentFile() != null) {
        padre = padre.getParentFile();

        // File.equals compares path strings, not canonical files.
        if (padre.equals(this.phoneRoot)) {
          link = "/raizTelefono";
          path.append("&nbsp;<a href=\"").append(link).append("\" style=\"color: white;\">")
                  .append(context.getString(R.string.phoneMemory)).append("</a>&nbsp;");

          break;
        } else if (padre.equals(this.sdRoot)) {
          link = "/raizSD";
          path.append("&nbsp;<a href=\"").append(link).append("\" style=\"color: white;\">")
                  .append(context.getString(R.string.sdMemory)).append("</a>&nbsp;");

          break;
        }

        parentesco.add(padre);
      }

      Collections.reverse(parentesco);

      for (File dir : parentesco) {
        link = dir.getPath();
        path.append("<a href=\"").append(TextUtils.htmlEncode(link)).append("\" style=\"color: white;\">")
                .append("/").append(TextUtils.htmlEncode(dir.getName()))
                .append("</a>&nbsp;");
      }
    }

    return path.toString();
  }

  private String buildMemoryButton() {
    String botonMem;

    // Without a card, a single button labelled noSd is shown, with no click handler.
    if (this.sdRoot == null)
      botonMem = "<div style=\"text-align: center;\"><input class=\"button button-primary\" value=\"" + context.getString(R.string.noSd) + "\"/>" +
              "</div>";
    else
      botonMem = "<div style=\"text-align: center;\"><input onclick=\"verRaizTelefono()\" class=\"button button-primary\" value=\"" + context.getString(R.string.phoneMemory) + "\"/><br>" +
              "<input onclick=\"verRaizSd()\" class=\"button button-primary\" value=\"" + "SD" + "\"/>" +
              "</div>";
    return botonMem;
  }

  private String buildDeleteButton() {
    // Always rendered. delete_switch is enforced on the server, in serve().
    return "<div style=\"text-align: center;\"><input onclick=\"borrar()\" class=\"button button-primary\" value=\"" + context.getString(R.string.delete) + "\"/>" +
            "</div>";
  }

  // Handles every incoming HTTP request
  @Override
  public Response serve(IHTTPSession session) {
    String externalStorageState = Environment.getExternalStorageState();
    boolean media_mounted = false;

    // Read-only media still allows browsing and downloads.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
      // we can read the External Storage...
      media_mounted = true;
    }

    if (!media_mounted) {
      return this.errorResponse("002 Media not mounted", null);
    }

    String client = session.getRemoteIpAddress();

    if (!(this.newUsers.contains(client))) {
      // check settings for multiple users
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
      boolean multipleUsers = prefs.getBoolean("multiple_users_switch", true);

      // With one client already recorded and multiple users off, any other IP gets null instead of
      // a response. A client is recorded only on its first request.
      if ((this.newUsers.size() == 1) && !multipleUsers)
        return null;

      this.activity.appendInfo(context.getString(R.string.newUser), client);
      this.newUsers.add(client);
    }

    // Handle posted file
    try {
      if (session.getMethod().equals(Method.POST)) {
        Map<String, String> files = new HashMap<String, String>();
        // parseBody fills the map with form field name to temporary file path. The client's file
        // name is read from the parameter with the same field name.
        session.parseBody(files);

        // get the file(s)
        for (String k : files.keySet()) {
          // k is the input name
          String tmpFile = files.get(k);

          if (tmpFile != null) {
            // getName() keeps only the last path segment, so the upload is written directly into
            // currentDir.
            String originalName = new File(urlDecode(session.getParameters().get(k).get(0))).getName();

            String name = originalName;
            String extension = "";
            int dot = originalName.lastIndexOf('.');

            // dot > 0 keeps dot-leading names whole. Example: if "photo.jpg" exists, the loop
            // tries "photo (1).jpg", then "photo (2).jpg", and so on.
            if (dot > 0) {
              name = originalName.substring(0, dot);
              extension = originalName.substring(dot);
            }

            // attach a number if the file already exists
            File exist = new File(this.currentDir + "/" + originalName);

            int count = 1;
            while (exist.exists()) {
              originalName = name + " (" + count + ")" + extension;
              exist = new File(this.currentDir + "/" + originalName);
              count++;
            }

            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(tmpFile));
            BufferedOutputStream outputStream = null;

            try {
              outputStream = new BufferedOutputStream(new FileOutputStream(this.currentDir + "/" + originalName));
              int size;
              byte[] buffer = new byte[32768]; // 32 kb buffer

              // Copies in 32 KB chunks while more than a buffer's worth is reported available,
              // then writes the remainder with one buffer of exactly that size.
              while ((size = inputStream.available()) > buffer.length) {
                inputStream.read(buffer);
                outputStream.write(buffer);
              }

              if (size > 0) {
                buffer = new byte[size];
                inputStream.read(buffer);
                outputStream.write(buffer);
              }

              outputStream.flush();
            } finally {
              inputStream.close();
              if (outputStream != null) outputStream.close();
            }

            this.activity.appendInfo(context.getString(R.string.uploaded), originalName);
          }
        }

        return newFixedLengthResponse(null);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.activity.appendInfo("Error: ", "004", e.getLocalizedMessage());
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
    }

    // Navigates through files
    try {
      Response res = null;
      String uri = session.getUri();
      String userFilePath = urlDecode(uri);
      File file;
      String[] files;

      // Fixed routes are matched on the decoded path. Any other path is treated as a file-system
      // path.
      switch (userFilePath) {
        case "/favicon.ico":
          BufferedInputStream bis = new BufferedInputStream(this.context.getResources().openRawResource(R.raw.favicon));
          res = newChunkedResponse(Response.Status.OK, "image/png", bis);
          break;
        case "/delete":
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
          boolean deleteEnabled = prefs.getBoolean("delete_switch", true);

          if (deleteEnabled) {
            List<String> filesToDelete = session.getParameters().get("list");
            // "list" holds comma-separated absolute paths. A missing parameter makes get() return
            // null, and the NullPointerException ends in the 003 error below.
            files = filesToDelete.get(0).split(",");

            for (String s : files) {
              file = new File(s);

              // Only existing regular files under a storage root are removed. Directories never
              // are.
              if (this.isInsideStorage(file) && !file.isDirectory() && file.exists()) {
                if (file.delete())
                  this.activity.appendInfo(context.getString(R.string.deleting), file.getName());
              }
            }
          } else {
            this.activity.appendInfo(context.getString(R.string.deleteNo));
          }

          // Redraws the folder the client was viewing, so deletions show at once.
          res = this.respondToPath(this.currentDir, session);

          break;
        case "/":
        // Both routes reset to the phone root and its flags.
        case "/raizTelefono":
          this.currentDir = this.phoneRoot;
          this.atPhoneRoot = true;
          this.inSdCard = false;
          res = this.respondToPath(this.phoneRoot, session);

          break;
        case "/raizSD":
          // Without a card, /raizSD is answered with error 003.
          if (this.sdRoot == null) {
            res = this.errorResponse("003", null);

            break;
          }

          this.currentDir = this.sdRoot;
          this.atPhoneRoot = false;
          this.inSdCard = true;
          res = this.respondToPath(this.sdRoot, session);

          break;
        default:
          // Icon requests skip the storage check here, because serveResource() checks before
          // reading a real file.
          if (session.getParameters().containsKey("icon")) { // requesting an icon
            res = this.serveResource(userFilePath);

            break;
          }

          file = new File(userFilePath);

          // Paths outside both roots after canonicalisation are refused with 003.
          if (!this.isInsideStorage(file)) {
            res = this.errorResponse("003", null);

            break;
          }

          // Only directories clear the root flags. A file download leaves the navigation state as
          // it was.
          if (file.isDirectory()) {
            this.atPhoneRoot = false;
            this.inSdCard = false;
          }

          // A path that does not exist gets the null from respondToPath.
          res = this.respondToPath(file, session);

          break;
      }

      return res;
    } catch (Exception e) {
      e.printStackTrace();

      // Any other failure, such as an unopenable file, becomes a 400 page that includes the
      // exception text.
      return this.errorResponse("003", e);
    }
  }

  public void start() {
    try {
      // false makes the server's threads non-daemon. The tone plays only after the socket is
      // listening.
      start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    } catch (IOException e) {
      e.printStackTrace();
      return; // not listening: no success tone
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    boolean sounds = prefs.getBoolean("sounds_switch", true);

    if (sounds) {
      // Kept in a field so stop() can release it.
      this.tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
      this.tone.startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 500); // feedback
    }
  }

  public void stop() {
    // Clearing clients lets the next start() treat every IP as new again.
    this.newUsers.clear();
    if (this.tone != null) this.tone.release();
    this.tone = null;
    super.stop();
  }
}
