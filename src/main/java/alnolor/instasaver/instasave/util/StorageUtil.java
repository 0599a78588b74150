/*
 * Reports the free space of the data partition in megabytes, and falls back to 100 when the result
 * is zero or the StatFs call fails.
 */
package alnolor.instasaver.instasave.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageUtil {

    public float getFreeSpaceMb() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long freeBlocks = stat.getFreeBlocks();
            // For example, 1000 free blocks of 4096 bytes make 4096000 bytes. The long division
            // gives 4000 KB, and dividing by 1024f gives about 3.9 MB.
            float result = freeBlocks * blockSize / 1024 / 1024f;
            Log.e("free size\uff1a", "" + result + "M");
            // A result of zero is reported as 100, the same value used when an exception or error
            // is caught.
            return result > 0 ? result : 100f;
        } catch (VerifyError ve) {
            ve.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return 100f;
    }
}
