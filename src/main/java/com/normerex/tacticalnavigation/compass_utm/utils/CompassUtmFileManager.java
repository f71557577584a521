/*
 * Keeps one shared, in-memory list of absolute paths to media files in a named folder under the
 * public Pictures directory. initPhotosPaths rebuilds the list from disk, and addPhoto and
 * addVideo append entries. The position-based getters, deleteFile and getFilesCount all index that
 * same list, so a position is valid only until the next rebuild or removal.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.os.Environment;
import android.util.Log;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

import java.io.File;
import java.util.ArrayList;

public class CompassUtmFileManager {
    private static CompassUtmFileManager instance;
    private ArrayList<String> arrFiles=new ArrayList<>();
    public boolean fileDeleted=false;

    /**
     * Created lazily on the first call; every caller then shares the same list and flag.
     */
    public static CompassUtmFileManager getInstance() {
        if (instance == null) {
            instance = new CompassUtmFileManager();
        }

        return instance;
    }

    /**
     * The string resource naming the folder under Pictures; each tool's manager names its own.
     */
    protected int folderNameId() {
        return R.string.compass_utm_folder_name;
    }

    public String getFilesPath(){
        return Application.getContext().getApplicationContext().getFilesDir().toString();
    }

    /**
     * Keeps only ASCII letters and digits: "a/b-1.jpg" becomes "ab1jpg", and null gives "".
     */
    public static String createFileNameFromUrl(String url) {
        if(url==null)
            return "";
        //remove not needed parts
        String fileName = url.replaceAll("[^a-zA-Z0-9]", "");
        return fileName;
    }

    public void initPhotosPaths() {
        arrFiles.clear();
        File mediaStorageDir = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Application.getContext().getString(folderNameId()));
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the folder had to be created, or its creation failed, the list stays empty.
            if (! mediaStorageDir.mkdirs()){
                return;
            }
        }else {
            File[] files=mediaStorageDir.listFiles();
            if(files!=null)
                for (File f :files) {
                    arrFiles.add(f.getAbsolutePath());
                }
        }
    }

    public void addPhoto(File f) {
        Log.d("CompassUtmFiles", "uri = " + f.toString());
        arrFiles.add(f.toString());
    }

    public void addVideo(File file) {
        Log.d("CompassUtmFiles", "uri = " + file.getAbsolutePath());
        arrFiles.add(file.getAbsolutePath());
    }

    /**
     * Removes only the list entry, not the file on disk, and raises the flag; nothing here clears
     * it.
     */
    public void deleteFile(int pos) {
        fileDeleted=true;
        arrFiles.remove(pos);
    }

    public String getLastPhotoUri(){
        // On an empty list this returns null rather than reading index -1, because
        // getUriForPosition checks for emptiness first.
        return getUriForPosition(arrFiles.size()-1);
    }

    public String getUriForPosition(int pos) {
        if(arrFiles.isEmpty())
            return null;

        // A position outside a non-empty list still throws from ArrayList; only the empty case is
        // handled.
        return "file:///"+arrFiles.get(pos);
    }

    public String getPath(int pos) {
        if(arrFiles.isEmpty())
            return null;

        return arrFiles.get(pos);
    }

    public int getFilesCount() {
        return arrFiles.size();
    }
}
