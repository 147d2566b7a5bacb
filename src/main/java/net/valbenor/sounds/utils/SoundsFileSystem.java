package net.valbenor.sounds.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import audio.AdsConfig;
import audio.AppInfo;
import audio.FileUtils;
import audio.HtmlText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ui.dialogs.MessageDialog;

import text.StringUtils;

import files.FileCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.valbenor.sounds.R;
import net.valbenor.sounds.SoundsApplication;

import app.sounds.AudioConverter;
import app.sounds.AppResourceIds;

import model.SoundItem;

/**
 * Manages the app's sound files: user sounds in the first external media directory, bundled sounds
 * in its "fix" subfolder, and background sounds under the private files directory. Instance
 * methods rely on the Context constructor, because the no-argument one leaves context and both
 * directory paths null. getSounds first seeds bundled raw resources, found by reflection over
 * AppResourceIds, then lists the audio files. importSound and create choose an extension and a
 * free path, then copy the source there, or decode opus to m4a below Android Q. The static
 * tempUriMap lets a URI passed in be redirected to another URI to read. The static helpers add or
 * remove .nomedia markers across whole directory trees.
 */
public class SoundsFileSystem extends FileProvider {
    private String externalDir;
    private String baseDir;
    private Context context;

    /**
     * Static, so shared by every instance: convertAudio swaps a key URI for its value and removes
     * the entry, making each mapping single-use, and hasPendingUri only checks membership.
     */
    public static Map<Uri, Uri> tempUriMap = new HashMap<Uri, Uri>();

    public SoundsFileSystem() {
    }

