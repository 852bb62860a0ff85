/*
 * Walks a set of folders recursively on RxJava's computation scheduler and turns readable,
 * non-empty image or video files into a FilesInfo list sorted newest first. getInstance hands out
 * one scanner per folder list, keyed by the paths joined in order and kept in a static map.
 * loadFiles builds on scanFolders, which expands each folder through scanFile and scanFileArray
 * into a flat stream of non-directory files. Nothing is read from disk until the returned Single
 * is subscribed.
 */
package winter.whatsapp.statussaver.model;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import winter.whatsapp.statussaver.WinterApp;
import winter.whatsapp.statussaver.utils.FileCopier;
import winter.whatsapp.statussaver.utils.Logger;

public class FilesScanner {
    /**
     * Keyed by all folder paths joined together, so ["/a", "/b"] gives "/a/b". Entries are never
     * removed.
     */
    private static HashMap<String, FilesScanner> instanceCache = new HashMap<>();
    private Context appContext = WinterApp.getAppContext();
    private ArrayList<String> folderPaths;

    private FilesScanner(ArrayList<String> folderPaths) {
        this.folderPaths = folderPaths;
    }

    public static synchronized FilesScanner getInstance(ArrayList<String> folderPaths) {
        String key;
        // A null list gets a new scanner with no folders, which is not cached and yields an empty
        // result.
        if (folderPaths == null) {
            return new FilesScanner(new ArrayList<>());
        }
        key = "";
        Iterator<String> it = folderPaths.iterator();
        while (it.hasNext()) {
            key = key + it.next();
        }
        if (instanceCache.get(key) == null) {
            FilesScanner instance = new FilesScanner(folderPaths);
            instanceCache.put(key, instance);
            return instance;
        }
        return instanceCache.get(key);
    }

    private Flowable<File> scanFolders() {
        // Duplicate and empty paths are dropped before any disk access.
        return Flowable.fromIterable(folderPaths).distinct().filter(new Predicate<String>() {
            @Override
            public boolean test(String path) {
                return !TextUtils.isEmpty(path);
            }
        }).map(new Function<String, File>() {
            @Override
            public File apply(String path) {
                return new File(path);
            }
        }).observeOn(Schedulers.computation()).flatMap(new Function<File, Publisher<File>>() {
            @Override
            public Flowable<File> apply(File file) {
                return scanFile(file);
            }
        });
    }

    /**
     * Directories recurse into their children. Anything else, including a path that does not
     * exist, is emitted as is and is filtered later by isUsableFile.
     */
    private Flowable<File> scanFile(File file) {
        if (file.isDirectory()) {
            return scanFileArray(file.listFiles()).flatMap(new Function<File, Flowable<File>>() {
                @Override
                public Flowable<File> apply(File file) {
                    return scanFile(file);
                }
            });
        }
        return Flowable.just(file);
    }

    private Flowable<File> scanFileArray(File[] files) {
        // listFiles returns null for an unreadable directory or an I/O error, and this turns that
        // case into no files.
        if (files == null) {
            return Flowable.empty();
        }
        return Flowable.fromArray(files);
    }

    /**
     * fileType 0 keeps pictures, 1 keeps videos and 2 keeps both. Any other value matches nothing,
     * so the list comes back empty. The result is sorted by FilesInfo.compareTo, newest first.
     */
    public Single<List<FilesInfo>> loadFiles(final int fileType) {
        return scanFolders().filter(new Predicate<File>() {
            @Override
            public boolean test(File file) {
                if (!isUsableFile(file)) {
                    return false;
                }
                boolean matches = false;
                if (fileType == 1) {
                    matches = FileCopier.matchesType(file.getPath(), "video");
                }
                if (fileType == 0) {
                    matches = FileCopier.matchesType(file.getPath(), "pic");
                }
                if (fileType == 2) {
                    matches = FileCopier.matchesType(file.getPath(), "pic") || FileCopier.matchesType(file.getPath(), "video");
                }
                Logger.debug(matches + " " + fileType + " test file: " + file.getPath());
                return matches;
            }
        }).map(new Function<File, FilesInfo>() {
            @Override
            public FilesInfo apply(File file) {
                String extension = "mp4";
                try {
                    // lastIndexOf returns -1 when the name has no dot, so the whole name becomes
                    // the extension. "clip" gives "clip" and "a.mp4" gives "mp4".
                    extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                } catch (Exception e) {
                }
                Logger.debug("return fileInfo: " + file.getPath());
                // Any path containing "WhatsApp Business" is tagged as coming from the business
                // app.
                int businessFlag = file.getPath().contains("WhatsApp Business") ? 1 : 0;
                return new FilesInfo(file.getName(), file.getPath(), file.length(), file.lastModified(), extension, businessFlag);
            }
        }).toSortedList().subscribeOn(Schedulers.computation());
    }

    private boolean isUsableFile(File candidate) {
        return candidate != null && candidate.exists() && candidate.length() > 0 && candidate.canRead();
    }
}
