/*
 * Keeps a set of transcription projects in memory, keyed by id, and mirrors each one to a
 * pretty-printed JSON file under the user's home folder, with an index file and timestamped backup
 * copies beside it. Most changes follow one path: look the project up (memory first, then disk),
 * change it, recount its file statistics when files or statuses changed, write the project file
 * and rewrite the index, then notify registered listeners. The constructor fills the cache from
 * the index, or scans the folder when the index is missing or unreadable. Most methods that change
 * projects are synchronized on the manager, while lookups read the concurrent map directly. A
 * current project and a most-recently-used list track what was last touched.
 */
package audiomanager.core;

import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProjectManager.java - Gestione completa dei progetti
 *
 * Funzionalità:
 * - Creazione e persistenza progetti (JSON)
 * - Aggiunta/rimozione file con deduplicazione
 * - Configurazione dedicata per progetto (modello, lingua, opzioni)
 * - Stato avanzamento per file singoli
 * - Storico modifiche con timestamp
 * - Ricerca e filtro
 * - Backup e ripristino progetti
 * - Esportazione/importazione progetti
 * - Statistiche
 */
public class ProjectManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectManager.class);

    // ==================== COSTANTI ====================

    private static final String PROJECTS_DIR = "projects";
    /**
     * Each project is stored as <id>.json in the projects folder, next to index.json; the scan
     * that runs without an index skips index.json by name so it is never read as a project.
     */
    private static final String PROJECT_EXTENSION = ".json";
    private static final String INDEX_FILE = "index.json";
    private static final String BACKUP_DIR = "backups";
    /**
     * Caps for the most-recently-used list, for backup files kept per project (oldest deleted
     * first), and for history entries kept per project (oldest dropped first).
     */
    private static final int MAX_RECENT_PROJECTS = 20;
    private static final int MAX_BACKUPS_PER_PROJECT = 10;
    private static final int MAX_PROJECT_HISTORY = 100;

    // ==================== MODELLI ====================

    /**
     * Stato di un singolo file nel progetto
     */
    public enum ProjectFileStatus {
        /**
         * updateProjectStats counts COMPLETED, FAILED and PROCESSING separately; PENDING,
         * CANCELLED and SKIPPED all fall into the pending counter.
         */
        PENDING,      // In attesa di elaborazione
        PROCESSING,   // In corso di elaborazione
        COMPLETED,    // Completato con successo
        FAILED,       // Fallito con errore
        CANCELLED,    // Annullato
        SKIPPED       // Saltato
    }

    /**
     * Eventi del progetto per listener
     */
    public enum ProjectEvent {
        /**
         * CREATED is fired by both createProject and importProject, SELECTED only by
         * setCurrentProject, RESTORED only by restoreProject; every file, config and history
         * change fires UPDATED.
         */
        CREATED,
        UPDATED,
        DELETED,
        ARCHIVED,
        SELECTED,
        RESTORED
    }

    /**
     * Listener per eventi progetto
     */
    public interface ProjectListener {
        /**
         * Called on the thread that made the change, after the project has been written to disk;
         * an exception thrown here is logged by notifyListeners and does not undo or stop the
         * operation.
         */
        void onProjectEvent(ProjectEvent event, Project project);
    }

    /**
     * Voce di file nel progetto
     */
    public static class ProjectFileEntry {
        /**
         * The absolute path is the key for this entry: duplicate checks on add, removals and
         * status updates all compare it by exact string equality.
         */
        public String path;                     // Percorso completo
        public String name;                     // Nome file
        public long size;                       // Dimensione in bytes
        public long duration;                   // Durata in ms
        public ProjectFileStatus status;        // Stato
        public long addedAt;                    // Timestamp aggiunta
        public long statusUpdatedAt;            // Ultimo aggiornamento stato
        public String errorMessage;             // Messaggio errore (se FAILED)
        public Map<String, Object> metadata;    // Metadati aggiuntivi

        /**
         * New entries start PENDING; Gson also runs this no-arg constructor on load, so metadata
         * is an empty map when the JSON omits it.
         */
        public ProjectFileEntry() {
            this.status = ProjectFileStatus.PENDING;
            this.metadata = new HashMap<>();
        }
    }

    /**
     * Configurazione progetto
     */
    public static class ProjectConfig {
        // Modello & Trascrizione
        public String model = "medium";
        /**
         * Field initializers act as defaults both for new projects and for fields missing from a
         * stored JSON file, since Gson builds the object with its no-arg constructor before
         * filling in the fields it finds.
         */
        public String language = "auto";
        public boolean timestamps = true;
        public boolean confidence = false;
        public boolean diarization = false;
        public boolean translation = false;
        public String targetLanguage = "en";
        public String outputFormat = "srt";
        public String outputDirectory;

        // Elaborazione
        public int maxParallel = 4;
        public boolean adaptiveScaling = true;
        public boolean autoRemoveCompleted = false;

        // Audio Processing
        public boolean noiseReduction = false;
        public boolean normalizeAudio = false;
        public double volumeBoost = 0.0;
        public boolean removeSilence = false;
        public double silenceThreshold = -45.0;
        public double silenceDuration = 1.0;

        // Export & Metadata
        public boolean exportWordCopy = false;
        public boolean exportPdfCopy = false;
        public boolean id3Tagging = false;
    }

    /**
     * Statistiche progetto
     */
    public static class ProjectStats {
        /**
         * Derived values: updateProjectStats overwrites every counter and progress from the file
         * list, so values edited by hand are replaced on the next recount; progress ranges from
         * 0.0 to 1.0.
         */
        public int totalFiles = 0;
        public int completed = 0;
        public int failed = 0;
        public int processing = 0;
        public int pending = 0;
        public long totalSize = 0;
        public long totalDuration = 0;
        public double progress = 0.0;
        public long lastProcessedAt = 0;
        public long totalProcessingTime = 0;
    }

    /**
     * Voce storico progetto
     */
    public static class ProjectHistoryEntry {
        /**
         * timestamp is epoch milliseconds; success drives the tick or cross shown in
         * getProjectSummary's recent history.
         */
        public long timestamp;
        public String action;
        public String details;
        public String type;
        public long durationMs;
        public int filesProcessed;
        public boolean success;
        public Map<String, Object> metadata;

        public ProjectHistoryEntry() {
            this.metadata = new HashMap<>();
        }
    }

    /**
     * Progetto
     */
    public static class Project {

        /**
         * id is a random UUID string and also names the project's file; restore and import always
         * assign a fresh one and keep the old id in restoredFrom or importedFrom.
         */
        public String id;                            // ID univoco
        public String name;                          // Nome progetto
        public String description;                   // Descrizione
        public long createdAt;                       // Timestamp creazione
        public long updatedAt;                       // Ultimo aggiornamento
        public ProjectStatus status;                 // Stato progetto
        public List<ProjectFileEntry> files;         // File nel progetto
        public ProjectConfig config;                 // Configurazione
        public ProjectStats stats;                   // Statistiche
        public List<String> tags;                    // Tag per categorizzazione
        public List<ProjectHistoryEntry> history;    // Storico modifiche
        public Map<String, Object> metadata;         // Metadati aggiuntivi
        public String restoredFrom;                  // Se ripristinato da backup
        public long restoredAt;                      // Timestamp ripristino
        public String importedFrom;                  // Se importato da file
        public long importedAt;                      // Timestamp importazione

        public enum ProjectStatus {
            ACTIVE,
            ARCHIVED,
            COMPLETED
        }

        /**
         * Collections are created here so new and loaded projects never start with null lists,
         * unless the stored JSON holds an explicit null for them.
         */
        public Project() {
            this.files = new ArrayList<>();
            this.config = new ProjectConfig();
            this.stats = new ProjectStats();
            this.tags = new ArrayList<>();
            this.history = new ArrayList<>();
            this.metadata = new HashMap<>();
            this.status = ProjectStatus.ACTIVE;
        }

        /**
         * Restituisce la percentuale di completamento
         */
        public double getProgress() {
            return stats.progress;
        }

        /**
         * Verifica se il progetto è completato
         */
        public boolean isComplete() {
            // Failed files count as finished: with 3 files, 2 completed and 1 failed the project
            // is complete; a project with no files is never complete.
            return stats.totalFiles > 0 && (stats.completed + stats.failed == stats.totalFiles);
        }

        /**
         * Restituisce lo stato come stringa
         */
        public String getStatusString() {
            // The order of checks matters: a complete project reports Complete even if a stale
            // processing count remains, and Empty is tested only after Processing.
            if (isComplete()) return "✅ Complete";
            if (stats.processing > 0) return "⏳ Processing";
            if (stats.totalFiles == 0) return "📭 Empty";
            return "📋 Pending";
        }
    }

    /**
     * Dati di esportazione progetto
     */
    private static class ProjectExport {
        /**
         * Wrapper written by exportProject and read back by importProject; only its project field
         * is used on import, the rest is descriptive.
         */
        public String version;
        public long exportedAt;
        public Project project;
        public Map<String, Object> metadata;

        public ProjectExport() {
            this.metadata = new HashMap<>();
        }
    }

    /**
     * Statistiche globali
     */
    public static class GlobalStats {
        /**
         * Filled by getGlobalStats; averageProgress is a fraction from 0.0 to 1.0 over projects
         * that have at least one file.
         */
        public int totalProjects;
        public int activeProjects;
        public int archivedProjects;
        public int totalFiles;
        public long totalSize;
        public long totalDuration;
        public double averageProgress;
    }

    // ==================== CAMPI ====================

    private final Gson gson;
    /**
     * Both folders and the index file are fixed at construction under
     * <user.home>/.audiomanager/projects.
     */
    private final Path projectsDir;
    private final Path backupDir;
    private final Path indexFile;

    /**
     * In-memory cache of every known project keyed by id; getProject falls back to disk on a miss
     * and loadProject adds the result here.
     */
    private final Map<String, Project> projects = new ConcurrentHashMap<>();
    /**
     * Most-recently-used order, newest at index 0, at most MAX_RECENT_PROJECTS entries with no
     * repeated ids; addToRecent keeps this order.
     */
    private final List<Project> recentProjects = new CopyOnWriteArrayList<>();

    /**
     * Cleared when the current project is archived or deleted; updateProject swaps in the new
     * instance when ids match.
     */
    private volatile Project currentProject;
    private final List<ProjectListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * When true, deleteProject writes a backup before removing the project file.
     */
    private volatile boolean autoBackupEnabled = true;

    // ==================== COSTRUTTORE ====================

    public ProjectManager() {
        // Pretty printing makes the stored files readable; the status adapter maps unknown status
        // names to ACTIVE so an odd value does not fail the whole load.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(File.class, new FileTypeAdapter())
                .registerTypeAdapter(Project.ProjectStatus.class, new StatusTypeAdapter())
                .create();

        Path appDataDir = Paths.get(System.getProperty("user.home"), ".audiomanager");
        this.projectsDir = appDataDir.resolve(PROJECTS_DIR);
        this.backupDir = projectsDir.resolve(BACKUP_DIR);
        this.indexFile = projectsDir.resolve(INDEX_FILE);

        // A failure here is only logged; construction continues and later reads and writes to
        // these folders fail and log on their own.
        try {
            Files.createDirectories(projectsDir);
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create project directories", e);
        }

        // Must run after the paths are set, because loading reads indexFile and projectsDir.
        loadIndex();
        LOGGER.info("ProjectManager initialized with {} projects", projects.size());
    }

    // ==================== CREAZIONE PROGETTI ====================

    /**
     * Crea un nuovo progetto
     *
     * @param name Nome del progetto
     * @param description Descrizione opzionale
     * @param files File iniziali (opzionale)
     * @return Il progetto creato
     */
    public synchronized Project createProject(String name, String description, List<File> files) {
        // Only the name is required; a blank string such as "  " is rejected just like null.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Project name cannot be null or empty");
        }

        Project project = new Project();
        project.id = UUID.randomUUID().toString();
        project.name = name;
        project.description = description != null ? description : "";
        project.createdAt = System.currentTimeMillis();
        project.updatedAt = project.createdAt;
        project.status = Project.ProjectStatus.ACTIVE;

        // Aggiungi file iniziali
        if (files != null) {
            // Paths that do not exist or are folders are skipped without a log entry, unlike
            // addFilesToProject which warns for them; duplicates in the input list are not
            // filtered here.
            for (File file : files) {
                if (file.exists() && file.isFile()) {
                    ProjectFileEntry entry = new ProjectFileEntry();
                    entry.path = file.getAbsolutePath();
                    entry.name = file.getName();
                    entry.size = file.length();
                    entry.addedAt = System.currentTimeMillis();
                    project.files.add(entry);
                }
            }
        }

        // Imposta configurazione predefinita
        project.config = new ProjectConfig();
        // Replaces the config built by the constructor so every new project gets the default
        // output folder, created on disk if missing.
        project.config.outputDirectory = getDefaultOutputDirectory();

        // Inizializza statistiche
        project.stats = new ProjectStats();
        // Counts the initial files so stats are correct in the first saved file, e.g. two files
        // added give totalFiles 2, pending 2, progress 0.0.
        updateProjectStats(project);

        // Salva il progetto
        projects.put(project.id, project);
        // Put into the map before saving, because saveProject rewrites the index from the map and
        // the new project must appear in it.
        saveProject(project);
        addToRecent(project);

        LOGGER.info("✅ Project created: '{}' with {} files", name, project.files.size());
        // Listeners run only after the project is cached, saved and in the recent list, so they
        // can look it up by id.
        notifyListeners(ProjectEvent.CREATED, project);

        return project;
    }

    // ==================== GESTIONE PROGETTI ====================

    /**
     * Ottiene un progetto per ID
     */
    public Project getProject(String projectId) {
        // Memory is checked first; on a miss the project file is read from disk and cached, so a
        // second call for the same id is a map lookup. Unknown ids give null.
        if (projectId == null) return null;
        Project project = projects.get(projectId);
        if (project != null) return project;
        return loadProject(projectId);
    }

    /**
     * Ottiene tutti i progetti
     */
    public List<Project> getAllProjects() {
        // Returns a copy of the current values, so callers may change the list without touching
        // the cache; the Project objects themselves are shared.
        return new ArrayList<>(projects.values());
    }

    /**
     * Ottiene i progetti attivi
     */
    public List<Project> getActiveProjects() {
        return projects.values().stream()
                .filter(p -> p.status == Project.ProjectStatus.ACTIVE)
                .collect(Collectors.toList());
    }

    /**
     * Ottiene i progetti archiviati
     */
    public List<Project> getArchivedProjects() {
        return projects.values().stream()
                .filter(p -> p.status == Project.ProjectStatus.ARCHIVED)
                .collect(Collectors.toList());
    }

    /**
     * Ottiene i progetti recenti
     */
    public List<Project> getRecentProjects() {
        // Copy of the recent list in most-recent-first order.
        return new ArrayList<>(recentProjects);
    }

    /**
     * Ottiene il progetto corrente
     */
    public Project getCurrentProject() {
        return currentProject;
    }

    /**
     * Imposta il progetto corrente
     */
    public void setCurrentProject(Project project) {
        // The project is looked up again by id so that the current project is always the cached
        // instance rather than the caller's object; an id that cannot be found leaves the current
        // project unchanged and fires no event.
        if (project != null) {
            Project loaded = getProject(project.id);
            if (loaded != null) {
                this.currentProject = loaded;
                addToRecent(loaded);
                LOGGER.debug("Current project set to: {}", loaded.name);
                notifyListeners(ProjectEvent.SELECTED, loaded);
            }
        } else {
            // Clearing the selection fires no listener event.
            this.currentProject = null;
        }
    }

    /**
     * Aggiorna un progetto
     */
    public synchronized boolean updateProject(Project project) {
        // Replaces the cached object wholesale with the caller's instance; only projects already
        // in memory are accepted, since this uses the map directly rather than getProject.
        if (project == null || project.id == null) return false;

        Project existing = projects.get(project.id);
        if (existing == null) return false;

        // Mantieni dati originali
        project.createdAt = existing.createdAt;
        project.updatedAt = System.currentTimeMillis();

        // Stats are saved as the caller supplied them; they are not recounted here.
        projects.put(project.id, project);
        saveProject(project);

        // Aggiorna currentProject se necessario
        if (currentProject != null && currentProject.id.equals(project.id)) {
            currentProject = project;
        }

        addToRecent(project);

        LOGGER.debug("Project updated: {}", project.name);
        notifyListeners(ProjectEvent.UPDATED, project);

        return true;
    }

    /**
     * Archivia un progetto
     */
    public synchronized boolean archiveProject(String projectId) {
        Project project = getProject(projectId);
        if (project == null) return false;

        // The project stays in the cache and in the recent list; only its status changes, so
        // getActiveProjects stops returning it and getArchivedProjects starts.
        project.status = Project.ProjectStatus.ARCHIVED;
        project.updatedAt = System.currentTimeMillis();
        saveProject(project);

        if (currentProject != null && currentProject.id.equals(projectId)) {
            currentProject = null;
        }

        LOGGER.info("Project archived: {}", project.name);
        notifyListeners(ProjectEvent.ARCHIVED, project);
        return true;
    }

    /**
     * Cancella un progetto
     */
    public synchronized boolean deleteProject(String projectId) {
        Project project = getProject(projectId);
        if (project == null) return false;

        // Backup automatico prima della cancellazione
        if (autoBackupEnabled) {
            // Backup runs while the project file still exists and the project is still cached,
            // since backupProject looks it up by id.
            backupProject(projectId);
        }

        // Cancella file
        try {
            // A failed file deletion is only logged; the project is still removed from memory and
            // the method still returns true.
            Path projectFile = getProjectFilePath(projectId);
            Files.deleteIfExists(projectFile);
        } catch (IOException e) {
            LOGGER.warn("Failed to delete project file: {}", e.getMessage());
        }

        projects.remove(projectId);
        // Recent entries are matched by id, not by object identity, because the list may hold an
        // older instance of the same project.
        recentProjects.removeIf(p -> p.id.equals(projectId));

        if (currentProject != null && currentProject.id.equals(projectId)) {
            currentProject = null;
        }

        LOGGER.info("Project deleted: {}", project.name);
        notifyListeners(ProjectEvent.DELETED, project);
        return true;
    }

    /**
     * Ripristina un progetto da backup
     */
    public synchronized Project restoreProject(String projectId, String backupId) {
        try {
            Path backupPath;
            // With no backup id the newest backup file for the project is used; otherwise the id
            // is the millisecond suffix written by backupProject.
            if (backupId == null) {
                // Usa l'ultimo backup disponibile
                backupPath = getLatestBackup(projectId);
            } else {
                backupPath = backupDir.resolve(projectId + "_" + backupId + ".json");
            }

            if (backupPath == null || !Files.exists(backupPath)) {
                LOGGER.warn("Backup not found for project: {}", projectId);
                return null;
            }

            String json = Files.readString(backupPath);
            Project project = gson.fromJson(json, Project.class);

            // Genera nuovo ID per evitare conflitti
            String oldId = project.id;
            // The restored copy gets a new id so it never overwrites a project that still exists
            // under the old one; createdAt and stats come from the backup as stored.
            project.id = UUID.randomUUID().toString();
            project.restoredFrom = oldId;
            project.restoredAt = System.currentTimeMillis();
            project.updatedAt = System.currentTimeMillis();

            projects.put(project.id, project);
            saveProject(project);
            addToRecent(project);

            LOGGER.info("Project restored from backup: {} -> {}", oldId, project.id);
            notifyListeners(ProjectEvent.RESTORED, project);
            return project;

        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Failed to restore project", e);
            return null;
        }
    }

    // ==================== GESTIONE FILE ====================

    /**
     * Aggiunge file al progetto
     */
    public synchronized Project addFilesToProject(String projectId, List<File> files) {
        Project project = getProject(projectId);
        // Returns null for an unknown project or a null or empty list, but returns the unchanged
        // project when every file was skipped.
        if (project == null || files == null || files.isEmpty()) return null;

        int added = 0;
        for (File file : files) {
            // Missing files are logged and skipped; a folder also fails isFile and is skipped with
            // the same warning.
            if (file.exists() && file.isFile()) {
                // Verifica se file già presente
                boolean duplicate = project.files.stream()
                        .anyMatch(e -> e.path.equals(file.getAbsolutePath()));
                if (duplicate) {
                    LOGGER.debug("File already in project: {}", file.getName());
                    continue;
                }

                ProjectFileEntry entry = new ProjectFileEntry();
                entry.path = file.getAbsolutePath();
                entry.name = file.getName();
                entry.size = file.length();
                entry.addedAt = System.currentTimeMillis();
                entry.status = ProjectFileStatus.PENDING;
                project.files.add(entry);
                added++;
            } else {
                LOGGER.warn("File does not exist: {}", file.getAbsolutePath());
            }
        }

        // Nothing is saved and no event fires when no file was added, which keeps disk writes and
        // UPDATED events to real changes.
        if (added > 0) {
            updateProjectStats(project);
            project.updatedAt = System.currentTimeMillis();
            saveProject(project);
            LOGGER.info("Added {} files to project: {}", added, project.name);
            notifyListeners(ProjectEvent.UPDATED, project);
        }

        return project;
    }

    /**
     * Rimuove file dal progetto
     */
    public synchronized Project removeFilesFromProject(String projectId, List<String> filePaths) {
        Project project = getProject(projectId);
        if (project == null || filePaths == null || filePaths.isEmpty()) return null;

        // A set makes each membership check constant time and collapses repeated paths in the
        // input.
        Set<String> toRemove = new HashSet<>(filePaths);
        int removed = 0;

        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<ProjectFileEntry> it = project.files.iterator();
        while (it.hasNext()) {
            ProjectFileEntry entry = it.next();
            if (toRemove.contains(entry.path)) {
                it.remove();
                removed++;
            }
        }

        if (removed > 0) {
            updateProjectStats(project);
            project.updatedAt = System.currentTimeMillis();
            saveProject(project);
            LOGGER.info("Removed {} files from project: {}", removed, project.name);
            notifyListeners(ProjectEvent.UPDATED, project);
        }

        return project;
    }

    /**
     * Aggiorna lo stato di un file nel progetto
     */
    public synchronized boolean updateFileStatus(String projectId, String filePath, ProjectFileStatus status) {
        Project project = getProject(projectId);
        if (project == null) return false;

        // Only the first entry with a matching path is updated; the method returns false when no
        // entry has that path.
        for (ProjectFileEntry entry : project.files) {
            if (entry.path.equals(filePath)) {
                entry.status = status;
                entry.statusUpdatedAt = System.currentTimeMillis();

                // Aggiorna statistiche
                updateProjectStats(project);
                project.updatedAt = System.currentTimeMillis();
                saveProject(project);

                notifyListeners(ProjectEvent.UPDATED, project);
                return true;
            }
        }

        return false;
    }

    /**
     * Aggiorna lo stato di più file
     */
    public synchronized int updateFileStatuses(String projectId, Map<String, ProjectFileStatus> statusMap) {
        Project project = getProject(projectId);
        if (project == null || statusMap == null || statusMap.isEmpty()) return 0;

        int updated = 0;
        for (ProjectFileEntry entry : project.files) {
            // Paths in the map that are not in the project are ignored; the return value counts
            // changed entries, e.g. a map of three paths with two present returns 2.
            ProjectFileStatus status = statusMap.get(entry.path);
            if (status != null) {
                entry.status = status;
                entry.statusUpdatedAt = System.currentTimeMillis();
                updated++;
            }
        }

        if (updated > 0) {
            updateProjectStats(project);
            project.updatedAt = System.currentTimeMillis();
            saveProject(project);
            notifyListeners(ProjectEvent.UPDATED, project);
        }

        return updated;
    }

    /**
     * Aggiorna le statistiche del progetto
     */
    public void updateProjectStats(Project project) {
        // Counts are rebuilt from zero on each call, so repeated calls never accumulate. Within
        // this class the method runs on create, load, import, file additions and removals, and
        // file status updates.
        ProjectStats stats = project.stats;
        stats.totalFiles = project.files.size();
        stats.completed = 0;
        stats.failed = 0;
        stats.processing = 0;
        stats.pending = 0;
        stats.totalSize = 0;
        stats.totalDuration = 0;

        for (ProjectFileEntry entry : project.files) {
            stats.totalSize += entry.size;
            stats.totalDuration += entry.duration;

            switch (entry.status) {
                case COMPLETED -> stats.completed++;
                case FAILED -> stats.failed++;
                case PROCESSING -> stats.processing++;
                default -> stats.pending++;
            }
        }

        // Failed files count toward progress as finished: 10 files with 6 completed and 2 failed
        // give (6 + 2) / 10 = 0.8.
        stats.progress = stats.totalFiles > 0
                ? (double) (stats.completed + stats.failed) / stats.totalFiles
                : 0.0;
    }

    // ==================== CONFIGURAZIONE PROGETTO ====================

    /**
     * Aggiorna la configurazione del progetto
     */
    public synchronized boolean updateProjectConfig(String projectId, ProjectConfig config) {
        Project project = getProject(projectId);
        if (project == null || config == null) return false;

        // The whole config object is replaced, not merged; fields left at their defaults in the
        // new object overwrite earlier values.
        project.config = config;
        project.updatedAt = System.currentTimeMillis();
        saveProject(project);

        notifyListeners(ProjectEvent.UPDATED, project);
        return true;
    }

    /**
     * Ottiene la configurazione del progetto
     */
    public ProjectConfig getProjectConfig(String projectId) {
        Project project = getProject(projectId);
        return project != null ? project.config : null;
    }

    /**
     * Costruisce le configurazioni combinando quella del progetto con le opzioni correnti
     *
     * @param projectId ID progetto
     * @param processingConfig Configurazione processing corrente
     * @param transcriptionConfig Configurazione trascrizione corrente
     * @return true se il progetto e le configurazioni sono disponibili
     */
    public boolean applyProjectConfig(String projectId, ProcessingConfig processingConfig,
                                      TranscriptionConfig transcriptionConfig) {
        // Returns false when the project is unknown or either current config is null, before any
        // builder runs.
        ProjectConfig config = getProjectConfig(projectId);
        if (config == null || processingConfig == null || transcriptionConfig == null) {
            return false;
        }

        // Applica configurazioni processing
        new ProcessingConfig.Builder()
                .outputDirectory(config.outputDirectory != null ? config.outputDirectory : processingConfig.getOutputDirectory())
                .outputFormat(processingConfig.getOutputFormat())
                .bitrate(processingConfig.getBitrate())
                .volumeBoost(config.volumeBoost)
                .silenceThreshold(config.silenceThreshold)
                .silenceDuration(config.silenceDuration)
                .noiseReduction(config.noiseReduction)
                .removeSilence(config.removeSilence)
                .normalize(config.normalizeAudio)
                .keepProcessedAudio(processingConfig.isKeepProcessedAudio())
                .transcriptionEnabled(processingConfig.isTranscriptionEnabled())
                .autoVolumeOptimizationEnabled(processingConfig.isAutoVolumeOptimizationEnabled())
                .build();

        // Applica configurazioni trascrizione
        TranscriptionConfig.builder()
                .model(config.model != null ? config.model : transcriptionConfig.getModel())
                .language(config.language != null ? config.language : transcriptionConfig.getLanguage())
                .timestampsEnabled(config.timestamps)
                .confidenceEnabled(config.confidence)
                .diarizeEnabled(config.diarization)
                .translationEnabled(config.translation)
                .translationTargetLanguage(config.targetLanguage != null ? config.targetLanguage : transcriptionConfig.getTranslationTargetLanguage())
                .outputFormat(transcriptionConfig.getOutputFormat())
                .volumeBoost(transcriptionConfig.getVolumeBoost())
                .silenceThreshold(transcriptionConfig.getSilenceThreshold())
                .silenceDuration(transcriptionConfig.getSilenceDuration())
                .noiseReduction(transcriptionConfig.isNoiseReduction())
                .srtMaxChars(transcriptionConfig.getSrtMaxChars())
                .srtMaxLines(transcriptionConfig.getSrtMaxLines())
                .hfToken(transcriptionConfig.getHfToken())
                .maxSegmentDuration(transcriptionConfig.getMaxSegmentDuration())
                .skipSegmentation(transcriptionConfig.isSkipSegmentation())
                .enabled(transcriptionConfig.isEnabled())
                .streamingEnabled(transcriptionConfig.isStreamingEnabled())
                .translationEndpoint(transcriptionConfig.getTranslationEndpoint())
                .translationApiKey(transcriptionConfig.getTranslationApiKey())
                .build();

        return true;
    }

    // ==================== CRONOLOGIA ====================

    /**
     * Aggiunge una voce alla cronologia del progetto
     */
    public synchronized boolean addHistoryEntry(String projectId, ProjectHistoryEntry entry) {
        Project project = getProject(projectId);
        if (project == null || entry == null) return false;

        // Newest entries go first, which is why getProjectSummary reads from index 0 for recent
        // history.
        project.history.add(0, entry);

        // Limita lo storico
        if (project.history.size() > MAX_PROJECT_HISTORY) {
            project.history.remove(project.history.size() - 1);
        }

        project.updatedAt = System.currentTimeMillis();
        saveProject(project);

        notifyListeners(ProjectEvent.UPDATED, project);
        return true;
    }

    /**
     * Aggiunge una voce di cronologia per operazione di processing
     */
    public void addProcessingHistory(String projectId, String action, int filesProcessed,
                                      long durationMs, boolean success) {
        ProjectHistoryEntry entry = new ProjectHistoryEntry();
        entry.timestamp = System.currentTimeMillis();
        entry.action = action;
        // Example: 5 files in 90000 ms give "Processed 5 files in 1m 30s".
        entry.details = String.format("Processed %d files in %s", filesProcessed, formatDuration(durationMs));
        entry.durationMs = durationMs;
        entry.filesProcessed = filesProcessed;
        entry.success = success;
        entry.type = "processing";

        // The result is not returned; for an unknown project id nothing is recorded.
        addHistoryEntry(projectId, entry);
    }

    // ==================== RICERCA E FILTRI ====================

    /**
     * Cerca progetti per nome, descrizione o tag
     */
    public List<Project> searchProjects(String query) {
        // Matching is a case-insensitive substring search over name, description and every tag; a
        // null or blank query returns all projects.
        if (query == null || query.isBlank()) return getAllProjects();

        String lowerQuery = query.toLowerCase();
        return projects.values().stream()
                .filter(p -> p.name.toLowerCase().contains(lowerQuery) ||
                        (p.description != null && p.description.toLowerCase().contains(lowerQuery)) ||
                        p.tags.stream().anyMatch(tag -> tag.toLowerCase().contains(lowerQuery)))
                .collect(Collectors.toList());
    }

    /**
     * Cerca progetti per tag
     */
    public List<Project> searchByTag(String tag) {
        // Unlike searchProjects, tags must match exactly apart from case: "Interview" finds
        // "interview" but not "interviews".
        if (tag == null || tag.isBlank()) return getAllProjects();

        String lowerTag = tag.toLowerCase();
        return projects.values().stream()
                .filter(p -> p.tags.stream().anyMatch(t -> t.toLowerCase().equals(lowerTag)))
                .collect(Collectors.toList());
    }

    /**
     * Cerca progetti per data di creazione
     */
    public List<Project> searchByDate(long from, long to) {
        // Both bounds are inclusive epoch milliseconds compared against createdAt.
        return projects.values().stream()
                .filter(p -> p.createdAt >= from && p.createdAt <= to)
                .collect(Collectors.toList());
    }

    // ==================== ESPORTAZIONE/IMPORTAZIONE ====================

    /**
     * Esporta un progetto in file JSON
     */
    public synchronized boolean exportProject(String projectId, String outputPath) {
        Project project = getProject(projectId);
        if (project == null) return false;

        try {
            Path path = Paths.get(outputPath);
            // Parent folders are created first so exporting to a new folder works; a bare file
            // name has no parent and is written to the working folder.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }

            ProjectExport export = new ProjectExport();
            export.version = "4.0.3";
            export.exportedAt = System.currentTimeMillis();
            export.project = project;
            export.metadata = new HashMap<>();
            // Records the exporting account name and operating system as informational metadata;
            // import does not read them.
            export.metadata.put("exporter", System.getProperty("user.name"));
            export.metadata.put("os", System.getProperty("os.name"));

            String json = gson.toJson(export);
            // An existing file at outputPath is overwritten.
            Files.writeString(path, json);

            LOGGER.info("Project exported to: {}", outputPath);
            return true;

        } catch (IOException e) {
            LOGGER.error("Failed to export project", e);
            return false;
        }
    }

    /**
     * Importa un progetto da file JSON
     */
    public synchronized Project importProject(String filePath) {
        try {
            Path path = Paths.get(filePath);
            if (!Files.exists(path)) {
                LOGGER.error("Import file not found: {}", filePath);
                return null;
            }

            String json = Files.readString(path);
            ProjectExport export = gson.fromJson(json, ProjectExport.class);

            // A JSON file that parses but has no project field is rejected rather than creating an
            // empty project.
            if (export == null || export.project == null) {
                LOGGER.error("Invalid export file");
                return null;
            }

            Project project = export.project;
            String oldId = project.id;

            // Genera nuovo ID per evitare conflitti
            project.id = UUID.randomUUID().toString();
            project.importedFrom = oldId;
            project.importedAt = System.currentTimeMillis();
            project.createdAt = System.currentTimeMillis();
            project.updatedAt = System.currentTimeMillis();

            // Resetta stati file (ripartono da pending)
            for (ProjectFileEntry entry : project.files) {
                entry.status = ProjectFileStatus.PENDING;
                entry.statusUpdatedAt = System.currentTimeMillis();
            }

            // Verifica esistenza file
            List<ProjectFileEntry> missingFiles = new ArrayList<>();
            for (ProjectFileEntry entry : project.files) {
                File file = new File(entry.path);
                if (!file.exists()) {
                    missingFiles.add(entry);
                    LOGGER.warn("File not found during import: {}", entry.path);
                }
            }

            // Rimuovi file mancanti
            project.files.removeAll(missingFiles);
            // Recounted after the removal so the stats describe only the files that were kept.
            updateProjectStats(project);

            projects.put(project.id, project);
            saveProject(project);
            addToRecent(project);

            LOGGER.info("✅ Project imported: {} ({} files)", project.name, project.files.size());
            notifyListeners(ProjectEvent.CREATED, project);
            return project;

        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Failed to import project", e);
            return null;
        }
    }

    // ==================== STATISTICHE ====================

    /**
     * Restituisce statistiche globali sui progetti
     */
    public GlobalStats getGlobalStats() {
        GlobalStats stats = new GlobalStats();
        stats.totalProjects = projects.size();
        // Projects with COMPLETED status count as neither active nor archived.
        stats.activeProjects = (int) projects.values().stream()
                .filter(p -> p.status == Project.ProjectStatus.ACTIVE).count();
        stats.archivedProjects = (int) projects.values().stream()
                .filter(p -> p.status == Project.ProjectStatus.ARCHIVED).count();

        // File count comes from the lists themselves, while size and duration come from each
        // project's stored stats.
        stats.totalFiles = projects.values().stream().mapToInt(p -> p.files.size()).sum();
        stats.totalSize = projects.values().stream().mapToLong(p -> p.stats.totalSize).sum();
        stats.totalDuration = projects.values().stream().mapToLong(p -> p.stats.totalDuration).sum();
        // Projects with no files are left out of the average so they do not pull it toward zero;
        // with no such projects the average is 0.0.
        stats.averageProgress = projects.values().stream()
                .filter(p -> p.stats.totalFiles > 0)
                .mapToDouble(p -> p.stats.progress)
                .average()
                .orElse(0.0);

        return stats;
    }

    /**
     * Restituisce il resoconto di un progetto
     */
    public String getProjectSummary(String projectId) {
        Project project = getProject(projectId);
        if (project == null) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("📁 Project: ").append(project.name).append("\n");
        sb.append("   ID: ").append(project.id).append("\n");
        sb.append("   Status: ").append(project.status).append("\n");
        sb.append("   Created: ").append(formatDate(project.createdAt)).append("\n");
        sb.append("   Updated: ").append(formatDate(project.updatedAt)).append("\n");
        sb.append("   Files: ").append(project.files.size()).append("\n");
        // Progress is a fraction, so 0.8 prints as "80.0%".
        sb.append("   Progress: ").append(String.format("%.1f%%", project.stats.progress * 100)).append("\n");
        sb.append("   Completed: ").append(project.stats.completed).append("\n");
        sb.append("   Failed: ").append(project.stats.failed).append("\n");
        sb.append("   Processing: ").append(project.stats.processing).append("\n");
        sb.append("   Pending: ").append(project.stats.pending).append("\n");
        sb.append("   Total Size: ").append(formatFileSize(project.stats.totalSize)).append("\n");
        sb.append("   Total Duration: ").append(formatDuration(project.stats.totalDuration)).append("\n");

        if (!project.tags.isEmpty()) {
            sb.append("   Tags: ").append(String.join(", ", project.tags)).append("\n");
        }

        // Ultimi eventi cronologia
        if (!project.history.isEmpty()) {
            sb.append("   Recent History:\n");
            // Shows at most the three newest entries, since addHistoryEntry inserts at the front.
            for (int i = 0; i < Math.min(3, project.history.size()); i++) {
                ProjectHistoryEntry entry = project.history.get(i);
                sb.append("     • ").append(formatDate(entry.timestamp))
                        .append(" - ").append(entry.action)
                        .append(entry.success ? " ✅" : " ❌")
                        .append("\n");
            }
        }

        return sb.toString();
    }

    // ==================== LISTENER ====================

    /**
     * Aggiunge un listener per eventi progetto
     */
    public void addListener(ProjectListener listener) {
        // Null listeners are ignored; the same listener added twice is called twice per event.
        if (listener != null) listeners.add(listener);
    }

    /**
     * Rimuove un listener
     */
    public void removeListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifica i listener
     */
    private void notifyListeners(ProjectEvent event, Project project) {
        // The copy-on-write list iterates over a snapshot, so a listener that adds or removes
        // listeners during notification does not disturb this loop.
        for (ProjectListener listener : listeners) {
            try {
                listener.onProjectEvent(event, project);
            } catch (Exception e) {
                LOGGER.warn("Listener error", e);
            }
        }
    }

    // ==================== METODI INTERNI ====================

    /**
     * Crea un backup del progetto
     */
    public synchronized boolean backupProject(String projectId) {
        Project project = getProject(projectId);
        if (project == null) return false;

        try {
            // The backup id is the current epoch milliseconds, giving names like
            // <projectId>_<millis>.json; restoreProject accepts the same suffix as its backupId.
            String backupId = String.valueOf(System.currentTimeMillis());
            Path backupPath = backupDir.resolve(projectId + "_" + backupId + ".json");

            String json = gson.toJson(project);
            Files.writeString(backupPath, json);

            // Pulisci backup vecchi
            cleanOldBackups(projectId);

            LOGGER.debug("Backup created for project: {}", project.name);
            return true;

        } catch (IOException e) {
            LOGGER.error("Failed to create backup", e);
            return false;
        }
    }

    /**
     * Ottiene il percorso dell'ultimo backup
     */
    private Path getLatestBackup(String projectId) {
        try (Stream<Path> backups = Files.list(backupDir)) {
            // File names are compared as strings in reverse order; with millisecond suffixes of
            // equal length this puts the newest backup first.
            return backups
                    .filter(p -> p.getFileName().toString().startsWith(projectId + "_"))
                    .sorted(Comparator.reverseOrder())
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            LOGGER.debug("Failed to list backups: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Pulisce backup vecchi
     */
    private void cleanOldBackups(String projectId) {
        try (Stream<Path> files = Files.list(backupDir)) {
            List<Path> backups = files
                    .filter(p -> p.getFileName().toString().startsWith(projectId + "_"))
                    .sorted()
                    .collect(Collectors.toList());

            // Ascending name order puts the oldest first, so with 12 backups the two oldest are
            // deleted; a failed delete ends the loop and is logged.
            while (backups.size() > MAX_BACKUPS_PER_PROJECT) {
                Files.delete(backups.get(0));
                backups.remove(0);
            }
        } catch (IOException e) {
            LOGGER.debug("Failed to clean backups: {}", e.getMessage());
        }
    }

    /**
     * Salva progetto su disco
     */
    public synchronized void saveProject(Project project) {
        try {
            Path projectFile = getProjectFilePath(project.id);
            // Every save also rewrites the whole index from the cache, so the index reflects all
            // cached projects after any change.
            String json = gson.toJson(project);
            Files.writeString(projectFile, json);
            saveIndex();
        } catch (IOException e) {
            LOGGER.error("Failed to save project: {}", project.name, e);
        }
    }

    /**
     * Carica progetto da disco
     */
    private synchronized Project loadProject(String projectId) {
        try {
            Path projectFile = getProjectFilePath(projectId);
            if (!Files.exists(projectFile)) return null;

            String json = Files.readString(projectFile);
            // Stats are recounted after parsing instead of trusting the stored values, and the
            // project is cached under the id taken from the file name.
            Project project = gson.fromJson(json, Project.class);
            updateProjectStats(project);
            projects.put(projectId, project);

            return project;

        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Failed to load project: {}", projectId, e);
            return null;
        }
    }

    /**
     * Restituisce il percorso del file di progetto
     */
    private Path getProjectFilePath(String projectId) {
        // Example: id "abc" resolves to <projectsDir>/abc.json.
        return projectsDir.resolve(projectId + PROJECT_EXTENSION);
    }

    /**
     * Salva indice progetti
     */
    private synchronized void saveIndex() {
        try {
            // The index holds a short summary per project; on startup loadIndex uses only the id
            // of each entry and reads the rest from the project file.
            List<IndexEntry> entries = new ArrayList<>();
            for (Project project : projects.values()) {
                IndexEntry entry = new IndexEntry();
                entry.id = project.id;
                entry.name = project.name;
                entry.updatedAt = project.updatedAt;
                entry.status = project.status;
                entry.fileCount = project.files.size();
                entry.progress = project.stats.progress;
                entries.add(entry);
            }
            String json = gson.toJson(entries);
            Files.writeString(indexFile, json);
        } catch (IOException e) {
            LOGGER.error("Failed to save index", e);
        }
    }

    /**
     * Carica indice progetti
     */
    private synchronized void loadIndex() {
        try {
            if (!Files.exists(indexFile)) {
                scanForProjects();
                return;
            }

            String json = Files.readString(indexFile);
            // Each listed id is loaded from its own file and pushed to the front of the recent
            // list, so the last entry in the index ends up most recent.
            IndexEntry[] entries = gson.fromJson(json, IndexEntry[].class);

            if (entries != null) {
                for (IndexEntry entry : entries) {
                    Project project = loadProject(entry.id);
                    if (project != null) {
                        addToRecent(project);
                    }
                }
            }

            LOGGER.info("Loaded {} projects from index", projects.size());

        } catch (IOException | JsonSyntaxException e) {
            // A corrupt or unreadable index falls back to a folder scan, which also writes a fresh
            // index.
            LOGGER.warn("Failed to load index, scanning for projects", e);
            scanForProjects();
        }
    }

    /**
     * Scansiona directory per trovare progetti
     */
    private void scanForProjects() {
        // Files.list does not descend into subfolders, so the backups folder is never scanned as
        // projects.
        try (Stream<Path> files = Files.list(projectsDir)) {
            files
                    .filter(p -> p.toString().endsWith(PROJECT_EXTENSION))
                    .filter(p -> !p.getFileName().toString().equals(INDEX_FILE))
                    .forEach(p -> {
                        // The id is the file name without the .json extension, matching the naming
                        // used by getProjectFilePath.
                        String id = p.getFileName().toString().replace(PROJECT_EXTENSION, "");
                        Project project = loadProject(id);
                        if (project != null) {
                            addToRecent(project);
                        }
                    });

            // Writing the index after the scan means the next start reads the index instead of
            // scanning again.
            saveIndex();

        } catch (IOException e) {
            LOGGER.error("Failed to scan for projects", e);
        }
    }

    /**
     * Aggiunge un progetto alla lista recenti
     */
    private void addToRecent(Project project) {
        // Move-to-front: any older entry with the same id is removed first, so each project
        // appears at most once.
        recentProjects.removeIf(p -> p.id.equals(project.id));
        recentProjects.add(0, project);

        // Entries beyond the cap are dropped from the tail, which holds the least recently used
        // projects.
        while (recentProjects.size() > MAX_RECENT_PROJECTS) {
            recentProjects.remove(recentProjects.size() - 1);
        }
    }

    /**
     * Restituisce la directory di output predefinita
     */
    private String getDefaultOutputDirectory() {
        Path defaultDir = Paths.get(System.getProperty("user.home"), ".audiomanager", "output");
        try {
            // Creation failure is only logged; the path is returned anyway.
            Files.createDirectories(defaultDir);
        } catch (IOException e) {
            LOGGER.warn("Failed to create default output directory", e);
        }
        return defaultDir.toString();
    }

    /**
     * Formatta data
     */
    private String formatDate(long timestamp) {
        // Uses the system's default time zone with minute precision, for example "2024-01-31
        // 14:05" style output.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /**
     * Formatta durata
     */
    private String formatDuration(long ms) {
        // Zero and negative durations print as "0s"; otherwise 3725000 ms gives 3725 s, then 62
        // min 5 s, then "1h 2m 5s".
        if (ms <= 0) return "0s";
        long seconds = ms / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes < 60) return minutes + "m " + seconds + "s";
        long hours = minutes / 60;
        minutes = minutes % 60;
        return hours + "h " + minutes + "m " + seconds + "s";
    }

    /**
     * Formatta dimensione file
     */
    private String formatFileSize(long bytes) {
        // Values under 1024 print in bytes; otherwise exp is the power of 1024 that fits, e.g.
        // 1536 bytes gives exp 1 and "1.5 KB", and exp - 1 indexes the unit letter.
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "B";
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
    }

    // ==================== INNER CLASSES ====================

    private static class IndexEntry {
        /**
         * Summary written per project by saveIndex; only id is used when loading.
         */
        public String id;
        public String name;
        public long updatedAt;
        public Project.ProjectStatus status;
        public int fileCount;
        public double progress;
    }

    /**
     * Stores a File as its absolute path string and reads it back from that string, writing and
     * reading JSON null for null.
     */
    private static class FileTypeAdapter extends TypeAdapter<File> {
        @Override
        public void write(JsonWriter out, File value) throws IOException {
            if (value == null) out.nullValue();
            else out.value(value.getAbsolutePath());
        }

        @Override
        public File read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new File(in.nextString());
        }
    }

    /**
     * Writes the enum name; on read any name that is not a ProjectStatus constant becomes ACTIVE
     * instead of failing the whole parse.
     */
    private static class StatusTypeAdapter extends TypeAdapter<Project.ProjectStatus> {
        @Override
        public void write(JsonWriter out, Project.ProjectStatus value) throws IOException {
            out.value(value != null ? value.name() : null);
        }

        @Override
        public Project.ProjectStatus read(JsonReader in) throws IOException {
            String value = in.nextString();
            try {
                return Project.ProjectStatus.valueOf(value);
            } catch (IllegalArgumentException e) {
                return Project.ProjectStatus.ACTIVE;
            }
        }
    }
}