    private String findUniqueName(String proposedName)
    {
        // Names are compared without their last extension and ignoring case, against entries at
        // the external root and one level down, so bundled fix sounds count too.
        File[] audioFiles = listAudioFiles();

        String uniqueName = proposedName;
        if (audioFiles != null)
        {
            String nameWithoutExtension = "";
            boolean found = false;
            for (int i=0; i<audioFiles.length; i++)
            {
                nameWithoutExtension = audioFiles[i].getName();
                if (nameWithoutExtension.contains("."))
                {
                    nameWithoutExtension = nameWithoutExtension.substring(0, nameWithoutExtension.lastIndexOf('.'));
                }
                if (nameWithoutExtension.equalsIgnoreCase(proposedName))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                nameWithoutExtension = "";

            // After the scan the string holds text only when a match was found, so suffixed
            // versions are searched only for a taken name. Example: with "bell.mp3" and
            // "Bell_1.m4a" present, "Bell" is taken, "Bell_1" is taken, and "Bell_2" is returned.
            if (!nameWithoutExtension.equals(""))
            {
                // si existe, buscar uno tal que "proposedName"_i que no exista
                for (int v=1; v<Integer.MAX_VALUE; v++)
                {
                    boolean existeVersion = false;
                    String newName = proposedName + "_" + Integer.toString(v);
                    for (int i=0; i<audioFiles.length; i++)
                    {
                        String existingName = audioFiles[i].getName();
                        if (existingName.contains("."))
                        {
                            existingName = existingName.substring(0, existingName.lastIndexOf('.'));

                        }
                        if (existingName.equalsIgnoreCase(newName))
                        {
                            existeVersion = true;
                            break;
                        }
                    }
                    if (!existeVersion)
                    {
                        uniqueName = newName;
                        break;
                    }
                }
            }
        }
        return uniqueName;
    }

    /**
     * Copies the raw resource into targetPath in 1 KB chunks, overwriting any existing file. I/O
     * errors are caught silently, so a failed copy leaves a missing or partial file and the caller
     * gets no signal.
     */
    private void copyRawResource(int resId, String targetPath) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            out = new FileOutputStream(targetPath);
            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
    private void copyBackgroundSounds() {
        File destDir = new File(getBackgroundSoundDir());
        destDir.mkdirs();
        try {
            File nomedia = null;
            // The "nomedia" preference defaults to true, so the marker is created unless it was
            // switched off. The background directory path already ends with "/".
            if(context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getBoolean("nomedia", true)) {
                nomedia = new File(getBackgroundSoundDir() + ".nomedia");
                nomedia.createNewFile();
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error creating .nomedia"));
        }

        // The resource ids are read from static fields, for which Field.getInt ignores its object
        // argument.
        Field[] fields = AppResourceIds.class.getFields();


        for (int f=0; f<fields.length; f++) {
            // Only AppResourceIds fields with this prefix are copied, each saved under the field name
            // plus ".mp3".
            if (fields[f].getName().startsWith("predef_back_"))
            {
                try {
                    copyRawResource(fields[f].getInt(fields[f]), destDir.getPath() + "/" + fields[f].getName() + ".mp3");
                }
                catch (Exception e) {
                }
            }
        }
        // loadSounds recopies while this stored value is below 65. It is written after the loop
        // even if individual copies failed.
        SharedPreferences.Editor editor = context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit();
        editor.putInt("background_sounds_v", 65);
        editor.apply();
    }

    /**
     * Has no version marker; loadSounds calls it only when the sound directory is missing or has
     * at most one entry.
     */
    private void copyFixSounds() {
        File destDir = new File(getFixDir());
        destDir.mkdirs();
        try {
            File nomedia = null;
            if(context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getBoolean("nomedia", true)) {
                nomedia = new File(destDir.getPath() + "/" + ".nomedia");
                nomedia.createNewFile();
            }
        } catch(Exception e) {

        }
        Field[] fields = AppResourceIds.class.getFields();

        for (int f=0; f<fields.length; f++) {
            if (fields[f].getName().endsWith("test") || fields[f].getName().endsWith("test_2") || fields[f].getName().endsWith("test_3"))
            {
                try {
                    // The file name comes from the field name: underscores become spaces, then the
                    // text "65533" becomes "?" and "65534" becomes "!". Example: "my_sound_test_2"
                    // becomes "my sound test 2.mp3".
                    copyRawResource(fields[f].getInt(fields[f]), destDir.getPath() + "/" + fields[f].getName().replaceAll("_", " ").replaceAll("65533", "?").replaceAll("65534", "!") + ".mp3");
                }
                catch (Exception e)
                {

                }

            }
        }
    }

    /**
     * Covers the internal files directory and the first external media directory, each through its
     * whole subtree.
     */
    public static void setNoMediaForAll(Context context, boolean noMedia) {
        File filesDir = context.getFilesDir();
        File mediaDir = context.getExternalMediaDirs()[0];
        setNoMediaRecursive(filesDir, noMedia);
        setNoMediaRecursive(mediaDir, noMedia);
    }

    public static void setNoMediaRecursive(File dir, boolean noMedia) {
        // A null or non-directory argument returns at once, which also ends the recursion at plain
        // files.
        if (dir==null) return;
        if (!dir.isDirectory()) return;

        // noMedia true creates .nomedia files and false deletes them, in this directory and every
        // subdirectory.
        if (noMedia) {
            try {
                new File(dir.getPath() + "/.nomedia").createNewFile();
            } catch (IOException e) {
                // A failed marker creation is only logged, and the subdirectories are still
                // processed.
                e.printStackTrace();
            }
        } else {
            new File(dir.getPath() + "/.nomedia").delete();
        }

        File[] children = dir.listFiles();
        if (children!=null) {
            for (int i=0; i<children.length; i++) {
                setNoMediaRecursive(children[i], noMedia);
            }
        }
    }
    private String getExtension(Uri uri)
    {
        ContentResolver cR = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = cR.getType(Uri.parse(uri.toString().replace("file://","")));
        String extensionFromCR = mime.getExtensionFromMimeType(type);
        // An mp4 type with no known mapping is treated as m4a.
        if (extensionFromCR==null && type!=null && type.contains("mp4")) extensionFromCR = "m4a";
        String uriStr = uri.getLastPathSegment();
        // With no type-based extension, the text after the last dot of the last path segment is
        // used. Example: "clip.wav" gives "wav".
        if (extensionFromCR==null && uriStr.contains("."))
            return uriStr.substring(uriStr.lastIndexOf(".")+1, uriStr.length());
        // Still nothing, for example an undotted segment with an unknown type, gives "opus".
        if (StringUtils.isNullOrEmpty(extensionFromCR))
        {
            return "opus";
        }

        // Otherwise the extension is looked up again from the type of the unmodified URI, and this
        // replaces the value found above. It can be null, which importSound turns into "m4a".
        extensionFromCR = mime.getExtensionFromMimeType(cR.getType(uri));

        return extensionFromCR;  
	} 

    /** Compute unique path */
    public static String buildUniquePath(String dir,String fileName)
    {
        // dir must end with a separator. Example: with "Bell.mp3" and "Bell_1.mp3" present in
        // "/x/", the result is "/x/Bell_2.mp3"; a free name is returned unchanged.
        String name =FileCopier.getBaseName(fileName);
        String ext = FileCopier.getExtension(fileName);
        String newName=dir+fileName;
        File newFile=new File(newName);
        int i=1;
        // Tries "name_1.ext", "name_2.ext", … until a path is free; dir must end with a
        // separator.
        while(newFile.exists())
        {
            newName=dir+name+"_"+i+"."+ext;
            newFile=new File(newName);

            i++;
        }
        return newName;
    }


    public SoundsFileSystem(Context context) {
        super();
        this.context = context;
        // Both directory fields end with a separator, which the path builders below depend on when
        // they append names. Failures are only reported to Crashlytics, and construction carries
        // on, possibly with externalDir still null.
        File[] listaDirsExternos = context.getExternalMediaDirs();
        if (listaDirsExternos != null && listaDirsExternos.length > 0)
        {
            try {
                externalDir = listaDirsExternos[0].getAbsolutePath() + File.separator;
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("exception", "lenght: " + listaDirsExternos.length + " [0]: " + listaDirsExternos[0]);
                FirebaseCrashlytics.getInstance().recordException(new Exception("No getExternalMediaDirs!!!"));
            }

            try {
                File nomedia = null;
                if (context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getBoolean("nomedia", true)) {
                    // The marker sits at the external root, hiding user sounds from media scanning
                    // while the preference is on.
                    nomedia = new File(externalDir + ".nomedia");
                    nomedia.createNewFile();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error creating .nomedia"));
            }

        }
        else
        {
            FirebaseCrashlytics.getInstance().recordException(new Exception("No getExternalMediaDirs!!!"));
        }
        baseDir = context.getFilesDir().getPath() + File.separator;
        if (baseDir == null || !(new File(baseDir)).exists())
        {
            FirebaseCrashlytics.getInstance().setCustomKey("exception", "lenght: " + listaDirsExternos.length + " [0]: " + listaDirsExternos[0]);
            FirebaseCrashlytics.getInstance().recordException(new Exception("No getDatadir!!!"));
        }
    }

    private List<SoundItem> loadSounds(String locationPath) {
        final List<SoundItem> allSounds = new ArrayList<>();

        File dir = new File(locationPath);
        File fixDir = new File(getFixDir());
        File backDir = new File(getBackgroundSoundDir());
        // The external root holds the fix folder and .nomedia itself, so one entry or fewer means
        // no user or bundled sounds. Example: a fresh root containing only .nomedia has length 1
        // and triggers the copy.
        if (!dir.exists() || dir.listFiles() == null || dir.listFiles().length <= 1)
        {
            copyFixSounds();
        }
        int backgroundSoundV = context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getInt("background_sounds_v",0);
        // Background sounds are only seeded here, not returned; a stored version below 65 forces a
        // recopy even when files exist.
        if (!backDir.exists() || backDir.listFiles() == null || backDir.listFiles().length < 1 || backgroundSoundV < 65)
        {
            copyBackgroundSounds();
        }

        final File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (isAudioFile(f.getName())) {
                    // Only the top level of locationPath is scanned; the fix folder is a directory
                    // there, so it is skipped and read separately below.
                    allSounds.add(new SoundItem(FileCopier.getBaseName(f.getName()), f.getAbsolutePath()));
                } else {
                    // Non-audio plain files in the sound dir are deleted; subdirectories and the
                    // .nomedia marker are kept.
                    if (!f.isDirectory() && !f.getName().equals(".nomedia"))
                        f.delete();
                }
            }
        }
        final File[] fixFiles = fixDir.listFiles();
        if (fixFiles != null) {
            for (File f : fixFiles) {
                if (isAudioFile(f.getName())) {
                    // The third argument marks these items as bundled fix sounds.
                    allSounds.add(new SoundItem(FileCopier.getBaseName(f.getName()), f.getAbsolutePath(), true));
                } else {
                    // Unlike the main directory, every non-audio entry here is deleted, .nomedia
                    // included.
                    f.delete();
                }
            }
        }
        return allSounds;
    }

    /**
     * Reports the return code, the given path and whether a file exists there, with its size, to
     * Crashlytics. It then posts the dialog to the main looper, so it can be called from a worker
     * thread.
     */
    private void showTransformationError(int returnCode, final String outFile) {
        String exists = "";
        try {
            File salida = new File(outFile);
            if (salida.exists())
                exists = " existe " + salida.length() + " previously known as " + AdsConfig.sharedUri;
            else
                exists = " no existe previously known as " + AdsConfig.sharedUri;
        }
        catch(Exception ex){

        }


        FirebaseCrashlytics.getInstance().setCustomKey("exception", returnCode + " in AudioDecoder library " + outFile + " " + exists);
        FirebaseCrashlytics.getInstance().recordException(new Exception("Error."));
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final MessageDialog errorMessageBox = new MessageDialog(context);
                errorMessageBox.setTitleText(context.getString(R.string.sorrydialog));
                errorMessageBox.setMessage(HtmlText.toSpanned(String.format(context.getString(R.string.transformationfailed), AppInfo.getInfo(context))));
                errorMessageBox.setYesButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        errorMessageBox.dismiss();
                    }
                });

                errorMessageBox.show();
            }
        });
    }

    private String convertAudio(String outFile, Uri uri) {

        // A pending URI is replaced by its mapped source, and the map entry is consumed.
        if (tempUriMap.containsKey(uri))
            uri = tempUriMap.remove(uri);
        //transform opus to m4a
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && outFile.substring(outFile.lastIndexOf("."), outFile.length()).compareTo(".opus") == 0) {
            AudioConverter audio = new AudioConverter(context);
            String uriStr = uri.toString();
            outFile = outFile.substring(0, outFile.length() - ".opus".length()) + ".m4a";

            uriStr = (SoundsApplication.isAndroid11OrLater()?Environment.getExternalStorageDirectory()+"/"+FileUtils.formatPath(uriStr, false):uriStr).replaceFirst("file://", "");
            // Percent-encoded spaces and slashes are decoded because the decoder takes a plain
            // path.
            uriStr = uriStr.replace("%20", " ");
            uriStr = uriStr.replace("%2F", "/");
            int resultado = audio.decodeAudio(uriStr, outFile);
            // A nonzero code is reported, but outFile is still returned, so callers must check
            // that the file exists. This branch returns before the temp-source cleanup below.
            if(resultado!= 0)
            {
                showTransformationError(resultado, uriStr);
            }
            return outFile;
        } else {
            if (!(uri.toString().startsWith("content://") || uri.toString().startsWith("file://"))) {
                uri = Uri.parse("file:///" + uri.toString());
            }
            InputStream in = null;
            try {
                if(SoundsApplication.isAndroid11OrLater()){
                    in = new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver().openFileDescriptor(uri, "r"));

                } else {
                    in = context.getContentResolver().openInputStream(uri);

                    }
            } catch (FileNotFoundException e) {
                // If opening fails, in stays null, nothing is written, and outFile is still
                // returned.
                e.printStackTrace();
            }
            if (in != null) {
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    bis = new BufferedInputStream(in);
                    // The false argument truncates any existing file at outFile.
                    bos = new BufferedOutputStream(new FileOutputStream(outFile, false));
                    byte[] buf = new byte[1024];
                    int n = bis.read(buf);
                    while (n != -1) {
                        bos.write(buf, 0, n);
                        n = bis.read(buf);
                    }
                    if (outFile != null && !outFile.equals("")) {
                        // Scanning registers the new file with the media store.
                        MediaScannerConnection.scanFile(context, new String[]{outFile}, null, null);
                    }
                } catch (Exception e) {
                    // A partial copy is no sound: without the file the caller reports the failure.
                    new File(outFile).delete();
                } finally {
                    // Close streams
                    try {
                        if (bis != null)
                            bis.close();
                        if (bos != null)
                            bos.close();
                    } catch (IOException e) {
                    }
                }
            }

        }

        // A source inside the app temp directory is deleted after the copy attempt, whether it
        // succeeded or not.
        if (isTempFile(uri))
        {
            File file = new File(uri.getPath());
            file.delete();
        }
        return outFile;
    }

    public String importSound(Uri uri, String soundName) {
		// Example: soundName "Bell" with extension "mp3" and an existing Bell.mp3 gives
		// "<external>/Bell_1.mp3".
		String destino = getExternalDir();
		String extension = getExtension(uri);
        if (StringUtils.isNullOrEmpty(extension))
            extension = "m4a";
        destino = buildUniquePath(destino, soundName + "." + extension);
        String tempFile = "";
        // A source without a dotted last segment and no pending mapping is first copied to a
        // ".tmp" file. Its dotted path then becomes the source, and the temp file is deleted
        // afterwards. The .tmp name means this first pass is always a plain byte copy, never the
        // opus decode.
        if (!uri.getLastPathSegment().contains(".") && !hasPendingUri(uri))
        {
            tempFile = destino + ".tmp";
            convertAudio(tempFile,uri);
            uri = Uri.parse(tempFile.replace("file://",""));
        }

        // The returned path can differ from destino, with opus changed to m4a, and may not exist
        // if the copy failed.
        String output = convertAudio(destino,uri);

        if (tempFile.compareTo("") != 0) {
            File file = new File(tempFile);
            file.delete();
        }

        return output;
    }

    /** Imports the sound under soundName; a rename also removes the source. Null when nothing was written. */
    public String create(String soundName, Uri uri, boolean isRename) {
        // importSound returns a path even when nothing was written, so existence is the success
        // test. The source is deleted only after the new file exists, so a failed rename keeps the
        // original.
        String output = importSound(uri, soundName);
        if (!new File(output).exists())
            return null;
        if (isRename)
            new File(uri.getPath()).delete();
        return output;
    }

    /** Get all files in the external directory, looking one level into subdirectories */
    public File[] listAudioFiles()
    {
        ArrayList<File> audioFilesList=new ArrayList<File>();

        File dir = new File(externalDir);
        File[] categories = dir.listFiles();
        if (categories != null)
        {
            for (int i=0; i<categories.length; i++)
            {
                // Entries that cannot be listed, such as plain files, are added themselves;
                // directories contribute their children. No filtering is done, so .nomedia and
                // non-audio files are included.
                File[] list = categories[i].listFiles();
                if (list == null) {
                    audioFilesList.add(categories[i]);
                }
                else {
                    for (int j=0; j<list.length; j++)
                    {
                        audioFilesList.add(list[j]);
                    }
                }
            }
        }

        return audioFilesList.toArray(new File[audioFilesList.size()]);


    }

    public String getBackgroundSoundDir() {
        // Under the private files directory, unlike the fix folder, which sits in external media
        // storage.
        return getBaseDir() + "background_sound/";
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getFixDir() { return getExternalDir() + "fix/"; }
    public String getExternalDir() {
        return externalDir;
    }


    public String getUniqueName(String proposedName) {
        return findUniqueName(proposedName);
    }

    /** List the names os all the sounds */
    public List<String> listSoundNames()
    {
        // Only top-level names, with their extensions, are returned. A directory with at most one
        // entry, such as only .nomedia, yields an empty list.
        List<String> soundNames = new ArrayList<String>();
        String sourcePath = getExternalDir();
        List<SoundItem> sounds = new ArrayList<SoundItem>();
        File dir = new File(sourcePath);
        if (dir.exists() && dir.listFiles().length > 1)
        {
            File[] filesList = dir.listFiles();
            if (filesList != null) {
                for (File f : filesList) {
                    if (isAudioFile(f.getName())) {
                        soundNames.add(f.getName());
                    }
                }
            }
        }

        return soundNames;
    }

    public boolean isAudioFile(String fileName) {
        // The extension always gets a leading dot, so the empty check never fails; it is looked up
        // in lower case.
        String extension = "." + FileCopier.getExtension(fileName).toLowerCase();
        if (!StringUtils.isNullOrEmpty(extension)) {
            List<String> list = Arrays.asList(AUDIO_EXTENSIONS);
            // Example: "Song.MP3" becomes ".mp3", which is in the list, so the result is true.
            return list.contains(extension);
        } else {
            return false;
        }
    }


    /**
     * Entries are lower case with a leading dot, matching the form built in isAudioFile.
     */
    private static final String[] AUDIO_EXTENSIONS = {
                ".3gp", ".3ga", ".aa", ".aac", ".aax", ".act", ".aiff", ".amr", ".ape", ".au",
            ".awb", ".dct", ".dss", ".dvf", ".flac", ".gsm", ".iklax", ".ivs", ".m4a", ".m4b", ".m4p", ".mmf",
            ".mp3", ".mpc", ".msv", ".ogg", ".oga", ".opus", ".ra", ".rm", ".raw", ".sln", ".tta", ".vox",
            ".wav", ".wma", ".wv", ".webm"};

    public boolean hasPendingUri (Uri uri) {
        return tempUriMap.containsKey(uri);
    }
    public boolean isTempFile(Uri uri) {
        // Matches any path containing the app temp directory path immediately followed by "temp".
        return (uri.getPath().contains(FileUtils.getTempDirPath(context) + "temp"));
    }

    /** Loads all sounds */
    public List<SoundItem> getSounds() {
        // Returns a new list on each call: top-level user sounds plus fix sounds, after seeding
        // the bundled files when needed.
        return loadSounds(getExternalDir());
    }

}
