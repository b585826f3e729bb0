package util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

public class ImageFileUtil {

    /** The image loader's cached file of url, or "" when it has none. */
    public static String getFilePath(String url) {
        File file = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
        return file == null ? "" : file.getPath();
    }
}
