/*
 * Keeps an in-memory list of photo paths, newest first, for the camera's photo folder under the
 * public Pictures directory. initPhotosPaths rebuilds the list from disk and addPhoto pushes a new
 * path to the front. deleteFile, getPath and getUriForPosition all address this same list by
 * index, so their positions must refer to the current list contents.
 */
package com.normerex.tacticalnavigation.navigation_camera.common;

import android.app.Application;
import android.os.Environment;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileManager extends Application {
    private ArrayList<String> arrFiles=new ArrayList<>();
    /**
     * Set by deleteFile and not reset anywhere in this class.
     */
    public boolean fileDeleted=false;
    private NavigationCameraPrepareActivity context;
    public FileManager(NavigationCameraPrepareActivity context) {
        this.context = context;
    }
    public void initPhotosPaths() {
        try {

            arrFiles.clear();
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.navigation_camera_folder_name));
            // A missing folder is created and the list left empty, since a new folder holds no
            // photos.
            if (!file.exists()) {
                file.mkdirs();
                return;
            }

            File[] files = file.listFiles();
            // listFiles returns null when the path is not a readable directory; the list then
            // stays empty.
            if (files!=null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                for (File item : files) {
                    // Files are sorted oldest first, so inserting at index 0 puts the
                    // newest photo first.
                    arrFiles.add(0,item.getAbsolutePath());
                }
            }
        }catch (Exception e){
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void addPhoto(File photoFile) {
        try {
            arrFiles.add(0,photoFile.toString());
        }catch (Exception e){
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void deleteFile(int deletePos) {
        try {
            fileDeleted=true;
            // Removes the entry from the list; an index out of range throws, which is recorded,
            // with fileDeleted already set to true.
            arrFiles.remove(deletePos);
        }catch (Exception e){
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }
    public String getLastPhotoUri(){
        return getUriForPosition(0);
    }
    public String getUriForPosition(int pos){
        // An empty list yields null; on a non-empty list, a pos out of range throws
        // IndexOutOfBoundsException to the caller.
        if (arrFiles.isEmpty())
            return null;
        return "file:///"+arrFiles.get(pos);
    }
    public String getPath(int pos){
        if (arrFiles.isEmpty())
            return null;
        return arrFiles.get(pos);
    }
    public int getFilesCount() {
        return arrFiles.size();
    }


}
