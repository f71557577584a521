/*
 * Keeps an in-memory list of photo file paths for the direction camera and answers lookups by
 * position. initPhotosPaths rebuilds the list from the app's folder under the public Pictures
 * directory. addPhoto and deleteFile then change only the list, and the getters read it by index.
 * The list is filled only after initPhotosPaths or addPhoto runs.
 */
package com.normerex.tacticalnavigation.direction_cam.common;

import android.app.Application;
import android.os.Environment;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;

import java.io.File;
import java.util.ArrayList;

public class DirectionCamFileManager extends Application {

    private ArrayList<String> arrFiles = new ArrayList<>();

    private DirectionCamPrepareActivity context;
    public boolean fileDeleted = false;

    public DirectionCamFileManager(DirectionCamPrepareActivity context) {
        this.context = context;
    }

    public void initPhotosPaths() {
        try {
            arrFiles.clear();

            String dir = context.getString(R.string.direction_cam_folder_name);
            File folder = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES), dir);

            // A missing folder is created and the list stays empty; otherwise every entry is
            // added, in listFiles order.
            if (!folder.exists()) folder.mkdirs();
            else {
                File[] lstFiles = folder.listFiles();

                if (lstFiles != null) {
                    for (File file : lstFiles) {
                        arrFiles.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void addPhoto(File file) {
        try {
            arrFiles.add(file.toString());
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void deleteFile(int pos) {
        try {
            // The flag is set before the removal, so it stays true even if pos is out of range and
            // remove throws.
            fileDeleted = true;
            arrFiles.remove(pos);
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    public String getLastPhotoUri() {
        return getUriForPosition(arrFiles.size() - 1);
    }

    public String getUriForPosition(int pos) {
        // An empty list yields null; a non-empty list with an out-of-range pos throws from
        // ArrayList.get.
        if (arrFiles.isEmpty()) return null;
        else {
            return "file:///" + arrFiles.get(pos);
        }
    }

    public String getPath(int pos) {
        if (arrFiles.isEmpty()) return null;
        else {
            return arrFiles.get(pos);
        }
    }

    public int getFilesCount() {
        return arrFiles.size();
    }

}
