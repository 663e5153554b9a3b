package stopmotion.project;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.MediaFileManager;

/**
 * The project library: the folder holding the {@code <name>.stopmotion} project folders, and the
 * list of its projects. The list starts with the "New Movie" placeholder, a Project with a null
 * path.
 */
public class LibraryManager {

    private static final String LIBRARY_FOLDER_NAME = "Library";

    private static LibraryManager instance;

    private final String libraryPath;
    private final List<Project> projects = new ArrayList<>();

    private LibraryManager(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    /** Opens the library folder (made when missing) and loads its projects. */
    public static synchronized void initialize() {
        File dir = MediaFileManager.getInstance().getExternalFilesSubdir(LIBRARY_FOLDER_NAME);
        instance = new LibraryManager(dir.getPath());
        instance.reload();
    }

    public static synchronized LibraryManager getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /** The library folder; the projects are right under it, so this is the library path too. */
    public String getRootPath() {
        return libraryPath;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    /** The project folders now in the library: those holding project metadata. */
    private List<File> listProjectFolders() {
        List<File> result = new ArrayList<>();
        File[] files = new File(libraryPath).listFiles();
        if (files == null) {
            return result;
        }
        String suffix = "." + Project.PROJECT_FILE_EXTENSION;
        for (File f : files) {
            if (f.isDirectory() && f.getName().endsWith(suffix)
                    && new File(f, Project.PROJECT_META_DATA_FILE_NAME).isFile()) {
                result.add(f);
            }
        }
        return result;
    }

    /** Whether the project folders on disk differ from the loaded list. */
    public synchronized boolean needsReload() {
        Set<String> onDisk = new HashSet<>();
        for (File f : listProjectFolders()) {
            onDisk.add(f.getPath());
        }
        Set<String> loaded = new HashSet<>();
        for (Project p : projects) {
            if (p.getPath() != null) {
                loaded.add(p.getPath());
            }
        }
        return !onDisk.equals(loaded);
    }

    /** Reads the project list from the library folder again. */
    public synchronized void reload() {
        projects.clear();
        projects.add(new Project(null));
        for (File f : listProjectFolders()) {
            projects.add(new Project(f.getPath()));
        }
    }

    /** The projects, the "New Movie" placeholder first; the callers sort this list in place. */
    public synchronized List<Project> getProjects() {
        return projects;
    }

    public synchronized void add(Project project) {
        if (!projects.contains(project)) {
            projects.add(project);
        }
    }

    public void addProject(Project project) {
        add(project);
    }

    /** Deletes the project's folder and takes it off the list. */
    public synchronized void delete(Project project) throws Exception {
        if (project.getPath() == null) {
            return;
        }
        File dir = new File(project.getPath());
        MediaFileManager.getInstance().deletePath(dir.getPath());
        if (dir.exists()) {
            throw new CodedException("Could not delete the project.", "CALibraryManager", 112);
        }
        projects.remove(project);
    }

    /**
     * Moves an extracted project folder into the library as {@code <name>.stopmotion}, numbered
     * "(1)", "(2)"... when that name is taken, and adds the project. A folder without project
     * metadata is no project: it is deleted and the import fails.
     */
    public void importProject(String name, String extractedDir) throws Exception {
        String folderName = String.format("%s.%s", name, Project.PROJECT_FILE_EXTENSION);
        String unique = MediaFileManager.getInstance().getUniqueFilePath(new File(libraryPath, folderName).getPath());
        moveIntoLibrary(extractedDir, unique);
    }

    /** Moves an extracted project folder into the library as {@code <name>.stopmotion}. */
    public void registerProject(String name, String extractedDir) throws Exception {
        moveIntoLibrary(extractedDir, String.format("%s.%s", name, Project.PROJECT_FILE_EXTENSION));
    }

    private void moveIntoLibrary(String extractedDir, String folderName) throws Exception {
        MediaFileManager fm = MediaFileManager.getInstance();
        File source = new File(extractedDir);
        if (!new File(source, Project.PROJECT_META_DATA_FILE_NAME).isFile()) {
            fm.deletePath(source.getPath());
            throw new CodedException("The file is not a project of this app.", "CALibraryManager", 141);
        }
        File target = new File(libraryPath, folderName);
        if (target.exists()) {
            throw new CodedException("A project with this name already exists.", "CALibraryManager", 145);
        }
        if (!fm.renameFile(source.getPath(), target.getPath())) {
            // Another file system (the cache): copy the files, then drop the extracted folder.
            fm.copyFolderContents(source.getPath(), target.getPath());
            fm.deletePath(source.getPath());
        }
        AppLogger.logErrorf("Project imported to [%s]", target.getPath());
        add(new Project(target.getPath()));
    }

    /** The library lives in its folder; there is nothing else to write. */
    public void save() {
    }
}
