/*
 * Keeps a shared, ordered list of absolute paths for the media in the tool's folder under the
 * public Pictures directory. initPhotosPaths rebuilds the list from the folder, newest-looking
 * names first. New photos and videos are added at the front, so index 0 is the latest. Callers
 * read entries by index as paths or file URIs. Deleting only removes the list entry and raises the
 * fileDeleted flag.
 */
package com.normerex.tacticalnavigation.geo_camera.utils;

import android.os.Environment;
import android.util.Log;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GeoCameraFileManager {
    
    private static GeoCameraFileManager instance = null;

    /**
     * Set by deleteFile and never cleared here, so it only records that some deletion happened
     * since start-up.
     */
    public boolean fileDeleted = false;
    
    private ArrayList<String> arrFiles = new ArrayList<>();
    
    /**
     * Created lazily; all callers share one list.
     */
    public static GeoCameraFileManager getInstance() {
        if (instance == null) {
            instance = new GeoCameraFileManager();
        }
        
        return instance;
    }

    /**
     * The string resource naming the folder under Pictures; each tool's manager names its own.
     */
    protected int folderNameId() {
        return R.string.geo_camera_folder_name;
    }

    public String getFilesPath() {
        return Application.getContext().getApplicationContext().getFilesDir().toString();
    }

    public static String createFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }

        return url.replaceAll("[^a-zA-Z0-9]", "");
    }

    public static boolean isPhoto(String fileUri){
        // Suffix check is case-sensitive, so "IMG.JPG" is not treated as a photo.
        return fileUri.endsWith("jpg") || fileUri.endsWith("png") || fileUri.endsWith("jpeg");
    }
    
    // make and update photos list
    public void initPhotosPaths()  {
        arrFiles.clear();
        
        File myDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
                Application.getContext().getString(folderNameId()));
        
        // A folder that does not exist yet is created and the list is left empty.
        if (!myDirectory.exists()) {
            myDirectory.mkdirs();
            return;
        }
        
        File[] files = myDirectory.listFiles();
        
        if (files != null) {
            for (File localFile : files) {
                arrFiles.add(localFile.getAbsolutePath());
            }
        }
        // Reverse string order, so names that sort later come first; with date-based names that
        // puts the newest first.
        Collections.sort(arrFiles, Collections.reverseOrder());
    }
    
    public void addPhoto(File photo) {
        Log.d("GeoCamFiles", "uri = " + photo.toString());
        // Inserted at index 0 so the new file becomes position 0 and getNewPhotoUri returns it.
        arrFiles.add(0, photo.toString());
    }
    
    public void addVideo(File video) {
        Log.d("GeoCamFiles", "uri = " + video.getAbsolutePath());
        arrFiles.add(0, video.getAbsolutePath());
    }
    
    public void deleteFile(int pos) {
        fileDeleted = true;
        // Removes the entry from the list only; the file on disk is not touched here. Later
        // positions shift down by one.
        arrFiles.remove(pos);
    }

    public String getNewPhotoUri() {
        return getUriForPosition(0);
    }
    
    public String getUriForPosition(int i) {
        if (arrFiles.isEmpty()) {
            return null;
        }
        return "file:///" + arrFiles.get(i);
    }
    public String getPath(int i) {
        // Returns null when the list is empty or the index equals the size.
        if (arrFiles.isEmpty() || i == arrFiles.size()) {
            return null;
        }
        return arrFiles.get(i);
    }
    
    public int getFilesCount() {
        return arrFiles.size();
    }
}
