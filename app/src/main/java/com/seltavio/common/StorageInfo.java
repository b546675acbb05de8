/*
 * Reports free space in megabytes for the data partition or for a given path, using StatFs block
 * counts. Both methods return 100 when the query throws or when the computed free space is not
 * positive, so callers never get zero or a negative value.
 */
package com.seltavio.common;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageInfo {
    public float getFreeSpace(){
        float freeSize = 100;
        try {

            File path = Environment.getDataDirectory();
            StatFs statFs = new StatFs(path.getPath());
            // The int block values are widened to long, so block count times block size is
            // computed in long and does not overflow int.
            long blocSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            //可用空间 (M)
            float availableSize = statFs.getFreeBlocks() * blocSize / 1024 / 1024f;
            // The total size is only logged and is not returned.
            Log.e("total size:", blocSize * blockCount / 1024 / 1024f + "M");
            Log.e("free size：", availableSize + "M");

            // For example, 4096-byte blocks with 25600 free blocks give 104857600/1024/1024 =
            // 100.0 M.
            freeSize = availableSize > 0 ? availableSize : 100;
        }catch (VerifyError e){
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }catch (Error ex){
            ex.printStackTrace();
        }

        return freeSize;
    }

    public float getFreeSpaceAt(String path){
        float freeSize = 100;
        try {
            // StatFs throws IllegalArgumentException for a path it cannot query; that falls to the
            // Exception catch and the method returns 100.
            StatFs statFs = new StatFs(path);
            long blocSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            //可用空间 (M)
            float availableSize = statFs.getFreeBlocks() * blocSize / 1024 / 1024f;
            Log.e("total size:", blocSize * blockCount / 1024 / 1024f + "M");
            Log.e("free size：", availableSize + "M");

            freeSize = availableSize > 0 ? availableSize : 100;
        }catch (Exception ex){
            ex.printStackTrace();
        }catch (Error ex){
            ex.printStackTrace();
        }

        return freeSize;
    }
}
