package quadetia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class StreamOpener {
    /**
     * The buffer holds 32 packets' worth of bytes.
     */
    private static final int bufferSize = QuadetiaConstants.packetSize * 32;

    // 通过路径读取指定文件
    private InputStream openFile(String uri) throws FileNotFoundException {
        final String path = UriScheme.FILE.stripPrefix(uri);
        return new BufferedInputStream(new FileInputStream(path), bufferSize);
    }

    // 通过路径读取指定文件
    private InputStream openPlain(String uri) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(uri), bufferSize);
    }

    //通过资产路径读取指定文件
    private InputStream openAsset(Context context, String uri) throws IOException {
        final String path = UriScheme.ASSETS.stripPrefix(uri);
        return context.getAssets().open(path);
    }

    InputStream open(Context context, String uri) throws IOException {
        // UNKNOWN falls through to openPlain, which uses the string unchanged as a path.
        switch (UriScheme.detect(uri)) {
            case FILE:
                return openFile(uri);
            case ASSETS:
                return openAsset(context, uri);
        }
        return openPlain(uri);
    }
}
